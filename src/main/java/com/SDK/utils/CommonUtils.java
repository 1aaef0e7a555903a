/*
 * Static helpers for unit conversion, view IDs, JSON parsing, MD5 request signing, timestamps and
 * toasts, while instances serve as the mutable status-and-body holder that ZiToHttpUtils fills for
 * each request.
 */
package com.SDK.utils;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.SDK.SdkConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public final class CommonUtils {

	/**
	 * One shared toast, created on first use and then reused so that a new message replaces the
	 * visible one.
	 */
	private static Toast toast;


	/**
	 * Set by ZiToHttpUtils.proceedRequest; when the call fails, statusCode is -1 and responseBody
	 * holds the exception message.
	 */
	public String responseBody;
	public Integer statusCode;

	public static int dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
		// plus 0.5 gives 5.
		return (int) (dp*density + 0.5f);
	}

	public static int dpToPxTyped(Context context, float dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int spToPx(Context context, float sp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	public static int generateViewIdCompat(int defaultId){
		int id;
		// View.generateViewId exists from API 17, so older devices get the caller's defaultId back
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			id = View.generateViewId();
		} else {
			id = defaultId;
		}

		return id;
	}

	public static Map<String, Object> parseJsonMap(String json){
		Gson gson = new Gson();
		return gson.fromJson(json, new TypeToken<Map<String, Object>>(){}.getType());
	}

	public static String md5Hex(String input){
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bs = md.digest(input.getBytes());
			StringBuffer stringBuffer = new StringBuffer();
			for (byte b : bs) {
				// Masking with 0xff turns the signed byte into 0-255, and single hex digits are
				// left-padded, so 0x0a becomes "0a" and a digest yields 32 characters.
				String s = Integer.toHexString(b & 0xff);
				if (s.length() == 1) {
					s = "0" + s;
				}
				stringBuffer.append(s);
			}

			return stringBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

			return "";
		}
	}

	public static String signRequest(String totalPrice, String orderId){
		// The signature input is merchantId, appId, orderId, totalPrice and secretKey concatenated
		// in that order with no separators.
		return md5Hex(SdkConfig.getInstance().merchantId + SdkConfig.getInstance().appId + orderId + totalPrice + SdkConfig.getInstance().secretKey);
	}


	public static String currentTimestamp(){
		// Produces 17 digits, from year through milliseconds, using the device clock.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);
		return simpleDateFormat.format(new Date());
	}



    public static void showToast(String msg, Context ctx){
        if (toast == null) {
            toast = Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }

        toast.show();
    }
}
