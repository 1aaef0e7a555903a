/*
 * String constants: numeric codes identifying payment channels, a request key, key names for
 * QR-code result data, and status tags for how a payment ended.
 */
package com.SDK.utils;

public class ZiToPayFields {
	/**
	 * Channel codes are held as strings, so compare them with equals rather than ==.
	 */
	public static final String AliPay = "7";
	public static final String WXPay = "8";
	public static final String FFQuickPay = "9";
	public static final String FFUnionPay = "";
	public static final String JingDongPay = "35";
	public static final String ChanJetPay = "11";
	public static final String YoYiPay = "17";

	public static final String WorthWXPay = "28";
	public static final String MinShengWXScannerPay = "47";//民生微信扫描支付
	public static final String FUYOUWXScannerPay = "45";//富友微信扫描支付
	public static final String FUYOUAliScannerPay = "46";//富友支付宝扫描支付
	//其他支付：
	public static final String QRWXCodePay = "56";
	public static final String QRALICodePay = "57";
	public static final String FuYouQuickPay = "34";
	public static final String BDPay = "400";
	public static final String BFWXPay = "410";
	public static final String JIUFBANKPay = "43";
	public static final String XINGYEBANKWXPay = "60";

	public static final String REQUESTPOSTZITOPAY = "REQUESTPOSTZITOPAY";

	//自己定义的二维码返回字段:
	public static final String CHANNEL_ID = "CHANNEL_ID";
	/**
	 * Key names for QR-code result data; some values differ from their constant names, for example
	 * QRURL is "QR_URL".
	 */
	public static final String QRURL = "QR_URL";
	public static final String AMOUNT = "AMOUNT";
	public static final String ORDERID = "ORDERID";

	/**
	 * Outcome tags for user cancellation, a QR result, failure and success.
	 */
	public static final String USERCANCEL = "USERCANCEL";
	public static final String QRRES = "QRRES";
	public static final String USERFAIL = "USERFAIL"; //支付失败
	public static final String USERSUCESS = "USERSUCESS"; //支付成功

}
