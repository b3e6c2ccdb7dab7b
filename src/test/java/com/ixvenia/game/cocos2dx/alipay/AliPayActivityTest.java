/*
 * Robolectric tests of AliPayActivity's static calls: pay replies a code string to the Lua handle
 * it is given, getSDKVersion reports the pay client's version, and isInstalled checks the package
 * manager. ShadowPayTask replaces PayTask.payV2 in the tests that set its status, returning a map
 * with both keys PayResult reads. Replies and handle releases are read from LuaHost.
 */
package com.ixvenia.game.cocos2dx.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.lua.LuaHost.lua;
import static org.cocos2dx.lua.LuaHost.reply;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.alipay.sdk.app.PayTask;
import com.ixvenia.game.cocos2dx.Lua_SDK;

import org.cocos2dx.lua.LuaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AliPayActivityTest {
    /** Plays Alipay's other answers, paid among them. */
    @Implements(PayTask.class)
    public static class ShadowPayTask {
        /**
         * Copied into the resultStatus entry by payV2; static so a test sets it before calling
         * pay.
         */
        static String status;

        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
            Map<String, String> result = new HashMap<String, String>();
            result.put("resultStatus", status);
            // Echoes the order text, so the result entry is never null.
            result.put("result", "answer to " + orderInfo);
            return result;
        }
    }

    @Before
    public void startApp() throws Exception {
        LuaHost.start();
    }

    @Test
    public void payIsUnpaidAndReleasesTheHandle() throws Exception {
        AliPayActivity.pay("order", 61);
        // Unshadowed, pay must reply "-2" and then release the handle, which the Lua log records
        // as release 61.
        assertEquals("-2", reply(61));
        assertTrue(lua().contains("release 61"));
    }

    @Test
    @Config(shadows = ShadowPayTask.class)
    public void payMapsPaidAndPending() throws Exception {
        ShadowPayTask.status = "9000";
        AliPayActivity.pay("order", 62);
        // Status "9000" is replied unchanged while "8000" is expected as "-1".
        assertEquals("9000", reply(62));
        ShadowPayTask.status = "8000";
        AliPayActivity.pay("order", 63);
        assertEquals("-1", reply(63));
    }

    @Test
    public void getSDKVersionReturnsThePayClientsVersion() {
        assertEquals(new PayTask(Lua_SDK.context).getVersion(), AliPayActivity.getSDKVersion());
    }

    @Test
    public void isInstalledOnlyWithAlipay() {
        // Nothing is installed at first, so isInstalled must stay false until the package manager
        // holds the package it looks for.
        assertFalse(AliPayActivity.isInstalled());
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(Lua_SDK.context.getPackageManager()).installPackage(alipay);
        assertTrue(AliPayActivity.isInstalled());
    }
}
