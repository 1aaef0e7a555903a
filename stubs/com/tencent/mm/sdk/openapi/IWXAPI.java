/*
 * Stand-in for the WeChat SDK's API to the WeChat app (see WXAPIFactory in stubs/).
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(PayReq req);

    int getWXAppSupportAPI();

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    void detach();
}
