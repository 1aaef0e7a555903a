/*
 * Stand-in for Baidu wallet's payment SDK, a billing service that can't be had here.
 * It reports result 2 (the payer cancelled) unless a test's own call sets nextResult for the
 * next payment; it keeps the order info it was handed.
 */
package com.baidu.paysdk.api;

import android.content.Context;

import com.baidu.android.pay.PayCallBack;

import java.util.Map;

public class BaiduPay {
    public static final int CANCELLED = 2;
    // set only by a test; used for one payment, then back to CANCELLED
    public static int nextResult = CANCELLED;
    public static String lastOrderInfo;
    public static boolean finished;
    private static BaiduPay instance;

    public static synchronized BaiduPay getInstance() {
        if (instance == null) {
            instance = new BaiduPay();
        }
        finished = false;
        return instance;
    }

    public void doPay(Context context, String orderInfo, PayCallBack callBack, Map<String, String> params) {
        lastOrderInfo = orderInfo;
        int result = nextResult;
        nextResult = CANCELLED;
        callBack.onPayResult(result, "stand-in");
    }

    public void finish() {
        finished = true;
    }
}
