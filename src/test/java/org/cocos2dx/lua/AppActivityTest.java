/*
 * Robolectric tests for AppActivity, driven through the static Lua_SDK and GameServerManager
 * calls: web view display and link handling, the back key, the page's file chooser, network state,
 * camera, album and the keep-screen flag. startApp builds the activity with LuaHost, marks
 * external storage mounted, registers MediaProvider under the media authority and writes a 400 by
 * 300 album picture that gets a content URI. Results of started activities are fed back through
 * answer, and replies to Lua are read by handle with LuaHost.reply.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.lua.LuaHost.image;
import static org.cocos2dx.lua.LuaHost.lua;
import static org.cocos2dx.lua.LuaHost.reply;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixvenia.game.cocos2dx.GameServerManager;
import com.ixvenia.game.cocos2dx.Lua_SDK;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /** Plays the media provider: it scans files into content URIs, and answers their paths. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A path's index in this list is the id at the end of its content URI; static and never
         * cleared here.
         */
        static final List<String> files = new ArrayList<String>();

        static Uri add(String path) {
            files.add(path);
            // The id is the index just added, so the first path gets .../media/0, the second
            // .../media/1.
            return Uri.parse("content://media/external/images/media/" + (files.size() - 1));
        }

        static String path(Uri uri) {
            // Turns the URI's last segment back into an index; an id never handed out makes
            // List.get throw IndexOutOfBoundsException.
            return files.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(path));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One DATA column with one row, the file path behind the URI, so a content URI
            // resolves back to a file.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path(uri)});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private AppActivity activity;
    private String album;
    private Uri picked;
    private ShadowActivity shadow;

    @Before
    public void startApp() throws Exception {
        // LuaHost.start returns the activity controller; get gives the live AppActivity the tests
        // drive.
        activity = (AppActivity) LuaHost.start().get();
        shadow = shadowOf(activity);
        // External storage is marked mounted before any camera or album call runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the media authority so the content URIs from add resolve through query.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        album = image(new File(activity.getFilesDir(), "album.jpg").getPath(), 400, 300);
        // The content URI that album and file-chooser answers hand back.
        picked = MediaProvider.add(album);
    }

    /** Answers the activity that the app started last for a result. */
    private Intent answer(int resultCode, Intent data) {
        // Taken from the shadow, so each call answers a different request; the request intent is
        // returned for assertions.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, resultCode, data);
        return request;
    }

    private static Intent photo() {
        // A 90 by 90 bitmap in the data extra plays the answer of a crop request.
        return new Intent().putExtra("data", Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void webViewShowsAUrlOrHtmlAndReloadsOnlyWhileShown() {
        WebView hidden = activity.getWebView();
        // Before LoadWebView shows it, loadUrl and reloadWebView must leave the view untouched.
        Lua_SDK.loadUrl("https://game.example/other", 0);
        Lua_SDK.reloadWebView();
        assertNull(shadowOf(hidden).getLastLoadedUrl());
        assertEquals(0, shadowOf(hidden).getReloadInvocations());

        // Expected as margins x 10 and y 20 with size 300 by 200, inside the activity's content
        // view.
        Lua_SDK.LoadWebView("https://game.example/notice", 10, 20, 300, 200, 0);
        WebView shown = activity.getWebView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shown.getLayoutParams();
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertSame(activity.getContentView(), shown.getParent());
        assertEquals("10,20,300,200", params.leftMargin + "," + params.topMargin + "," + params.width + "," + params.height);
        assertEquals("https://game.example/notice", shadowOf(shown).getLastLoadedUrl());
        // Once shown, loadUrl loads and reloadWebView runs exactly once.
        Lua_SDK.loadUrl("https://game.example/other", 0);
        Lua_SDK.reloadWebView();
        assertEquals("https://game.example/other", shadowOf(shown).getLastLoadedUrl());
        assertEquals(1, shadowOf(shown).getReloadInvocations());

        // isUrl 1 loads the string as HTML data with a base URL instead of as a URL.
        Lua_SDK.LoadWebView("<p>news</p>", 0, 0, 100, 100, 1);
        assertEquals("<p>news</p>", shadowOf(activity.getWebView()).getLastLoadDataWithBaseURL().data);
        Lua_SDK.removeWebView();
        // Removal detaches the view that was shown.
        assertNull(shown.getParent());
    }

    @Test
    public void linksCloseSendToLuaLoadOrStartAnIntent() throws Exception {
        // Handle 91 is to receive webtolua links, and the referer is to go out as a Referer
        // header.
        Lua_SDK.setWebViewCallBack(91);
        Lua_SDK.setWebRefererUrl("https://game.example/");
        Lua_SDK.LoadWebView("https://game.example/notice", 0, 0, 100, 100, 0);
        WebView web = activity.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "https://game.example/page");
        assertEquals("https://game.example/page", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://game.example/", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        // An empty referer must send no extra headers at all.
        Lua_SDK.setWebRefererUrl("");
        client.shouldOverrideUrlLoading(web, "http://game.example/plain");
        assertEquals("http://game.example/plain", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());

        // The back_client link detaches the web view.
        client.shouldOverrideUrlLoading(web, "https://game.example/back_client");
        assertNull(web.getParent());

        Lua_SDK.LoadWebView("https://game.example/notice", 0, 0, 100, 100, 0);
        web = activity.getWebView();
        // A webtolua link closes the view and the whole URL goes to handle 91.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://game.example/webtolua?score=3");
        assertNull(web.getParent());
        assertEquals("https://game.example/webtolua?score=3", reply(91));

        Lua_SDK.LoadWebView("https://game.example/notice", 0, 0, 100, 100, 0);
        web = activity.getWebView();
        // A market link starts an activity with that URI instead of loading it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=game");
        assertEquals(Uri.parse("market://details?id=game"), shadow.getNextStartedActivity().getData());

        Lua_SDK.LoadWebView("https://game.example/notice", 0, 0, 100, 100, 0);
        // The download scheme is expected to be rewritten to http and opened with ACTION_VIEW.
        shadowOf(activity.getWebView()).getDownloadListener()
                .onDownloadStart("download://files.example/game.apk", "", "", "", 0);
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://files.example/game.apk"), view.getData());
    }

    @Test
    public void backOnTheWebViewReachesTheGameOnce() {
        final List<String> keys = new ArrayList<String>();
        // Replaces the game view with one that records key calls, so forwarding from the web view
        // can be seen.
        activity.mCocos2dxGLSurfaceView = new Cocos2dxGLSurfaceView(activity) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                keys.add("down");
                return true;
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                keys.add("up");
                return true;
            }
        };
        Lua_SDK.LoadWebView("https://game.example/notice", 0, 0, 100, 100, 0);
        WebView web = activity.getWebView();
        // The WebView hands key events to its engine, which Robolectric lacks: call its key listener.
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        listener.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        listener.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back down and back up must each reach the game view once, in that order.
        assertEquals("[down, up]", keys.toString());
    }

    @Test
    public void fileChooserHandsThePickToThePage() {
        // Seeded with Uri.EMPTY so a null answer can be told apart from no answer.
        final Uri[] received = {Uri.EMPTY, Uri.EMPTY};
        AppActivity.webChromeClient chrome =
                (AppActivity.webChromeClient) shadowOf(activity.getWebView()).getWebChromeClient();
        chrome.openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                received[0] = uri;
            }
        });
        // An OK pick hands the chosen URI to the page's callback.
        answer(Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0]);
        chrome.openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                received[1] = uri;
            }
        });
        // A cancel hands null, not the earlier URI.
        answer(Activity.RESULT_CANCELED, null);
        assertNull(received[1]);
    }

    @Test
    public void networkStateGoesToLua() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true);
        // Each row is active, wifi and mobile network info: wifi active replies "0", mobile active
        // with no wifi "1", no network at all "3".
        NetworkInfo[][] states = {{wifi, wifi, mobile}, {mobile, null, mobile}, {null, null, null}};
        String[] replies = {"0", "1", "3"};
        for (int i = 0; i < states.length; i++) {
            // A fresh handle each round so each reply is read apart.
            Lua_SDK.setNetWorkCallBack(92 + i);
            shadowOf(connectivity).setActiveNetworkInfo(states[i][0]);
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, states[i][1]);
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, states[i][2]);
            // The connectivity broadcast makes the activity reply the network state to Lua.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertEquals(replies[i], reply(92 + i));
        }
    }

    @Test
    public void cameraSendsThePhotoTheCropOrNothing() throws Exception {
        // smallpic 0 means no crop, so the photo path itself goes to handle 101.
        GameServerManager.openCamera(0, 0, 0, 101);
        Intent camera = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes a 640 by 480 picture at the path behind the camera's EXTRA_OUTPUT URI
        // before answering.
        String taken = image(MediaProvider.path((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 640, 480);
        answer(Activity.RESULT_OK, new Intent());
        assertEquals(taken, reply(101));

        // smallpic 1 with 100 by 120 chains a crop; both crop output sides are expected as 100,
        // the cut width.
        GameServerManager.openCamera(1, 100, 120, 102);
        camera = shadow.peekNextStartedActivityForResult().intent;
        image(MediaProvider.path((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 640, 480);
        answer(Activity.RESULT_OK, new Intent());
        // This second answer is for the crop request and carries a bitmap in data.
        Intent crop = answer(Activity.RESULT_OK, photo());
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(100, crop.getIntExtra("outputX", 0));
        assertEquals(100, crop.getIntExtra("outputY", 0));
        // A cropped photo is replied as new_uri_img.jpg in the files directory.
        assertEquals(new File(activity.getFilesDir(), "new_uri_img.jpg").getPath(), reply(102));

        GameServerManager.openCamera(0, 0, 0, 103);
        // A cancelled camera still replies, with an empty string.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("", reply(103));
    }

    @Test
    public void albumSendsACompressedCopyOrTheCrop() throws Exception {
        GameServerManager.OpenGallaryForSmall(0, 0, 0, 104);
        answer(Activity.RESULT_OK, new Intent().setData(picked));
        String copy = reply(104);
        // Without crop, a non-empty copy is expected under .cache/compressimg, named cp_img_ plus
        // digits.
        assertTrue(copy, copy.matches(".*/\\.cache/compressimg/cp_img_\\d+\\.jpg"));
        assertTrue(new File(copy).length() > 0);

        GameServerManager.OpenGallaryForSmall(1, 80, 80, 105);
        answer(Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = answer(Activity.RESULT_OK, photo());
        // The crop gets the album file as a file URI, resolved from the content URI through
        // MediaProvider.query.
        assertEquals(Uri.fromFile(new File(album)), crop.getData());
        assertEquals(new File(activity.getFilesDir(), "new_uri_img.jpg").getPath(), reply(105));
    }

    @Test
    public void openGallaryCompressesThePickToErrorJpg() throws Exception {
        Lua_SDK.openGallary(106);
        // openGallary's request must be ACTION_PICK on the external images URI.
        Intent pick = answer(Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The compressed pick is written to error.jpg in the files directory, and that path is
        // replied.
        File compressed = new File(activity.getFilesDir(), "error.jpg");
        assertEquals(compressed.getPath(), reply(106));
        assertTrue(compressed.length() > 0);

        Lua_SDK.openGallary(107);
        // An OK result with no data must show the error toast and make no call to handle 107.
        answer(Activity.RESULT_OK, null);
        assertEquals("选择图片文件出错", ShadowToast.getTextOfLatestToast());
        assertFalse(lua().toString().contains("call 107"));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheFlag() {
        // Only the keep-screen bit is checked; other window flags are masked off.
        Lua_SDK.setKeepScreenOn(true);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Lua_SDK.setKeepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
