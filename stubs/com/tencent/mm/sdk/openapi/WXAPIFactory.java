/*
 * Stand-in for the WeChat SDK, whose other end, the WeChat app, is not on this machine.
 * By default WeChat is not installed and its API level is 0; only a test's own call sets
 * installed / supportApi. It keeps the registered app id and the last request it was sent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    public static boolean installed = false;
    public static int supportApi = 0;
    public static String registeredAppId;
    public static PayReq lastReq;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return installed;
            }

            @Override
            public boolean sendReq(PayReq req) {
                lastReq = req;
                return installed;
            }

            @Override
            public int getWXAppSupportAPI() {
                return installed ? supportApi : 0;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return installed && supportApi >= 0x22000001;
            }

            @Override
            public void detach() {
                registeredAppId = null;
            }
        };
    }
}
