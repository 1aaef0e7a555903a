package com.SDK;

import java.util.Map;

/**
 * 上送参数
 */
public class ZitoPayUpLoadParmas {
    public int operation;
    public ZitoPay.ScannerSucess scannerCallback;
    public String currey;
    // 订单标题
    public String ordertitle;
    // 商品名字
    public String goodsname;
    // 商品详情
    public String goodsdetail;
    // 总价
    public String totalPrice;
    // 订单号
    public String orderidinf;
    // 定制参数
    public String analysis;
    // 请求的自定义参数
    public Map<String, String> optional;
    // 后台通知url
    public String bgRetUrl;
    // 页面返回时跳转的url
    public String returnUrl;
    public String retUrl;
    // 用户id
    public String userIdIdentity;
    // 用户手机号, 玖富白条支付必填
    public String usrMblNo;
    // 用户姓名, 玖富白条支付必填
    public String usrName;
    // 用户地址, 玖富白条支付必填
    public String usrAddr;
}
