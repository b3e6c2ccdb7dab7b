package com.ixvenia.game.cocos2dx;

/**
 * Static bridge from Lua to the activity's camera and album. The path of the photo goes to
 * mPickPhotoCallBack.
 */
public class GameServerManager {
    public static int mPickPhotoCallBack;

    public static void openCamera(final int smallpic, final int cutwidth, final int cutheight, int callBack) {
        mPickPhotoCallBack = callBack;
        Lua_SDK.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Lua_SDK.context.openCamera(smallpic, cutwidth, cutheight);
            }
        });
    }

    public static void OpenGallaryForSmall(final int smallpic, final int cutwidth, final int cutheight, int callBack) {
        mPickPhotoCallBack = callBack;
        Lua_SDK.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Lua_SDK.context.OpenGallaryForSmall(smallpic, cutwidth, cutheight);
            }
        });
    }
}
