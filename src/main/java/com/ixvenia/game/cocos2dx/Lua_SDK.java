/*
 * Lets static calls from Lua reach the one AppActivity held in context, so setContext must run
 * before every other method here, since each of them dereferences context. Calls that change the
 * window, start an activity or touch the web view are posted with runOnUiThread: they return at
 * once and the work happens later on the UI thread. The callback setters and setWebRefererUrl
 * instead call the activity directly on the caller's thread. Callback handles are plain ints that
 * the activity later uses to reply to Lua.
 */
package com.ixvenia.game.cocos2dx;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.WindowManager;

import org.cocos2dx.lua.AppActivity;

/**
 * Holds the running activity for the static calls from Lua, and joins those calls to it. Work on
 * views runs on the UI thread.
 */
public class Lua_SDK {
    /**
     * Null until setContext runs; every other method here would then throw NullPointerException.
     */
    public static AppActivity context;
    /**
     * Lua handle that gets the path of the image picked through openGallary.
     */
    public static int openGallaryCallBack;

    public static void setContext(AppActivity activity) {
        context = activity;
    }

    /**
     * keepOn is final so the posted Runnable can capture it; the flag only changes once the UI
     * thread runs it.
     */
    public static void setKeepScreenOn(final boolean keepOn) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keepOn) {
                    context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * Request code 2 of AppActivity.onActivityResult compresses the picked image and replies.
     */
    public static void openGallary(int callBack) {
        // Stored before the picker is posted, and only one handle is held, so a second openGallary
        // call before the result arrives replaces the first handle.
        openGallaryCallBack = callBack;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
            }
        });
    }

    public static void setNetWorkCallBack(int callBack) {
        // Not posted to the UI thread: the activity's setter runs on whatever thread Lua calls
        // from.
        context.setNetWorkCallBack(callBack);
    }

    public static void setWebViewCallBack(int callBack) {
        context.setWebViewCallBack(callBack);
    }

    public static void setWebRefererUrl(String url) {
        context.setWebRefererUrl(url);
    }

    /**
     * isUrl is passed through unchanged; AppActivityTest shows 0 loading a URL and 1 loading the
     * string as HTML.
     */
    public static void LoadWebView(final String urlOrHtml, final int x, final int y, final int width,
            final int height, final int isUrl) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.LoadWebView(urlOrHtml, x, y, width, height, isUrl);
            }
        });
    }

    public static void loadUrl(final String urlOrHtml, final int isUrl) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.loadUrl(urlOrHtml, isUrl);
            }
        });
    }

    public static void reloadWebView() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.reloadWebView();
            }
        });
    }

    public static void removeWebView() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.removeWebView();
            }
        });
    }
}
