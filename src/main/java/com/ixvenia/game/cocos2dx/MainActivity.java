/*
 * Connects Lua calls to the Mi game-center SDK for login, login checks, payment, exit and
 * real-name verification. Login and pay store the Lua function handle in the shared static luaCall
 * and start the SDK flow. The SDK listener then turns its integer result code into a short string,
 * and luaHandler posts that string to the stored Lua function on the GL thread. There is only one
 * luaCall slot. If a second login or pay starts before the first listener fires, it replaces the
 * handle, and both results go to the newer function.
 */
package com.ixvenia.game.cocos2dx;

import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.OnRealNameVerifyProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class MainActivity {
    /**
     * Handle of the Lua function that receives the next login or pay reply. A value of 0 makes
     * luaHandler send nothing.
     */
    public static int luaCall;
    public static int exitCallBack;

    /**
     * Stores callBack first, then starts the SDK login on the UI thread. The listener answers Lua
     * with exactly one string per finished login.
     */
    public static void login(int callBack){
        luaCall = callBack;
        Log.d("MainActivity","MainActivity login");
        Lua_SDK.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                MiCommplatform.getInstance().miLogin(Lua_SDK.context, new OnLoginProcessListener() {

                    @Override
                    public void finishLoginProcess(int code, MiAccountInfo arg1) {
                        // Logs the raw code next to the fixed code table that the switch below
                        // relies on, so the two can be matched in logcat.
                        Log.d("cocos", "cocoscode:"+code);
                        Log.d("cocos", "MiErrorCode.MI_XIAOMI_GAMECENTER_SUCCESS:0");
                        Log.d("cocos", "MiErrorCode.MI_XIAOMI_GAMECENTER_ERROR_LOGIN_FAIL:-102");
                        Log.d("cocos", "MiErrorCode.MI_XIAOMI_GAMECENTER_ERROR_ACTION_EXECUTED:-18006");
                        Log.d("cocos", "MiErrorCode.MI_XIAOMI_GAMECENTER_ERROR_CANCEL:-12");

                        // Success sends the account string. Login failure (-102) sends "0", cancel
                        // (-12) sends "1", ACTION_EXECUTED (-18006) sends "2", and any other code
                        // sends "3".
                        switch (code) {
                            // 登陆成功
                            case 0:
                                // Example: uid 123 with session id "abc" gives "123|abc", which
                                // Lua has to split at the '|'.
                                luaHandler(arg1.getUid()+"|"+arg1.getSessionId());
                                break;
                            // 登陆失败
                            case -102:
                                luaHandler("0");
                                break;
                            case -18006:
                                luaHandler("2");
                                break;
                            // 登录取消
                            case -12:
                                luaHandler("1");
                                break;
                            default:
                                luaHandler("3");
                                break;
                        }
                       
                    }
                });
            }
        });
    }

    /**
     * Replies "0" when a Mi account is logged in and "1" when none is. With callBack 0 it only
     * queries. The reply runs on the GL thread, as Lua does.
     */
    public static void checkIsLogin(final int callBack){
        // The login check itself runs on the caller's thread; only the reply is posted.
        if(MiCommplatform.getInstance().isMiAccountLogin()){
            if(callBack != 0) {
                Lua_SDK.context.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callBack, "0");
                    }
                });
            }
        }else{
            if(callBack != 0){
                Lua_SDK.context.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callBack,"1");
                    }
                });
            }
        }
    }

    /**
     * Stores callBack for the listener, then builds and submits the order on the GL thread.
     */
    public static void pay(final String  amount, final String orderid, final String userinfo, final String extra,int callBack){
        luaCall = callBack;
        Lua_SDK.context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MiBuyInfo miBuyInfo = new MiBuyInfo();
                miBuyInfo.setCpOrderId(orderid);
                miBuyInfo.setCpUserInfo(userinfo);
                // amount must be a plain decimal integer string. Input such as "9.9" or "" makes
                // parseInt throw before the try below, so no payment starts and Lua gets no reply.
                miBuyInfo.setAmount(Integer.parseInt(amount));
                try {
                    MiCommplatform.getInstance().miUniPay(Lua_SDK.context, miBuyInfo, new OnPayProcessListener() {
                        @Override
                        public void finishPayProcess(int code) {
                            // Pay codes map to replies as follows: 0 gives "0", -18004 gives "1",
                            // -18003 gives "2", -18006 gives "3", and anything else gives "4".
                            switch (code) {
                                // 支付成功
                                case 0:
                                    luaHandler("0");
                                    break;
                                case -18004:
                                    luaHandler("1");
                                    break;
                                case -18003:
                                    luaHandler("2");
                                    break;
                                case -18006:
                                    luaHandler("3");
                                    break;
                                default:
                                    luaHandler("4");
                                    break;
                            }
                        }
                    });
                } catch (Exception e) {
                    // An exception while starting the payment is only printed, and Lua receives no
                    // reply.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the SDK exit flow on the UI thread. Only code 10001 from the listener ends the game;
     * any other code leaves it running and sends nothing to Lua.
     */
    public static void exit(final int callBack){
        exitCallBack = callBack;
        Lua_SDK.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiCommplatform.getInstance().miAppExit(Lua_SDK.context, new OnExitListner() {
                    @Override
                    public void onExit(int code) {
                        if (code == 10001) {
                            //推出游戏，清理掉整个游戏进程和资源
                            try {
                                // MyApplication.exit finishes every registered activity and then
                                // calls System.exit(0) itself.
                                MyApplication.getInstance().exit(Lua_SDK.context.getApplicationContext());
                                System.exit(0);
                                android.os.Process.killProcess(android.os.Process.myPid());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts real-name verification directly on the calling thread, and no outcome is passed on to
     * Lua.
     */
    public static void showVerify(){
        MiCommplatform.getInstance().realNameVerify(Lua_SDK.context, new OnRealNameVerifyProcessListener() {
            @Override
            public void closeProgress() {

            }
            @Override
            public void onSuccess() {

            }
            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Does nothing while luaCall is 0. luaCall is read when the runnable runs, not when it is
     * posted, so a login or pay started in between redirects this reply. The Lua handle is not
     * released here.
     */
    protected static void luaHandler(final String ret){
        if(luaCall != 0) {
            Lua_SDK.context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCall, ret);
                }
            });
        }
    }
}
