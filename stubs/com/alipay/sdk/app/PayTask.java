/*
 * Stand-in for Alipay's app payment SDK, a billing service that can't be had here.
 * It answers "not paid" (resultStatus 6001, the user left the cashier) unless a test's own call
 * sets nextResultStatus for the next payment; it keeps the order string it was handed.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public static final String NOT_PAID = "6001";
    // set only by a test; used for one payment, then back to NOT_PAID
    public static String nextResultStatus = NOT_PAID;
    public static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        lastOrderInfo = orderInfo;
        String status = nextResultStatus;
        nextResultStatus = NOT_PAID;
        return "resultStatus={" + status + "};memo={};result={}";
    }
}
