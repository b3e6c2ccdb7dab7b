/*
 * Initialises the Mi game-center SDK when the process starts, exposes the Application as a static
 * singleton, and keeps a list of activities that exit() finishes before stopping the VM. The
 * singleton is assigned at the end of onCreate, so getInstance returns null before that point.
 */
package com.ixvenia.game.cocos2dx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    /**
     * Entries are added only through addActivity and are never removed, so finished activities
     * stay listed until exit.
     */
    private List<Activity> list = new ArrayList<Activity>();
    public static MiAppInfo appInfo;
    /**
     * Becomes true once the SDK reports that its splash screen has ended, and nothing here resets
     * it.
     */
    public static boolean miSplashEnd;
    private static MyApplication instance;
    public static MyApplication getInstance() {
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_APP_ID");
        appInfo.setAppKey("YOUR_APP_KEY");
        // 方便调用小米SDK的接口，参数传入非空的上下文对象
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> adapters, int resultCode) {
            }

            @Override
            public void onMiSplashEnd() {
                miSplashEnd = true;
            }
        });
        instance = this;
    }
    public void addActivity(Activity activity) {
        list.add(activity);
    }
    /**
     * Calls finish on each listed activity, then System.exit(0) ends the process.
     */
    public void exit(Context context) {
        for (Activity activity : list)
            activity.finish();
        System.exit(0);
    }
}
