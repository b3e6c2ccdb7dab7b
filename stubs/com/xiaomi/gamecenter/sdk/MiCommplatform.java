/*
 * Stand-in for the Mi game SDK (a sign-in and billing service that no registry serves).
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

/**
 * Signs in one local account, never takes a payment (it answers unpaid), and confirms every exit.
 */
public class MiCommplatform {
    private static final int PAY_FAILED = -18003;
    private static final int EXIT_CONFIRMED = 10001;
    private static MiCommplatform instance;
    private final long uid = new Random().nextInt(Integer.MAX_VALUE);
    private MiAccountInfo account;

    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        instance = new MiCommplatform();
        listener.finishInitProcess(new ArrayList<String>(), 0);
        // No splash is shown here.
        listener.onMiSplashEnd();
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        account = new MiAccountInfo(uid, UUID.randomUUID().toString());
        listener.finishLoginProcess(0, account);
    }

    public boolean isMiAccountLogin() {
        return account != null;
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        listener.finishPayProcess(PAY_FAILED);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(EXIT_CONFIRMED);
    }

    public void realNameVerify(Activity activity, OnRealNameVerifyProcessListener listener) {
        listener.closeProgress();
        // Nobody can be verified without the service.
        listener.onFailure();
    }

    public void onMainActivityCreate(Activity activity) {
    }

    public void onMainActivityDestory() {
    }
}
