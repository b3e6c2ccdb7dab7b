/*
 * Receives WeChat's response intent and turns each response into an android.os.Message posted to
 * the matching static handler in Wxapi, then closes itself. Login, share and pay answers each use
 * a different handler and carry the code in a different Message field.
 */
package com.ixvenia.game.cocos2dx.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.ixvenia.game.cocos2dx.thirdpart.Wxapi;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat answers login and share requests through this activity; it hands each answer to the
 * Wxapi handler that replies to Lua.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent parses the intent WeChat started this activity with and dispatches it to
        // onReq or onResp of this activity.
        WXAPIFactory.createWXAPI(this, Wxapi.APP_ID).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Message msg = new Message();
        if (resp instanceof SendAuth.Resp) {
            // On success the message carries the auth code; otherwise the error code as a string,
            // so -4 becomes "-4" and the receiver always gets a String in obj.
            msg.obj = resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : String.valueOf(resp.errCode);
            Wxapi.loginHandler.sendMessage(msg);
        } else if (resp instanceof SendMessageToWX.Resp) {
            // Share results travel in what; pay results below box errCode into an Integer in obj.
            msg.what = resp.errCode;
            Wxapi.shareHandler.sendMessage(msg);
        } else if (resp instanceof PayResp) {
            msg.obj = resp.errCode;
            Wxapi.payHandler.sendMessage(msg);
        }
        // finish runs for every response, including a type that matches no branch and so posts
        // nothing.
        finish();
    }
}
