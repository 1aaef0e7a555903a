/*
 * Shows a payment QR code for an order and polls the server until the order is paid, fails or
 * times out. onCreate builds the whole layout in code, draws a back-arrow bitmap, and reads the QR
 * URL, amount and order id from the launching Intent. It then encodes the QR on the shared thread
 * pool and posts it to the QR frame on the UI thread. A separate thread queries the order status
 * every 3 seconds. Success, failure, timeout or the back arrow each send a broadcast limited to
 * this app's package, carrying a distinct extra, and then finish the activity.
 */
package com.SDK.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.SDK.SdkConfig;
import com.SDK.utils.CommonUtils;
import com.SDK.utils.ZiToHttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QRCodePayActivity extends Activity {

	private View mView;
	private int mWidthSize;
	private int foregroundColor = Color.parseColor("#FF000000"); // 二维码颜色
	private Bitmap mQrBitmap ;//二维码
	private Bitmap mBitmapReturn;
	private String mQRurl;
	private String mOrderId;
	private TextView mReturnTextView;
	private String mAmount;
	private int mCornerColor = Color.parseColor("#FFFF8500");
	private TextView mMoneyTextView;
	private FrameLayout mQRLayout;
	private Thread mQrThread;
	/**
	 * Read by the polling loop and written by that thread and by onDestroy; volatile makes a
	 * change from one thread visible to the other.
	 */
	private volatile boolean isPay = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取view
		mView = initView();
		// Order matters: initView creates mReturnTextView, mMoneyTextView and mQRLayout, which the
		// later steps use.
		setContentView(mView);
        initReturnbutton();
         // mBitmapReturn only exists after initReturnbutton, and setCompoundDrawables draws
         // nothing unless bounds are set.
         BitmapDrawable left = new BitmapDrawable(null, mBitmapReturn);
         left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
		mReturnTextView.setCompoundDrawables(left,null,null,null);
		initData();
		// The back arrow reports a user cancel with the USERCANCEL extra, unlike the USERSUCESS
		// and USERFAIL extras sent by the polling thread.
		mReturnTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setAction("cn.zitopay");
				it.setPackage(getPackageName());
				it.putExtra("USERCANCEL", "cancel");
				sendBroadcast(it);
				finish();
			}
		});
		// QR encoding runs off the UI thread; mQRurl is already filled by initData, and only the
		// setBackground call is posted back to the UI thread.
		SdkConfig.threadPool.execute(new Runnable() {
			private BitmapDrawable mBitDrawable;
			@Override
			public void run() {
				createQRCode(mQRurl);
				mBitDrawable = new BitmapDrawable(null, mQrBitmap);
				runOnUiThread(new Runnable() {
 
					@Override
					public void run() {
						mQRLayout.setBackground(mBitDrawable);
					}
				});
			}
		});
		// A background thread polls the order status until isPay turns false, which happens on
		// success, failure, timeout or destroy.
		mQrThread = new Thread(new Runnable() {
			int count = 0;
			@Override
			public void run() {
				while(isPay){
					// count rises once per pass, after a 3000 ms sleep, so 600 passes give about
					// 30 minutes of waiting plus request time before the order is reported as
					// failed.
					if (count == 600) {
						isPay = false;
						Intent intent = new Intent();
						intent.setAction("cn.zitopay");
						intent.setPackage(QRCodePayActivity.this.getPackageName());
						intent.putExtra("USERFAIL", "fail");
						QRCodePayActivity.this.sendBroadcast(intent);
						QRCodePayActivity.this.finish();
						break;
					}
					// 1.发送请求，读取结果；去商品结果
					Map<String, Object> requestHttpMap = new HashMap<String, Object>();
					requestHttpMap.put("orderId", mOrderId);
					requestHttpMap.put("posttime", CommonUtils.currentTimestamp());// 时间戳
					requestHttpMap.put("sign",
							CommonUtils.signRequest("", ""));
					requestHttpMap.put("id",
							SdkConfig.getInstance().merchantId); // 商户号
					requestHttpMap.put("appid",
							SdkConfig.getInstance().appId);
					CommonUtils httpReturnResult = ZiToHttpUtils.httpPostMap(
							ZiToHttpUtils.getZitoSearchOrderUrl(),
							requestHttpMap);
					String searchResult = httpReturnResult.responseBody;
					Log.v("条码支付返回结果:", httpReturnResult.responseBody);
					// A non-200 response neither succeeds nor fails; the pass is counted and the
					// query repeats after the sleep.
					if (httpReturnResult.statusCode.intValue() == 200) {
						Map<String, Object> responseOrderMap = CommonUtils
								.parseJsonMap(searchResult);
						List<Map<String, Object>> mapList = (List<Map<String, Object>>) responseOrderMap
								.get("orderList");
						if (mapList != null) { // 为空，反馈用户失败
							String listString = mapList.toString();
							// The state is read from the list's toString text, for example
							// "[{state=1, ...}]". It skips the 5 letters of "state" plus the '='
							// and takes one character. Only the first occurrence is checked.
							int stateIndex = listString.indexOf("state");
							if (stateIndex != -1) {
								String state = listString.substring(
										stateIndex + 6, stateIndex + 7);
								// Any state other than "1" keeps polling, and so does a text
								// without "state".
								if (mapList.size() != 0 && state.equals("1")) {// 不为空与状态为1 是付钱
									isPay = false;
									Intent intent = new Intent();
									intent.setAction("cn.zitopay");
									intent.setPackage(QRCodePayActivity.this.getPackageName());
									intent.putExtra("USERSUCESS", "sucess");
									QRCodePayActivity.this.sendBroadcast(intent);
									QRCodePayActivity.this.finish();
								}
							}
						} else {
							// A 200 response with no orderList ends the wait as a failure at once.
							isPay = false;// 为空反馈用户失败
							Intent intent = new Intent();
							intent.setAction("cn.zitopay");
							intent.setPackage(QRCodePayActivity.this.getPackageName());
							intent.putExtra("USERFAIL", "fail");
							QRCodePayActivity.this.sendBroadcast(intent);
							QRCodePayActivity.this.finish();
						}
					}
					count++;
					SystemClock.sleep(3000);
				}
			}
		});
		mQrThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// SystemClock.sleep ignores interrupts, so clearing isPay is what actually ends the loop
		// once the current sleep or request returns.
		mQrThread.interrupt();
		isPay = false;
	}

	private void initData() {
		Intent intent = getIntent();
		mQRurl = intent.getStringExtra("QR_URL");
		mAmount = intent.getStringExtra("AMOUNT");
		mOrderId = intent.getStringExtra("ORDERID");
		mMoneyTextView.setText(mAmount);
	}
	
	/**
	 * Draws a white "<" chevron on a transparent 20x35 dp bitmap. The first line runs from the
	 * top-right corner to a point 3 dp from the left edge at mid-height. The second runs from that
	 * point back to the bottom-right corner.
	 */
	public void initReturnbutton() {  
		//创建位图
		int widthSize = CommonUtils.dpToPxTyped(this, 20);
		int heightSize = CommonUtils.dpToPxTyped(this, 35);
		mBitmapReturn = Bitmap.createBitmap(widthSize, heightSize, Bitmap.Config.ARGB_8888);
		//创建自画板
		Canvas canvas = new Canvas(mBitmapReturn);
		//创建画笔
		Paint mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true); //抗锯齿
		mPaint.setStrokeWidth(CommonUtils.dpToPxTyped(this, 4));  //粗细
		//自画板画布图
		canvas.drawLine(widthSize, 0,  CommonUtils.dpToPxTyped(this, 3), 0.5F * heightSize, mPaint); 
		canvas.drawLine( CommonUtils.dpToPxTyped(this, 3), 0.5F * heightSize, widthSize, heightSize, mPaint); 
		canvas.save();
	}

	private void createQRCode(String url) {
		// The 300 dp size matches mWidthSize, so the QR image fills the square frame it becomes
		// the background of.
		mQrBitmap = QRCodeEncoder.syncEncodeQRCode(url,
				CommonUtils.dpToPxTyped(this,  300), foregroundColor);
	}

	/**
	 * @return 返回整个界面需要的View
	 */
	private View initView() {
		// 总LinearLayout
		LinearLayout linear = new LinearLayout(this);
		// The root is a vertical stack: a 50 dp black header with the back arrow and title, then
		// the content area.
		LinearLayout.LayoutParams layoutLinear = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		linear.setLayoutParams(layoutLinear);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setBackgroundColor(Color.parseColor("#FFF5F5F5"));
		// 第一个relat容器，头部
		LinearLayout.LayoutParams layoutRelat = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				CommonUtils.dpToPxTyped(this, 50));
		RelativeLayout relat = new RelativeLayout(this);
		relat.setLayoutParams(layoutRelat);
		relat.setBackgroundColor(Color.BLACK);
		// 关闭，返回button，标题tv
		RelativeLayout.LayoutParams layoutTextView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutTextView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutTextView.setMargins(CommonUtils.dpToPxTyped(this, 20), 0, 0, 0);
		mReturnTextView = new TextView(this);
		mReturnTextView.setText("  ");
		mReturnTextView.setTextColor(Color.WHITE);
		mReturnTextView.setTextSize(18);
		mReturnTextView.setGravity(Gravity.CENTER);
		relat.addView(mReturnTextView, layoutTextView);
		RelativeLayout.LayoutParams layoutTextViewSubject = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutTextViewSubject.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView textViewSubject = new TextView(this);
		textViewSubject.setText("二维码");
		textViewSubject.setTextColor(Color.WHITE);
		textViewSubject.setTextSize(20);
		textViewSubject.setGravity(Gravity.CENTER);
		relat.addView(textViewSubject, layoutTextViewSubject);
		// 第二个relat容器，内容区域
		RelativeLayout.LayoutParams layoutRelatChildTwo = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout relatChildTwo = new RelativeLayout(this);
		relatChildTwo.setLayoutParams(layoutRelatChildTwo);
		// 二维码的layout
		mWidthSize = CommonUtils.dpToPxTyped(this, 300);
		RelativeLayout.LayoutParams layoutQRLayout = new RelativeLayout.LayoutParams(
				mWidthSize, mWidthSize);
		layoutQRLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutQRLayout.setMargins(0,
				CommonUtils.dpToPxTyped(this, 80), 0, 0);
		mQRLayout = new FrameLayout(this);
		// The ids let RelativeLayout BELOW rules chain the views: the hint text sits below the QR
		// frame, and the amount row sits below the hint.
		int qrLayoutId = CommonUtils.generateViewIdCompat(1);
		mQRLayout.setId(qrLayoutId);
		RelativeLayout.LayoutParams layoutTextViewPayMoney = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutTextViewPayMoney.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutTextViewPayMoney.addRule(RelativeLayout.BELOW, qrLayoutId);
		layoutTextViewPayMoney.setMargins(0,
				CommonUtils.dpToPxTyped(this, 30), 0, 0);
		TextView textViewPayMoney = new TextView(this);
		textViewPayMoney.setText("请消费者扫码支付");
		textViewPayMoney.setTextColor(Color.BLACK);
		int payHintId = CommonUtils.generateViewIdCompat(3);
		textViewPayMoney.setId(payHintId);
		RelativeLayout.LayoutParams layoutLinearMoney = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutLinearMoney.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutLinearMoney.addRule(RelativeLayout.BELOW, payHintId);
		LinearLayout linearLayoutTwo = new LinearLayout(this);
		linearLayoutTwo.setLayoutParams(layoutLinearMoney);
		linearLayoutTwo.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutTextViewYuan = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView yuanText = new TextView(this);
		yuanText.setText("¥");
		yuanText.setTextColor(mCornerColor);
		yuanText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		yuanText.setTextSize(CommonUtils.spToPx(this, 8));
		LinearLayout.LayoutParams layoutTextViewPayNumber = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutTextViewYuan.setMargins(0, CommonUtils.dpToPxTyped(this, 1),
				0, 0);
		mMoneyTextView = new TextView(this);
		// This text is only a placeholder; initData replaces it with the AMOUNT extra.
		mMoneyTextView.setText("8.00");
		mMoneyTextView.setTextColor(mCornerColor);
		mMoneyTextView
				.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		mMoneyTextView.setTextSize(CommonUtils.spToPx(this, 16));
		// 添加view
		linearLayoutTwo.addView(yuanText, layoutTextViewYuan);
		linearLayoutTwo.addView(mMoneyTextView, layoutTextViewPayNumber);
		// 添加view
		relatChildTwo.addView(mQRLayout, layoutQRLayout);
		relatChildTwo.addView(textViewPayMoney, layoutTextViewPayMoney);
		relatChildTwo.addView(linearLayoutTwo);
		linear.addView(relat);
		linear.addView(relatChildTwo);
		return linear;
	}
}
