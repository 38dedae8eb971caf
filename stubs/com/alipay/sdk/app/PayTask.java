package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask (billing; the served SDK calls Alipay's servers on every payV2).
 * Every payment answers unpaid (6001, cancelled) unless a test's own call has set a paid answer.
 */
public class PayTask {

    private static boolean paid;

    /** For tests only: whether the next payments answer paid (9000). */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public PayTask(Activity activity) {
    }

    /**
     * Nothing reaches Alipay and isShowPayLoading is ignored; a paid result echoes orderInfo, not
     * Alipay's response.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (paid) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }
}
