/*
 * Entry point of a payment SDK: sendZITOReq turns merchant input into a signed PayRequest and, by
 * channel id (gid) and operation, either opens the scanner, opens a web payment activity directly,
 * or posts the request on SdkConfig.threadPool and hands the server reply to a channel launcher
 * (PayTask, IWXAPI, BaiduPay, BaofooWeixinPayTask or a WebView activity). Results are reported as
 * ZitoPayResult through the static payCallback. Static state (current Activity, callback, WeChat
 * API) is shared by all callers, so getInstance must receive an Activity, and initWechatPay must
 * run before a WeChat channel is used. QR and scanner flows report back through a broadcast
 * receiver on action cn.zitopay, and some barcode payments are confirmed by polling on a separate
 * thread.
 */
package com.SDK;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.SDK.activity.ChanJetWebViewActivity;
import com.SDK.activity.FFwebViewActivity;
import com.SDK.activity.JiuFuWebViewActivity;
import com.SDK.activity.PrintHtmlCodeWebViewActivity;
import com.SDK.activity.QRCodePayActivity;
import com.SDK.activity.ScannerActivity;
import com.SDK.activity.YoYiWebViewActivity;
import com.SDK.inter.ZitoCallBack;
import com.SDK.utils.CommonUtils;
import com.SDK.utils.PayStringUtils;
import com.SDK.utils.ZiToHttpUtils;
import com.SDK.utils.ZiToPayFields;
import com.alipay.sdk.app.PayTask;
import com.baidu.android.pay.PayCallBack;
import com.baidu.paysdk.api.BaiduPay;
import com.baofoo.weixin.sdk.BaofooWeixinPayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZitoPay {

    private static final String TAG = "ZitoPay";
    
    /**
     * Created by initWechatPay and cleared by detachWechat; reqWXPaymentAPP reports a -13 failure
     * while it is null.
     */
    static IWXAPI wxAPI = null;
    static BaiduPay baiduPay;
    /**
     * Static and overwritten by each sendZITOReq, so only the most recent request's callback
     * receives results, including those from the receiver and the polling thread.
     */
    public static ZitoCallBack payCallback;
    /**
     * Set from the caller's parameters in createPayRequest; the receiver calls it when the scanner
     * returns a code.
     */
    public static ScannerSucess scannersimpl;
    private static ZitoPay instance;
    /**
     * Cast from the Context passed to getInstance; used to register the receiver and to start
     * every payment activity.
     */
    private static Activity mContextActivity;
    /**
     * Kept for operation 2 so the receiver can rebuild the parameter map and add the scanned
     * auth_code.
     */
    public PayRequest tmpParmas;
    /**
     * Channel id of the current request; the network thread and reqWebViewPaymentAPP switch on it
     * after sendZITOReq has returned.
     */
    public String nowGid;
    /**
     * Receives the scanned code together with the request parameters, which already hold it under
     * auth_code.
     */
    public interface ScannerSucess{
    	void scannerSucessReturn(String authCode, Map<String, Object> parmas);
    }
    /**
     * Loop flag for waitForOrder; volatile so that clearThread, called from another thread, can
     * stop the polling.
     */
    private volatile boolean isPay = true;
    private Thread mScannerThread;
    
    /**
     * Handles one broadcast per registration: the scanner's code, or a cancel, success or fail
     * extra, then unregisters itself, so activeScanner and createQRCode register it again for each
     * flow.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
    	public void onReceive(Context context, Intent intent) {
    		String qrResult = intent.getStringExtra("QRRES");
    		String userCancel = intent.getStringExtra("USERCANCEL");
    		String userFail = intent.getStringExtra("USERFAIL");
    		String userSuccess = intent.getStringExtra("USERSUCESS");
    		
			// The checks are ordered: a scanned code wins over any status extra, and a broadcast
			// matching none of them still unregisters the receiver.
			if (qrResult != null) {
				Map<String, Object> parmas = tmpParmas.toParamMap();
	    		parmas.put("auth_code", qrResult);
				scannersimpl.scannerSucessReturn(qrResult, parmas);
			}else if (userCancel != null && userCancel.equals("cancel")) {
				payCallback.done(new ZitoPayResult("CANCEL", -1, "CANCEL", "二维码支付取消"));
			}else if (userSuccess != null && userSuccess.equals("sucess")) {
				payCallback.done(new ZitoPayResult("SUCCESS", 0, "SUCCESS", "二维码支付成功"));
			}else if (userFail != null && userFail.equals("fail")) {
				payCallback.done(new ZitoPayResult("FAIL", -13, "FAIL", "二维码支付失败"));
			}
    		mContextActivity.unregisterReceiver(mReceiver);
    	}
    };
    
    private ZitoPay() {
    }
    
    /**
     * Lazily creates the singleton without locking; the static callbacks are reset only on first
     * creation. Every call with a non-null context replaces the shared Activity, and a context
     * that is not an Activity makes the cast throw ClassCastException.
     */
    public static ZitoPay getInstance(Context context) {
    	if (instance == null) {
    		
			instance = new ZitoPay();
			payCallback = null;
			scannersimpl = null;
    	}
    	
    	//Context is an Activity
			if (context != null) {
				mContextActivity = (Activity)context;
			}
    	return instance;
    }
    
    /*
     * 统一下单接口
     */
    public void sendZITOReq(String gid, ZitoPayUpLoadParmas parmas, ZitoCallBack payCallback) {
    	// Unified order entry. Without a callback it only logs, since there would be nowhere to
    	// report. Validation errors end with code -10; operation 2 opens the scanner and waits for
    	// the broadcast; FFQuickPay and ChanJetPay open their WebView with no server round trip;
    	// all other cases go to dataFromZitoPay.
    	if (payCallback == null) {
    		Log.w(TAG, "请初始化callback");
    		return;
    	}
		
		// Stored before validation so that the -10 failure and later asynchronous results reach
		// this caller.
		ZitoPay.payCallback = payCallback;
		this.nowGid = gid;
    	
    	PayRequest payRequest = createPayRequest(gid, parmas);
    	
    	String errMsg = payRequest.validateParams();
    	
    	if (errMsg != null) {
    		payCallback.done(new ZitoPayResult("FAIL", -10, "FAIL_INVALID_PARAMS", errMsg));
    		return;
    	}
    	int operation  =  payRequest.operation;
    	Map<String, Object >parmasMap = payRequest.toParamMap();
    	
    	//判断是否需要扫码，如果是调扫码方法
    	if (operation == 2) {
    		tmpParmas = payRequest;
    		activeScanner(payRequest);
    		return;
    	}
    	
    	//特殊处理网页支付
    	switch (gid) {
		case ZiToPayFields.FFQuickPay:
		case ZiToPayFields.ChanJetPay:
			reqWebViewPaymentAPP(parmasMap,
					gid.equals(ZiToPayFields.FFQuickPay) 
					? FFwebViewActivity.class : ChanJetWebViewActivity.class);
				
			return;
		default:
			break;
		}
    	
		// The expected reply signature is the MD5 hex of the literal payreturn followed by
		// merchant id, app id, order id, total price and secret key, joined with no separators.
		String strToBeSigned = "payreturn"+SdkConfig.getInstance().merchantId+SdkConfig.getInstance().appId+parmas.orderidinf+parmas.totalPrice+SdkConfig.getInstance().secretKey;
		String checkSign = CommonUtils.md5Hex(strToBeSigned);
		 //网络请求数据
        dataFromZitoPay(checkSign, parmasMap,operation);
    }
    
    //初始化请求参数，从用户输入转化为请求格式
    @NonNull
    private PayRequest createPayRequest(String gid,ZitoPayUpLoadParmas userParmas) {
    	// Copies the caller's fields into a new PayRequest, adding a fresh timestamp and a
    	// signature over total price and order id. As a side effect it replaces the static scanner
    	// callback.
    	String signNew = CommonUtils.signRequest(userParmas.totalPrice, userParmas.orderidinf);
    	String postTimeNew = CommonUtils.currentTimestamp();
    	
    	PayRequest payRequest = new PayRequest();
    	payRequest.postTime = postTimeNew;
        payRequest.sign = signNew;
        payRequest.optional = userParmas.optional;
        payRequest.analysis = userParmas.analysis;
        payRequest.orderidinf = userParmas.orderidinf;
        payRequest.payChannel = gid;
        payRequest.totalPrice = userParmas.totalPrice;
        payRequest.currey = userParmas.currey;
        payRequest.ordertitle = userParmas.ordertitle;
        payRequest.goodsname = userParmas.goodsname;
        payRequest.goodsdetail = userParmas.goodsdetail;
        payRequest.bgRetUrl = userParmas.bgRetUrl;
        payRequest.retUrl = userParmas.retUrl;
        payRequest.returnUrl = userParmas.returnUrl;
        payRequest.userIdIdentity = userParmas.userIdIdentity;
        payRequest.usrMblNo = userParmas.usrMblNo;
        payRequest.usrName = userParmas.usrName;
        payRequest.usrAddr = userParmas.usrAddr;
        
        payRequest.operation = userParmas.operation;
        scannersimpl = userParmas.scannerCallback;
    	return payRequest;
    }
    
    /**
     * Runs on SdkConfig.threadPool, so results arrive on a pool thread, not the UI thread.
     * Operations 1 and 2 go to the QR pay URL and are judged by the boolean success field; the
     * others use the general URL, are judged by return_code and dispatched by nowGid. Non-200
     * statuses end with FAIL_NETWORK_ISSUE (-11).
     */
    public void dataFromZitoPay(final String checkSign, final Map<String,Object> parmasMap,final int operation){
    	Runnable payRun = new Runnable(){

			@Override
			public void run() {
				String url = ZiToHttpUtils.getZiToUrl();

				if (operation == 1 || operation == 2) {
					url = ZiToHttpUtils.getZitoQRPayUrl();
				}
				
				CommonUtils response = ZiToHttpUtils.httpPostMap(url,parmasMap);
    			Log.v("http", "DataFromServer:" + response.responseBody + "ReturnCode" + response.statusCode);
    			//已经请求过网络，在检查签名前确保成功访问了服务器
    			if(response.statusCode == 200){
    				//解析网络返回结果
                	Map<String,Object>  result = CommonUtils.parseJsonMap(response.responseBody);
                	
                // The URL chosen above marks operation 1 or 2, so this branch handles the QR and
                // barcode replies.
                if (url.equals(ZiToHttpUtils.getZitoQRPayUrl())) {
                	if (!(boolean)result.get("success")) {
                		// A failed reply carrying code 2x1005 is not reported as an error: its
                		// orderid is handed to waitForOrder, which reports the final result
                		// itself.
                		if ("2x1005".equals(result.get("code"))) {
							isPay = true;
							waitForOrder((String)result.get("orderid"));
							return;
						}
                		payCallback.done(new ZitoPayResult("FAIL", -11, "FAIL_EXCEPTION", "Severs Return Error:"+response.statusCode+" # "+response.responseBody));
					}else {
						// Operation 1 shows a QR code for the payer; operation 2 already sent the
						// scanned code, so a success reply completes the payment.
						if (operation == 1) {
							//创建二维码显示一个授权码
							createQRCode(result,(String) parmasMap.get("totalPrice"));
						}
						if (operation == 2) {
							//操作成功
							payCallback.done(new ZitoPayResult("SUCCESS", 0, "SUCCESS", "二维码条码支付成功"));
						}
						return;
					}
				}else {
					Log.v("http", "ReturnResult:" + result.get("return_code"));
					String retCode = (String) result.get("return_code");
					Map<String, Object> resultData = (Map<String, Object>) result.get("result_data");
	    			
	                 //如果请求正常返回数据,使用网络返回sign来比对判断是否一致
	                 if("success".equals(retCode)){
	                     	//签名校验验证
	                     	PayStringUtils.checkSignature((String)resultData.get("zitoSign"), checkSign);
		                     
	                 		//按支付通道分别处理
	                 		switch (nowGid) {
                         // Each channel reads its own keys from result_data; BDPay is the one case
                         // that receives the whole reply map.
                         case ZiToPayFields.AliPay:
                        	 
	                 		reqAliPaymentAPP(resultData);
	                 		break;
	                 		
                         case ZiToPayFields.WXPay:
                        	 
                        	reqWXPaymentAPP(resultData);
                         	break;
                        	
                         case ZiToPayFields.YoYiPay:

	                		reqWebViewPaymentAPP(resultData,YoYiWebViewActivity.class);
	                		break;
	                		
	                     case ZiToPayFields.WorthWXPay:

                		      // This channel nests JSON: result is a JSON string whose prepayid
                		      // field is itself a JSON string holding the PayReq fields read by
                		      // reqWXPaymentAPP.
                		      Map<String, Object> worthresMap = CommonUtils.parseJsonMap((String)resultData.get("result"));
                		      System.out.println("华势微信参数worthresMap"+worthresMap.toString());
				              Map<String, Object> wxParmasMap = 
				            		  CommonUtils.parseJsonMap((String)worthresMap.get("prepayid"));
               		     	  reqWXPaymentAPP(wxParmasMap);
	                         break;
	                         
                         case ZiToPayFields.JingDongPay:
                        	 
                        	// JingDongPay and FuYouQuickPay both receive a ready HTML form in
                        	// formHtml, rendered by PrintHtmlCodeWebViewActivity.
                        	reqWebViewFromlocalHtml(resultData);
	                 		break;
	                 		
                         case ZiToPayFields.FuYouQuickPay:
                        	                        	
	                 		reqWebViewFromlocalHtml(resultData);
	                 		break;
	                 		
                         case ZiToPayFields.BDPay:
                        	
	                 		reqBaiduPayAPP(result);
	                 		break;
	                 		
                         case ZiToPayFields.BFWXPay:
                        	 
	                 		reqBaoFUWxPayAPP(resultData);
	                 		break;
	                 		
                		 case ZiToPayFields.JIUFBANKPay:
                			 
                			 reqWebViewPaymentAPP(resultData,JiuFuWebViewActivity.class);
                			 break;
                			 
                         case ZiToPayFields.XINGYEBANKWXPay:

	                		reqWXPaymentAPP(resultData);
	                		break;
	                		
							default:
								break;
						}
	                }else {
		                // A non-success return_code is reported with the raw status and body for
		                // diagnosis.
		                payCallback.done(new ZitoPayResult("FAIL", -11, "FAIL_EXCEPTION", "Severs Return Error:"+response.statusCode+" # "+response.responseBody));	
					}
	                return;
    			}
                return;
    			}else {
	                payCallback.done(new ZitoPayResult("FAIL", -11, "FAIL_NETWORK_ISSUE", "Network Error:"+response.statusCode+" # "+response.responseBody));
				}
			}
		};
		
		SdkConfig.threadPool.execute(payRun);
    }
    
    /*
     * 条码支付增加扫码轮询的功能
     */
    private void waitForOrder(final String orderId) {
    	// Polls the order-search URL up to 100 times with 3000 ms pauses, about 300 seconds plus
    	// request time, while isPay stays true. State 1 ends with SUCCESS, a missing orderList
    	// ends with failure, the 100th try ends with a timeout failure, and empty lists or non-200
    	// replies simply try again.
    	mScannerThread = new Thread (
    			new Runnable() {
    				int count = 0;
					@Override
					public void run() {
						// Locking on the class lets only one polling loop run at a time; a second
						// poller waits until the first loop ends.
						synchronized(ZitoPay.class) {
							while (isPay) {
								if (count == 100) {
									isPay = false;
									payCallback.done(new ZitoPayResult("FAIL", -11, "FAIL_EXCEPTION", "回调等待超时"));
									break;
								}
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("orderId", orderId);
								params.put("posttime", CommonUtils.currentTimestamp());
								params.put("sign",CommonUtils.signRequest("", ""));
								params.put("id", SdkConfig.getInstance().merchantId);
								params.put("appid", SdkConfig.getInstance().appId);
						    	String url = ZiToHttpUtils.getZitoSearchOrderUrl();
						    	CommonUtils response = ZiToHttpUtils.httpPostMap(url,params);
						    	String waitOrderData = response.responseBody;
						    	Log.v("http", "waitOrderData----:" + waitOrderData);
                                if (response.statusCode == 200) {
									Map<String, Object> dataMap = CommonUtils.parseJsonMap(waitOrderData);
									List<Map<String, Object>> orderList = (List<Map<String, Object>>) dataMap.get("orderList");
									if (orderList != null) {
										String orderString = orderList.toString();
										// Reads the state from the list's toString form, where
										// entries print as key=value; adding 6 skips the
										// characters of state=. For [{orderId=A1, state=1}] the
										// character taken is 1.
										int stateIndex = orderString.indexOf("state") + 6;
										String state= orderList.size() == 0 ? "" : orderString.substring(stateIndex, stateIndex+1);
										if (orderList.size() != 0 && state.equals("1")) {
											isPay = false;
											payCallback.done(new ZitoPayResult("SUCCESS", 0, "SUCCESS", "支付成功"));
										}
									}else {
										isPay = false;
										payCallback.done(new ZitoPayResult("FAIL", -11, "FAIL_EXCEPTION", "订单号无查询结果"));
									}
								}
                                
                                // Counted and paused after every attempt, non-200 replies
                                // included, so network errors also use up the 100 tries.
                                count++;
								SystemClock.sleep(3000);
							}
						}
					}
    			}
    	);
    	mScannerThread.start();
    }
    
    /**
     * Registers the receiver before starting ScannerActivity so the scanned-code broadcast can be
     * received; the total price travels in the currey extra.
     */
    public void activeScanner(PayRequest payRequest) {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("cn.zitopay");
    	mContextActivity.registerReceiver(mReceiver, filter);
    	
    	//跳到扫码界面
    	Intent intent = new Intent(mContextActivity,ScannerActivity.class);
    	intent.putExtra("currey",payRequest.totalPrice);
		mContextActivity.startActivity(intent);
    }
    
    /**
     * Shows the server's codeurl as a QR code; the receiver registered here then reports the
     * cancel, success or fail broadcast.
     */
    private void createQRCode(Map<String, Object> result, String totalPrice) {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("cn.zitopay");
    	mContextActivity.registerReceiver(mReceiver, filter);
    	
    	String qrUrl =(String) result.get("codeurl");
    	String orderId =(String) result.get("orderId");
    	
		//启动绘制二维码界面
		Intent intent = new Intent(mContextActivity, QRCodePayActivity.class);
		intent.putExtra("ORDERID",orderId);
		intent.putExtra("QR_URL",qrUrl);
		intent.putExtra("AMOUNT",totalPrice);
		mContextActivity.startActivity(intent);
    }
    
    /**
     * Reports START_WEB_SCUESS as soon as the page is launched; the outcome inside the page is not
     * passed to payCallback here.
     */
    private void reqWebViewFromlocalHtml(Map<String,Object>resultData){
    	String formHtml = (String)resultData.get("formHtml");
    	//启动网页
		Intent intent = new Intent(mContextActivity,PrintHtmlCodeWebViewActivity.class);
		intent.putExtra("REQUESTPOSTZITOPAY",formHtml);
		mContextActivity.startActivity(intent);
		payCallback.done(new ZitoPayResult("START_WEB_SCUESS", 0, "SUCCESS", "打开支付页面成功"));
    }
        
    /**
     * Called on the pool thread from dataFromZitoPay, where the blocking pay call does not stall
     * the UI.
     */
    private void reqAliPaymentAPP(Map<String,Object>resultData){
    	String orderParam =(String)resultData.get("orderString");
       
		PayTask alipay = new PayTask(mContextActivity);
		String dataString = alipay.pay(orderParam,false);
		
		//处理支付结果确定当前状态, 特殊处理返回结果，定向填写信息，而不是原样返回。
        String resultStatusRegex = "resultStatus=\\{(\\d+?)\\}";    

        Pattern pattern = Pattern.compile(resultStatusRegex);  
        Matcher matcher = pattern.matcher(dataString);  
        String resultStatus = "";
        if (matcher.find()) {  
        	resultStatus = matcher.group(1);  
        }
        String result_state;
        int result_code;
        String result_code_detail;
    	String result_desc;
        
    	// 9000 maps to SUCCESS, 6001 to CANCEL, 8000 to UNKNOWN (-12); any other status is FAIL
    	// (-12), described as an order failure for 4000 and as a connection error otherwise.
    	if (resultStatus.equals("9000")) {
    		result_state = "SUCCESS";
    		result_code = 0;
    		result_code_detail = "SUCCESS";
    		result_desc = "SUCCESS";
    	}else if (resultStatus.equals("6001")) {
    		result_state = "CANCEL";
    		result_code = -1;
    		result_code_detail = "CANCEL";
    		result_desc = "CANCEL";
    	}else if (resultStatus.equals("8000")) {
    		result_state = "UNKNOWN";
    		result_code = -12;
    		result_code_detail = "RESULT_PAYING_UNCONFIRMED";
    		result_desc = "订单正在处理中，无法获取成功确认信息";
    	}
    	else {
    		result_state = "FAIL";
    		result_code = -12;
    		result_code_detail = "FAIL_ERR_FROM_CHANNEL";
    		if (resultStatus.equals("4000")) {
    			result_desc = "订单支付失败";
    		}
    		else {
    			result_desc = "网络连接出错";
    		}
    	}
    	// Like BaiduPayCallback's results, this one also carries SdkConfig's callbackUrl.
    	payCallback.done(new ZitoPayResult(result_state, result_code, result_code_detail, result_desc, SdkConfig.getInstance().callbackUrl));
    }
    
    /**
     * Takes the whole reply map and reads orderInfo from its top level; the outcome arrives later
     * through BaiduPayCallback.
     */
    private void reqBaiduPayAPP(Map<String,Object>resultData) {
    	String orderInfo = (String) resultData.get("orderInfo");

        Map<String, String> payAdditionParams = new HashMap<String, String>();
        baiduPay = BaiduPay.getInstance();
        baiduPay.doPay(mContextActivity, orderInfo, new BaiduPayCallback(), payAdditionParams);
    }
    
    /**
     * Maps BaiduPay result codes 0 to 7 onto ZitoPayResult fields, with anything else treated as
     * failure; the description appends the raw values, so code 2 with desc x gives
     * CANCEL#result=2#desc=x.
     */
    private class BaiduPayCallback implements PayCallBack{

		@Override
		public boolean isHideLoadingDialog() {
			return true;
		}

		@Override
		public void onPayResult(int result, String desc) {
				
				String result_state;
		        int result_code;
		        String result_code_detail;
		    	String result_desc;
				
				switch (result) {
				case 0:{
					result_state = "SUCCESS";
					result_code = 0;
					result_code_detail = "SUCCESS";
					result_desc = "SUCCESS";

					break;
				}
				case 1:{
					result_state = "UNKNOWN";
					result_code = -12;
					result_code_detail = "RESULT_PAYING_UNCONFIRMED";
					result_desc = "订单正在处理中，无法获取成功确认信息";
			
					break;
				}
				case 2:{
					result_state = "CANCEL";
					result_code = -1;
					result_code_detail = "CANCEL";
					result_desc = "CANCEL";
					
					break;
				}
				case 3:{
					result_state = "FAIL";
					result_code = -12;
					result_code_detail = "FAIL_ERR_FROM_CHANNEL";
					result_desc = "不支持该种支付方式";

					break;
				}
				case 4:{
					result_state = "FAIL";
					result_code = -12;
					result_code_detail = "FAIL_ERR_FROM_CHANNEL";
					result_desc = "无效的登陆状态";
					
					break;
				}
				case 5:{
					result_state = "FAIL";
					result_code = -12;
					result_code_detail = "FAIL_ERR_FROM_CHANNEL";
					result_desc = "登陆失败";

					break;
				}
				case 6:{
					result_state = "FAIL";
					result_code = -12;
					result_code_detail = "FAIL_ERR_FROM_CHANNEL";
					result_desc = "支付失败";

					break;
				}
				case 7:{
					result_state = "FAIL";
					result_code = -12;
					result_code_detail = "FAIL_ERR_FROM_CHANNEL";
					result_desc = "退出登录";

					break;
				}
				default:{
					result_state = "FAIL";
					result_code = -12;
					result_code_detail = "FAIL_ERR_FROM_CHANNEL";
					result_desc = "支付失败";
					break;
				}
				}
				
				payCallback.done(new ZitoPayResult(result_state, result_code, result_code_detail, result_desc+"#result="+result+"#desc="+desc, SdkConfig.getInstance().callbackUrl));
			}
	}
    
    /**
     * String.valueOf turns a missing key into the text null instead of throwing; nothing here
     * reports success, only the -13 failure when wxAPI is null.
     */
    private void reqWXPaymentAPP(Map<String,Object>resultData) {
    	//调用微信SDK支付
        PayReq req = new PayReq();
        req.appId = String.valueOf(resultData.get("appid"));
        req.partnerId = String.valueOf(resultData.get("partnerid"));
        req.prepayId = String.valueOf(resultData.get("prepayid"));
        req.packageValue = String.valueOf(resultData.get("package"));
        req.nonceStr = String.valueOf(resultData.get("noncestr"));
        req.timeStamp = String.valueOf(resultData.get("timestamp"));
        req.sign = String.valueOf(resultData.get("sign"));
        if (wxAPI != null) {
			wxAPI.sendReq(req);
		}else {
			payCallback.done(new ZitoPayResult("FAIL", -13, "FAIL_EXCEPTION", "Error: 微信API为空, 请确认已经在需要调起微信支付的Activity中调用了initWechatPay" ));
		}
    }
    
    /**
     * Returns null on success or an error message otherwise. The app id is also stored in
     * SdkConfig.serverUrl, which reqBaoFUWxPayAPP sends as appid.
     */
    public static String initWechatPay(Context context, String wx_appid) {
        if(context == null) {
            String errMsg = "Error: initWechatPay里，context参数不能为null.";
            Log.e(TAG, errMsg );
            return errMsg;
        }
    	if (wx_appid == null || wx_appid.length() == 0) {
            String errMsg = "Error: initWechatPay里，wx_appid必须为合法的微信AppID.";
            Log.e(TAG, errMsg );
            return errMsg;
    	}
    	
    	// The API object is kept even if registration fails below, so isWXPaySupported can still
    	// query it.
    	wxAPI = WXAPIFactory.createWXAPI(context, null);
    	SdkConfig.getInstance().serverUrl = wx_appid;
    	
    	String errMsg = null;
    	try {
        	boolean	wxPaySupported = isWXPaySupported();
        	if (wxPaySupported) {
        		wxAPI.registerApp(wx_appid);
        	}else {
        		errMsg = "Error: 安装的微信版本不支持支付.";
                Log.e(TAG, errMsg);
        	}
		} catch (Exception e) {
			errMsg = "Error: 无法注册微信 " + wx_appid + ". Exception: " + e.getMessage();
            Log.e(TAG, errMsg);
		}
    	
    	return errMsg;
    }
    
    public static boolean isWXPaySupported() {
    	boolean result = false;
    	if (wxAPI != null) {
    		// Compares the installed app's supported API level with a fixed minimum.
    		result = wxAPI.getWXAppSupportAPI() >= 0x22000001;
		}
    	
    	return result;
    }
    public static boolean isWXAppInstalledAndSupported() {
    	boolean result = false;
    	if (wxAPI != null) {
    		result = wxAPI.isWXAppInstalled() && wxAPI.isWXAppSupportAPI();
		}
    	
    	return result;
    }
    
    /**
     * Stores the app id where reqBaoFUWxPayAPP reads it, the same field initWechatPay writes.
     */
    public static void initBaoFuWXPay(String wxAppId) {
    	SdkConfig.getInstance().serverUrl = wxAppId;
    }
    
    private void reqBaoFUWxPayAPP(Map<String, Object> resultData) {
		String tokenKey = (String) resultData.get("TokenKey");
    	Map<String, String> params = new HashMap<String, String>();
		params.put("token_id", tokenKey);
		params.put("appid", SdkConfig.getInstance().serverUrl);

		new BaofooWeixinPayTask(mContextActivity, params).execute();
    }

    /*
     * 判断渠道并打开网页支付
     */
    private void reqWebViewPaymentAPP(Map<String,Object>tempMap,Class clazz){
    	// Builds key=value pairs joined by & and passes them to the given WebView activity;
    	// optional and analysis are removed first, and YoYiPay or JIUFBANKPay store their page url
    	// through ZiToHttpUtils.setTempUrl. Null values become empty: {a=1, b=null} gives a=1&b=
    	// in keySet order. The caller's map is modified.
    	String url =null;
    	// 去除不需上传的字段
    	tempMap.remove("optional");
    	tempMap.remove("analysis");
    	switch (nowGid) {
		case ZiToPayFields.YoYiPay:{
			url = (String)tempMap.get("orderString");
			break;
		}case ZiToPayFields.JIUFBANKPay:{
			 url =(String)tempMap.get("cashway");
		
		}
			break;

		default:
			break;
		}
    	if (url != null) {
    		ZiToHttpUtils.setTempUrl(url);
		}
    	
    	StringBuilder stringBuilder = new StringBuilder();
		int count  = tempMap.size();
		for(String key:tempMap.keySet()) {//所有要搜索的key
			// The countdown reaches 0 on the last key, which is appended without a trailing &.
			// Replacing an existing key's value is not a structural change, so the keySet
			// iteration continues.
			if (--count != 0) {
				if (tempMap.get(key) == null) {
					tempMap.put(key, "");
				}
				stringBuilder.append(key+"="+tempMap.get(key)+"&");
			}else {
				if (tempMap.get(key) == null) {
					tempMap.put(key, "");
				}
				stringBuilder.append(key+"="+tempMap.get(key));
			}
		}

		String requestStr = stringBuilder.toString();
		System.out.println("webview上传字段" + requestStr);
		Intent intent = new Intent(mContextActivity, clazz);
		intent.putExtra("REQUESTPOSTZITOPAY", requestStr);
		mContextActivity.startActivity(intent);

		payCallback.done(new ZitoPayResult("START_WEB_SCUESS", 0, "SUCCESS", "打开支付页面成功"));
	
    }
    
    /**
     * Drops the shared Activity and callback; getInstance with an Activity must run again before
     * another request.
     */
    public static void clear() {
    	mContextActivity = null;
    	payCallback = null;
    }
    
    /**
     * SystemClock.sleep ignores interruption, so clearing isPay is what ends the polling loop
     * after its current request or pause.
     */
    public void clearThread() {
    	if (mScannerThread != null) {
    		mScannerThread.interrupt();
    		isPay = false;
    		mScannerThread = null;
		}
    }
    
    /**
     * Later WeChat requests need initWechatPay again, since reqWXPaymentAPP fails while wxAPI is
     * null.
     */
    public static void detachWechat() {
    	if (wxAPI != null) {
    		wxAPI.detach();
			wxAPI = null;
		}
    }
    
    public static void detachBaiduPay() {
    	if (baiduPay != null) {
    		baiduPay.finish();
			baiduPay = null;
		}
    }
    
}
