/*
 * Keeps the status and result strings of one payment answer, copied once from the raw map.
 */
package com.ixvenia.game.cocos2dx.alipay;

import java.util.Map;

/**
 * The map that PayTask.payV2 returns, read by its keys.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        // Map.get gives null for a missing key, so either getter may return null.
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
