/*
 * Robolectric tests for MainActivity's static Mi SDK bridge. Each test starts the Lua host, calls
 * login, checkIsLogin, pay or exit with an int handle, and reads the string replied to that handle
 * through LuaHost.reply. Tests without a shadow run against the SDK as Robolectric loads it; tests
 * with ShadowMiCommplatform feed a chosen result code straight into the listener to check how each
 * code maps to a reply.
 */
package com.ixvenia.game.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.lua.LuaHost.lua;
import static org.cocos2dx.lua.LuaHost.reply;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.cocos2dx.lua.LuaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Plays the Mi SDK's other answers, paid among them. */
    @Implements(MiCommplatform.class)
    public static class ShadowMiCommplatform {
        /**
         * Static so a test can set it before the call; shared by all three shadowed methods and
         * never reset here, so each shadowed test sets it first.
         */
        static int code;

        @Implementation
        protected void miLogin(Activity activity, OnLoginProcessListener listener) {
            // The listener is called inline, so the reply is ready by the time login returns; no
            // account object is passed.
            listener.finishLoginProcess(code, null);
        }

        @Implementation
        protected void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
            listener.finishPayProcess(code);
        }

        @Implementation
        protected void miAppExit(Activity activity, OnExitListner listener) {
            listener.onExit(code);
        }
    }

    @Before
    public void startApp() throws Exception {
        LuaHost.start();
    }

    @Test
    public void loginRepliesUidAndSession() throws Exception {
        MainActivity.login(11);
        // Unshadowed, the reply must be digits, a pipe, then a non-empty rest.
        assertTrue(reply(11).matches("\\d+\\|.+"));
    }

    @Test
    @Config(shadows = ShadowMiCommplatform.class)
    public void loginMapsTheOtherCodes() throws Exception {
        // Paired with replies by index: -102 must reply "0", -18006 "2", -12 "1" and -1 "3";
        // handles 20 to 23 keep each round's reply apart.
        int[] codes = {-102, -18006, -12, -1};
        String[] replies = {"0", "2", "1", "3"};
        for (int i = 0; i < codes.length; i++) {
            ShadowMiCommplatform.code = codes[i];
            MainActivity.login(20 + i);
            assertEquals(replies[i], reply(20 + i));
        }
    }

    @Test
    public void checkIsLoginBeforeAndAfterSignIn() throws Exception {
        MainActivity.checkIsLogin(0);
        // Handle 0 must produce no call into Lua at all, so the Lua log stays empty.
        assertTrue(lua().isEmpty());
        MainActivity.checkIsLogin(31);
        assertEquals("1", reply(31));
        // After a login, checkIsLogin must reply "0" where it replied "1" before.
        MainActivity.login(0);
        MainActivity.checkIsLogin(32);
        assertEquals("0", reply(32));
    }

    @Test
    public void payIsUnpaid() throws Exception {
        MainActivity.pay("600", "order-1", "player", "", 41);
        // Unshadowed, pay is expected to reply "2".
        assertEquals("2", reply(41));
    }

    @Test
    @Config(shadows = ShadowMiCommplatform.class)
    public void payMapsTheOtherCodes() throws Exception {
        // Codes 0, -18004, -18006 and -1 map to "0", "1", "3" and "4"; each round uses its own
        // order id and handle.
        int[] codes = {0, -18004, -18006, -1};
        String[] replies = {"0", "1", "3", "4"};
        for (int i = 0; i < codes.length; i++) {
            ShadowMiCommplatform.code = codes[i];
            MainActivity.pay("600", "order-" + i, "player", "", 42 + i);
            assertEquals(replies[i], reply(42 + i));
        }
    }

    @Test
    public void exitFinishesTheTrackedActivitiesAndEndsTheProcess() {
        final int[] exitStatus = {-1};
        // A SecurityManager whose checkExit records the status and throws keeps System.exit from
        // ending the test JVM; the two checkPermission overrides allow everything else.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            MainActivity.exit(51);
        } finally {
            // Restored in finally so later tests run without the recording manager, even when exit
            // throws.
            System.setSecurityManager(old);
        }
        assertTrue(Lua_SDK.context.isFinishing());
        // Status 0 shows the process was asked to end normally; -1 would mean checkExit never ran.
        assertEquals(0, exitStatus[0]);
    }

    @Test
    @Config(shadows = ShadowMiCommplatform.class)
    public void exitWithAnotherCodeKeepsTheGame() {
        // Code 10002 must leave the activity running rather than finishing it.
        ShadowMiCommplatform.code = 10002;
        MainActivity.exit(52);
        assertFalse(Lua_SDK.context.isFinishing());
    }

    @Test
    public void showVerifyRunsThroughTheSdk() {
        // Passes as long as showVerify returns without throwing; nothing is asserted.
        MainActivity.showVerify();
    }
}
