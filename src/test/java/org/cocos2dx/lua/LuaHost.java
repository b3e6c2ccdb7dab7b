package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does, and reads what Lua was sent through the bridge stand-in. */
public class LuaHost {
    /** The manifest's launcher activity, looked up through the package manager, up to resumed. */
    public static ActivityController<? extends Activity> start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launch).setup();
    }

    /** Runs what was posted to the main looper, then lists the bridge's calls and releases. */
    public static List<String> lua() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits up to 5 s for a call to the handle and returns the value sent, or null. */
    public static String reply(int handle) throws InterruptedException {
        String prefix = "call " + handle + " ";
        for (int i = 0; i < 100; i++) {
            for (String call : lua()) {
                if (call.startsWith(prefix)) {
                    return call.substring(prefix.length());
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Writes a JPEG image of the given size to path, as a camera or an album would. */
    public static String image(String path, int width, int height) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return path;
    }
}
