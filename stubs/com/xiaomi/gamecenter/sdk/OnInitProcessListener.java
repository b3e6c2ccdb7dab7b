/*
 * Stand-in for the Mi game SDK (a sign-in and billing service that no registry serves).
 */
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> adapters, int resultCode);

    void onMiSplashEnd();
}
