/*
 * Robolectric tests of the Wxapi bridge to WeChat. Each call builds a request, ShadowWXApi catches
 * it in sent instead of reaching WeChat, and the test checks its fields. Answers come back by
 * creating the entry activity and calling onResp, so the reply path runs through WXEntryActivity
 * and the Wxapi handlers to LuaHost.reply. The class-level Config puts the shadow on every test,
 * and startApp resets installed and sent before each one.
 */
package com.ixvenia.game.cocos2dx.thirdpart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.lua.LuaHost.lua;
import static org.cocos2dx.lua.LuaHost.reply;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvenia.game.cocos2dx.Lua_SDK;
import com.ixvenia.game.cocos2dx.wxapi.WXEntryActivity;
import com.ixvenia.game.cocos2dx.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.cocos2dx.lua.LuaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WxapiTest.ShadowWXApi.class)
public class WxapiTest {
    /** Plays the WeChat app: installed or not, and keeps the request it is sent. */
    @Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
    public static class ShadowWXApi {
        /**
         * What isWXAppInstalled reports; startApp sets it to true, and only the pay test without
         * WeChat clears it.
         */
        static boolean installed;
        static BaseReq sent;

        @Implementation
        protected boolean isWXAppInstalled() {
            return installed;
        }

        @Implementation
        protected boolean sendReq(BaseReq req) {
            // Keeps only the latest request; each test casts it to the request type it expects.
            sent = req;
            return true;
        }
    }

    @Before
    public void startApp() throws Exception {
        LuaHost.start();
        ShadowWXApi.installed = true;
        ShadowWXApi.sent = null;
    }

    /** WeChat's answer, handed to the entry activity as WeChat hands it. */
    private static void answer(Class<? extends WXEntryActivity> entry, BaseResp resp, int errCode) {
        resp.errCode = errCode;
        // create runs onCreate with the activity's default intent; onResp is then called by hand
        // with the prepared response and its errCode.
        Robolectric.buildActivity(entry).create().get().onResp(resp);
    }

    private static String image(String name, int width, int height) throws Exception {
        // The path lies in the app's files directory; LuaHost.image makes a width-by-height
        // picture there and its return value is used as the path.
        return LuaHost.image(new File(Lua_SDK.context.getFilesDir(), name).getPath(), width, height);
    }

    /**
     * The thumb must decode to exactly 150 by 150, whatever size its source had: 80 by 60 in these
     * tests.
     */
    private static void assertThumb(byte[] thumbData) {
        Bitmap thumb = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }

    @Test
    public void sharesAnImageToTheTimeline() throws Exception {
        // Scene 1 is expected to become the timeline, and handle 71 to receive the share answer.
        Wxapi.wxSharingImg("app", image("img.jpg", 300, 200), image("thumb.jpg", 80, 60), 1, 71);
        SendMessageToWX.Req req = (SendMessageToWX.Req) ShadowWXApi.sent;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
        assertThumb(req.message.thumbData);
        answer(WXEntryActivity.class, new SendMessageToWX.Resp(), 0);
        // Share code 0 must reply "200" and then release handle 71.
        assertEquals("200", reply(71));
        assertTrue(lua().contains("release 71"));
    }

    @Test
    public void anEmptyImagePathSendsNothing() {
        // A sentinel value: an empty image path must send no request and leave mLuaCallback at 5.
        Wxapi.mLuaCallback = 5;
        Wxapi.wxSharingImg("app", "", "", 1, 72);
        assertNull(ShadowWXApi.sent);
        assertEquals(5, Wxapi.mLuaCallback);
    }

    @Test
    public void sharesALinkToAChat() throws Exception {
        Wxapi.wxSharingUrl("app", "title", "words", image("thumb.jpg", 80, 60), "https://game.example/", 2, 73);
        SendMessageToWX.Req req = (SendMessageToWX.Req) ShadowWXApi.sent;
        // Scene 2 is expected to become a one-to-one chat.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://game.example/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("title", req.message.title);
        assertEquals("words", req.message.description);
        assertThumb(req.message.thumbData);
    }

    @Test
    public void sharesATextAndMapsTheOtherAnswers() throws Exception {
        Wxapi.wxSharingTxt("app", "hello", "about", 1, 74);
        SendMessageToWX.Req req = (SendMessageToWX.Req) ShadowWXApi.sent;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        assertEquals("about", req.message.description);
        // Share code -2 is expected to reply "-1", and code -4 to reply "-2"; the code reaches
        // Wxapi in msg.what.
        answer(WXEntryActivity.class, new SendMessageToWX.Resp(), -2);
        assertEquals("-1", reply(74));
        Wxapi.wxSharingTxt("app", "hello", "about", 2, 75);
        answer(WXEntryActivity.class, new SendMessageToWX.Resp(), -4);
        assertEquals("-2", reply(75));
    }

    @Test
    public void loginSendsScopeAndStateAndRepliesTheCode() throws Exception {
        Wxapi.callWxlogin("app", "snsapi_userinfo", "state-1", 76);
        SendAuth.Req req = (SendAuth.Req) ShadowWXApi.sent;
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("state-1", req.state);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code";
        // Code 0 replies the auth code itself; -4 replies "-4", the error code as a string, as
        // WXEntryActivity puts it in msg.obj.
        answer(WXEntryActivity.class, resp, 0);
        assertEquals("auth-code", reply(76));
        Wxapi.callWxlogin("app", "snsapi_userinfo", "state-2", 77);
        answer(WXEntryActivity.class, new SendAuth.Resp(), -4);
        assertEquals("-4", reply(77));
    }

    @Test
    public void payWithoutWeChatOnlyToasts() {
        ShadowWXApi.installed = false;
        // With WeChat reported missing, the toast text is checked exactly and no request goes out.
        Wxapi.callWeChatPay("app", "partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign", "", 80);
        assertEquals("没有安装微信，请先安装！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowWXApi.sent);
    }

    @Test
    public void paySendsTheOrderAndMapsTheAnswers() throws Exception {
        Wxapi.callWeChatPay("app", "partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign", "", 81);
        PayReq req = (PayReq) ShadowWXApi.sent;
        // All fields are joined to check them in one assert; extData is expected to carry the Lua
        // handle, 81.
        assertEquals("app|partner|prepay|Sign=WXPay|nonce|1700000000|sign|81", req.appId + "|" + req.partnerId
                + "|" + req.prepayId + "|" + req.packageValue + "|" + req.nonceStr + "|" + req.timeStamp
                + "|" + req.sign + "|" + req.extData);
        // WXPayEntryActivity inherits onResp, so pay answers take the same path, and each code is
        // replied as its own string.
        answer(WXPayEntryActivity.class, new PayResp(), 0);
        assertEquals("0", reply(81));
        int[] codes = {-1, -2};
        for (int i = 0; i < codes.length; i++) {
            Wxapi.callWeChatPay("app", "partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign", "", 82 + i);
            answer(WXPayEntryActivity.class, new PayResp(), codes[i]);
            assertEquals(String.valueOf(codes[i]), reply(82 + i));
        }
        // After the failing codes, the latest toast must be the pay error text.
        assertEquals("支付错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensAnOfficialAccountsProfile() {
        // The third argument must reach extMsg unchanged, with the normal profile type.
        Wxapi.callWxPublicNo("app", "gh_origin", "a=a&b=b");
        JumpToBizProfile.Req req = (JumpToBizProfile.Req) ShadowWXApi.sent;
        assertEquals("gh_origin", req.toUserName);
        assertEquals("a=a&b=b", req.extMsg);
        assertEquals(JumpToBizProfile.JUMP_TO_NORMAL_BIZ_PROFILE, req.profileType);
    }

    @Test
    public void isWXClientAvailableOnlyWithWeChat() {
        // The check goes through the package manager, not the shadowed isWXAppInstalled, so it is
        // false until WeChat's package is installed there.
        assertFalse(Wxapi.isWXClientAvailable());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(Lua_SDK.context.getPackageManager()).installPackage(weChat);
        assertTrue(Wxapi.isWXClientAvailable());
    }
}
