// Stand-in for the Alipay SDK's PayTask (billing). No payment service is reached: payV2 answers
// that the payment was not made ("6001", the user left it), unless a test has set another
// answer with answerWith.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String answer = "6001";

    public PayTask(Activity activity) {}

    /** For tests only: the resultStatus that the next payments answer. */
    public static void answerWith(String resultStatus) {
        answer = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answer);
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
