/*
 * Builds one payment request. The merchant and app ids are copied from the SdkConfig singleton
 * when the object is constructed. Callers fill the inherited order and user fields plus channel,
 * post time and signature; validateParams checks them and toParamMap turns them into the key/value
 * map that is sent. Because the ids are read at construction, SdkConfig must be set up before a
 * PayRequest is created.
 */
package com.SDK;

import com.SDK.utils.ZiToPayFields;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付请求封装类
 */
public final class PayRequest extends ZitoPayUpLoadParmas {
    private String merchantId = SdkConfig.getInstance().merchantId;
    // 应用appid
    private String appId = SdkConfig.getInstance().appId;
    private String phone = "1";
    public String payChannel;
    public String postTime;
    public String sign;

    /**
     * Maps each field to its wire key; for example, payChannel goes out as "gid". Unset fields are
     * stored as null values, which HashMap allows.
     */
    public final Map<String, Object> toParamMap() {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("id", this.merchantId);
        paramMap.put("appid", this.appId);
        paramMap.put("posttime", this.postTime);
        paramMap.put("sign", this.sign);
        paramMap.put("optional", this.optional);
        paramMap.put("analysis", this.analysis);
        paramMap.put("orderidinf", this.orderidinf);
        paramMap.put("gid", this.payChannel);
        paramMap.put("totalPrice", this.totalPrice);
        paramMap.put("ordertitle", this.ordertitle);
        paramMap.put("goodsname", this.goodsname);
        paramMap.put("goodsdetail", this.goodsdetail);
        paramMap.put("bgRetUrl", this.bgRetUrl);
        paramMap.put("retUrl", this.retUrl);
        paramMap.put("returnUrl", this.returnUrl);
        paramMap.put("phone", this.phone);
        paramMap.put("userIdIdentity", this.userIdIdentity);
        paramMap.put("usrMblNo", this.usrMblNo);
        paramMap.put("usrName", this.usrName);
        paramMap.put("usrAddr", this.usrAddr);
        return paramMap;
    }

    // 请求参数校验
    public final String validateParams() {
        // Returns the message of the first rule that fails, or null when all pass. The checks run
        // in this order: title, name and detail must be present, then title size, price and order
        // number, and finally the three user fields for the JIUFBANKPay channel only.
        if (this.ordertitle == null) {
            return "订单标题不能为空";
        }
        if (this.goodsname == null) {
            return "商品名称不能为空";
        }
        if (this.goodsdetail == null) {
            return "商品详情不能为空";
        }
        if (!isWithinGbkLimit(this.ordertitle)) {
            return "不合法的参数-订单标题长度不合法, 32个字节内, 汉字以2个字节计";
        }
        if (this.totalPrice == null) {
            return "totalPrice" + this.totalPrice + "金额格式不正确";
        }
        try {
            Double.parseDouble(this.totalPrice);
        } catch (NumberFormatException e) {
            return "totalPrice" + this.totalPrice + "金额格式不正确";
        }
        // The price must parse as a double above zero: "0" and "-1" fail here, "abc" fails in the
        // parse above, and "0.01" passes.
        if (Double.parseDouble(this.totalPrice) <= 0) {
            return "totalPrice" + this.totalPrice + "金额格式不正确";
        }
        // The order number must be 1 to 40 chars long; null also fails.
        if (!(this.orderidinf != null && (this.orderidinf.length() > 0 && this.orderidinf.length() <= 40))) {
            return "parameters: 订单号必须是长度1~40位";
        }
        if (this.usrMblNo == null && ZiToPayFields.JIUFBANKPay.equals(this.payChannel)) {
            return "使用玖富白条支付用户手机号必填";
        }
        if (this.usrName == null && ZiToPayFields.JIUFBANKPay.equals(this.payChannel)) {
            return "使用玖富白条支付用户姓名必填";
        }
        if (this.usrAddr == null && ZiToPayFields.JIUFBANKPay.equals(this.payChannel)) {
            return "使用玖富白条支付用户地址必填";
        }

        return null;
    }

    /**
     * Counts GBK bytes, where a Chinese character takes two, so 16 Chinese characters (32 bytes)
     * pass and 17 fail. Empty text, or a runtime without GBK, yields false.
     */
    private static boolean isWithinGbkLimit(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        boolean result = false;

        try {
            if (str.getBytes("GBK").length <= 32) {
                result = true;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }
}
