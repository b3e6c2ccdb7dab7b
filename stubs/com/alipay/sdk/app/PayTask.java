/*
 * Stand-in for Alipay's pay client, which needs the Alipay app or Alipay's servers: a billing
 * stand-in that answers every payment unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Answers with status "4000", a failed payment. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        return result;
    }

    public String getVersion() {
        return "stand-in";
    }
}
