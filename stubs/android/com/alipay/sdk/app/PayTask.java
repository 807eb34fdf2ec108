/** Stand-in for the Alipay SDK's PayTask (payment SDK, not rebuilt here): only the members this app calls; it never pays. */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Answers that the order was not paid (resultStatus 4000), as no Alipay is present. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "支付宝不可用");
        return result;
    }
}
