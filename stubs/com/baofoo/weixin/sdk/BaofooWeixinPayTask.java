/*
 * Stand-in for Baofoo's WeChat payment SDK, a billing service that can't be had here.
 * It pays nothing; it keeps the params it last ran with for a test.
 */
package com.baofoo.weixin.sdk;

import android.app.Activity;

import java.util.Map;

public class BaofooWeixinPayTask {
    public static Map<String, String> lastParams;
    private final Map<String, String> params;

    public BaofooWeixinPayTask(Activity activity, Map<String, String> params) {
        this.params = params;
    }

    public void execute() {
        lastParams = params;
    }
}
