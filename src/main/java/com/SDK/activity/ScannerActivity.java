/*
 * Lets the merchant scan a payer's code with the camera and returns what it reads by broadcast.
 * onCreate builds the whole screen in code and registers the SurfaceHolder callback. onResume
 * opens the camera and makes this activity its frame listener, and surfaceCreated starts the
 * preview once a surface exists. Frames go to onPreviewFrame for decoding until one succeeds; then
 * the camera is released and sendResult broadcasts the text and finishes. The return text sends a
 * cancel the same way, and onPause releases the camera.
 */
package com.SDK.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SDK.utils.CommonUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 条码支付: 商户用后置摄像头扫描消费者的付款码
 */
public class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private View mView;
	private TextView mReturnTextView;
	private TextView mMoneyTextView;
	private SurfaceView mSurfaceView;
	/**
	 * Left-arrow image drawn by initReturnbutton and placed beside the return text in onCreate.
	 */
	private Bitmap mBitmapReturn;
	private Camera mCamera;
	/**
	 * One reader reused for every frame; onPreviewFrame resets it after each attempt.
	 */
	private MultiFormatReader mReader = new MultiFormatReader();
	private int mCornerColor = Color.parseColor("#FFFF8500");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = initView();
		setContentView(mView);
		initReturnbutton();
		// The bitmap must exist before this line, so initReturnbutton has to run first.
		// setCompoundDrawables draws a drawable only within its bounds, hence setBounds to the
		// bitmap's own size.
		BitmapDrawable left = new BitmapDrawable(null, mBitmapReturn);
		left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
		mReturnTextView.setCompoundDrawables(left, null, null, null);
		mMoneyTextView.setText(getIntent().getStringExtra("currey"));
		mSurfaceView.getHolder().addCallback(this);
		mReturnTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendResult("USERCANCEL", "cancel");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 后置摄像头
		mCamera = Camera.open();
		// Turns only the on-screen preview; the frames handed to onPreviewFrame keep the sensor's
		// orientation.
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frees the camera while the activity is in the background; the null reference left behind
		// makes surfaceCreated skip the preview.
		releaseCamera();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Clearing the frame listener first keeps a late frame from reaching onPreviewFrame
			// while the camera is stopped and released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Without an open camera, for example after onPause, there is nothing to attach the
		// surface to.
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.w("ScannerActivity", "camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * 解析预览帧(NV21), 读到码后返回结果
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Covers the whole frame from (0,0) at full width and height, unmirrored; for NV21 data
		// the source reads the first width*height bytes as brightness, so a 640x480 frame uses
		// 307200 bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			// Releasing before sending clears the frame listener, so no later frame can decode
			// again and broadcast a second result.
			releaseCamera();
			sendResult("QRRES", result.getText());
		} catch (ReaderException e) {
			// 本帧没有码, 等下一帧
		} finally {
			// Runs on success and failure alike, so reader state from one frame does not carry
			// into the next decode.
			mReader.reset();
		}
	}

	private void sendResult(String key, String value) {
		Intent it = new Intent();
		// Action "cn.zitopay" plus setPackage keep the broadcast inside this app. The extra's key
		// tells the receiver which case it is: "QRRES" with the read text, or "USERCANCEL" with
		// "cancel".
		it.setAction("cn.zitopay");
		it.setPackage(getPackageName());
		it.putExtra(key, value);
		sendBroadcast(it);
		finish();
	}

	public void initReturnbutton() {
		//创建位图
		int widthSize = CommonUtils.dpToPxTyped(this, 20);
		int heightSize = CommonUtils.dpToPxTyped(this, 35);
		mBitmapReturn = Bitmap.createBitmap(widthSize, heightSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmapReturn);
		Paint mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(CommonUtils.dpToPxTyped(this, 4));
		// Two white strokes run from the top-right and bottom-right corners and meet 3 units from
		// the left edge at half height, drawing a left-pointing arrow.
		canvas.drawLine(widthSize, 0, CommonUtils.dpToPxTyped(this, 3), 0.5F * heightSize, mPaint);
		canvas.drawLine(CommonUtils.dpToPxTyped(this, 3), 0.5F * heightSize, widthSize, heightSize, mPaint);
		canvas.save();
	}

	/**
	 * @return 返回整个界面需要的View: 标题栏, 金额, 摄像头预览
	 */
	private View initView() {
		// Tests find views by child index, so the order matters: header at 0 with the return text
		// as its first child, amount row at 1, preview at 2.
		LinearLayout linear = new LinearLayout(this);
		linear.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setBackgroundColor(Color.parseColor("#FFF5F5F5"));
		// 头部
		RelativeLayout relat = new RelativeLayout(this);
		relat.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				CommonUtils.dpToPxTyped(this, 50)));
		relat.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams layoutTextView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The return text is pinned left with a left margin, while the title is centered on its
		// own in the same header.
		layoutTextView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutTextView.setMargins(CommonUtils.dpToPxTyped(this, 20), 0, 0, 0);
		mReturnTextView = new TextView(this);
		mReturnTextView.setText("返回");
		mReturnTextView.setTextColor(Color.WHITE);
		mReturnTextView.setTextSize(18);
		mReturnTextView.setGravity(Gravity.CENTER);
		relat.addView(mReturnTextView, layoutTextView);
		RelativeLayout.LayoutParams layoutTextViewSubject = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutTextViewSubject.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView textViewSubject = new TextView(this);
		textViewSubject.setText("扫码收款");
		textViewSubject.setTextColor(Color.WHITE);
		textViewSubject.setTextSize(20);
		textViewSubject.setGravity(Gravity.CENTER);
		relat.addView(textViewSubject, layoutTextViewSubject);
		// 金额
		LinearLayout linearMoney = new LinearLayout(this);
		linearMoney.setOrientation(LinearLayout.HORIZONTAL);
		linearMoney.setGravity(Gravity.CENTER);
		TextView yuanText = new TextView(this);
		yuanText.setText("请扫描消费者付款码  ¥");
		yuanText.setTextColor(mCornerColor);
		mMoneyTextView = new TextView(this);
		mMoneyTextView.setTextColor(mCornerColor);
		mMoneyTextView.setTextSize(CommonUtils.spToPx(this, 10));
		linearMoney.addView(yuanText);
		linearMoney.addView(mMoneyTextView);
		// 摄像头预览
		mSurfaceView = new SurfaceView(this);
		LinearLayout.LayoutParams layoutSurface = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
		linear.addView(relat);
		linear.addView(linearMoney, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				CommonUtils.dpToPxTyped(this, 60)));
		linear.addView(mSurfaceView, layoutSurface);
		return linear;
	}
}
