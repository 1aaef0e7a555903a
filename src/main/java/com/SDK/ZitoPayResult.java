/*
 * Plain mutable holder for one payment outcome, filled once by a constructor and then read
 * directly through its public state, code, codeDetail, desc and callbackUrl fields.
 */
package com.SDK;

import com.SDK.inter.ZitoResult;

/**
 * 支付结果, 通过 ZitoCallBack.done 返回给调用方
 */
public class ZitoPayResult implements ZitoResult {
    // 结果状态: SUCCESS, CANCEL, FAIL, UNKNOWN, START_WEB_SCUESS
    public String state;
    // 结果码
    public int code;
    // 结果码说明
    public String codeDetail;
    // 结果描述
    public String desc;
    // 回调地址
    public String callbackUrl;

    public ZitoPayResult(String state, int code, String codeDetail, String desc) {
        // Short form for outcomes with no callback address, so callbackUrl stays null.
        this(state, code, codeDetail, desc, null);
    }

    public ZitoPayResult(String state, int code, String codeDetail, String desc, String callbackUrl) {
        this.state = state;
        this.code = code;
        this.codeDetail = codeDetail;
        this.desc = desc;
        this.callbackUrl = callbackUrl;
    }
}
