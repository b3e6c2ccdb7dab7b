/*
 * Runs an Alipay payment for Lua and reports the outcome as a string. pay stores the Lua handle in
 * a static field and calls PayTask.payV2 on a new worker thread. The result map is then posted to
 * mHandler. The handler reads resultStatus, waits 500 ms on another thread, calls the Lua function
 * on the GL thread and releases it. Two helpers read the SDK version and check whether the Alipay
 * app is installed.
 */
package com.ixvenia.game.cocos2dx.alipay;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.ixvenia.game.cocos2dx.Lua_SDK;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AliPayActivity {
    /**
     * One slot is shared by all payments. A second pay before the first reply replaces it, and
     * each reply answers and releases whatever handle is stored when it runs.
     */
    public static int luaCallback ;

    public static void pay(final String payInfo,int luaCallback2){
        luaCallback = luaCallback2;
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(Lua_SDK.context);
                // payV2 waits until the payment ends and returns the result as a map, which is why
                // it runs on this worker thread rather than the caller's.
                Map<String,String> result = alipay.payV2(payInfo,true);

                // The result map travels in msg.obj, and SDK_PAY_FLAG selects the branch in
                // handleMessage.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    @SuppressLint("HandlerLeak")
    public static Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();//同步返回需要验证的信息
                    // There are three replies. Status "9000" sends "9000", "8000" sends "-1", and
                    // every other status, cancel included, sends "-2".
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        if(luaCallback >= 0 && Lua_SDK.context != null){
                            // The success branch needs both a non-negative handle and a live
                            // context; the other two branches check only the context.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The reply is delayed 500 ms on this extra thread, so the
                                        // handler thread is not blocked. An interrupt just ends
                                        // the wait early.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                    }
                                    Lua_SDK.context.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback,"9000");
                                            // Releasing right after the call frees the Lua
                                            // reference, so each stored handle can be answered
                                            // once.
                                            Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
                                        }
                                    });
                                }
                            }).start();
                        }
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            if(Lua_SDK.context != null){
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                        }
                                        Lua_SDK.context.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback,"-1");
                                                Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
                                            }
                                        });
                                    }
                                }).start();

                            }
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            if(Lua_SDK.context != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                        }
                                        Lua_SDK.context.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback,"-2");
                                                Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
                                            }
                                        });
                                    }
                                }).start();

                            }
                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    // Shows msg.obj as a short toast on the handler's thread.
                    Toast.makeText(Lua_SDK.context, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * get the sdk version. 获取SDK版本号
     *
     */
    public static String getSDKVersion() {
        // Builds a PayTask only to read its version, and needs Lua_SDK.context to be set.
        PayTask payTask = new PayTask(Lua_SDK.context);
        String version = payTask.getVersion();
        return version;
    }

    public static boolean isInstalled(){
        try {
            // Looks up the exact Alipay package. A missing package throws NameNotFoundException
            // and a null context throws NullPointerException; the catch turns both into false.
            PackageInfo info = Lua_SDK.context.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
            return info != null;
        } catch (Exception e) {
            return false;
        }
    }
}
