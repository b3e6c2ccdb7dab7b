/*
 * Launches the manifest's launcher activity, then checks the application singleton, the splash
 * flag, the SDK's context and the content view's layers; it then sets keep-screen-on, destroys the
 * activity and checks that the flag was cleared.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixvenia.game.cocos2dx.Lua_SDK;
import com.ixvenia.game.cocos2dx.MyApplication;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsFromTheManifestAndCleansUpOnDestroy() throws Exception {
        // setup() drives the activity through create, start and resume, so everything asserted
        // below comes from the normal lifecycle.
        ActivityController<?> controller = LuaHost.start();
        AppActivity activity = (AppActivity) controller.get();

        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
        assertTrue(MyApplication.miSplashEnd);
        assertSame(activity, Lua_SDK.context);
        FrameLayout content = activity.getContentView();
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertSame(activity.getWebView(), content.getChildAt(1));
        // The web view sits above the GL view but starts hidden.
        assertEquals(View.GONE, content.getChildAt(1).getVisibility());

        // Setting the flag first makes the final check meaningful; without it, the assertion would
        // pass trivially.
        Lua_SDK.setKeepScreenOn(true);
        controller.pause().stop().destroy();
        // Masking isolates the keep-screen-on bit, and zero means destroy removed it.
        assertEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
