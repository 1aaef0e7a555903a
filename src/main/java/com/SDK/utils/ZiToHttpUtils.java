/*
 * Builds gateway endpoint URLs and performs blocking HTTP calls with OkHttp. Each URL getter reads
 * SdkConfig.testMode on every call to choose the test or live base, so switching modes takes
 * effect on the next request. The post and get methods each build a fresh client with the
 * configured connect timeout, then hand the request to proceedRequest, which fills a new
 * CommonUtils with the status code and body. Network failures are not thrown; they come back as
 * status -1.
 */
package com.SDK.utils;

import android.util.Log;

import com.SDK.SdkConfig;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ZiToHttpUtils {

    private static final String TAG = "ZiToHttpUtils";
    /**
     * The test base can be overridden through the sdk.testBaseUrl system property, which is read
     * once when the class loads.
     */
    private static final String testBaseUrl = System.getProperty("sdk.testBaseUrl", "https://pretest.gateway.example/");
    private static final String realBaseUrl = "https://api.gateway.example/";
    private static final String zitoUrl = "service/api/controller/gateway/ToPayAppController/topayByApp";
    private static final String zitoQRPayUrl = "service/api/controller/gateway/topayByMc";
    private static final String zitoOrderSearchUrl = "service/api/controller/gateway/findOrder";

    private static final String FFUrl = "service/payH5/ffkjpay";

    /**
     * Shares the FF path, so getChanJetUrl and getFFUrl return the same address.
     */
    private static final String ChanJetUrl = "service/payH5/ffkjpay";
    private static final String JingDongUrl = "";


    public static String getZitoSearchOrderUrl(){
        if(SdkConfig.getInstance().testMode){
            return testBaseUrl + zitoOrderSearchUrl;
        }else{
            return realBaseUrl + zitoOrderSearchUrl ;
        }
    }

    public static String getZitoQRPayUrl(){
        if(SdkConfig.getInstance().testMode ){
            return testBaseUrl + zitoQRPayUrl;
        }else{
            return realBaseUrl +  zitoQRPayUrl;
        }
    }

    public static String getZiToUrl(){
        if(SdkConfig.getInstance().testMode){
            return testBaseUrl + zitoUrl;
        }else{
            return realBaseUrl + zitoUrl;
        }
    }



    /**
     * A plain static holder for a URL set from outside; nothing in this class reads it.
     */
    private static String tempUrl;
    public static String getTempUrl() {
        return tempUrl;
    }

    public static void setTempUrl(String url) {
        tempUrl = url;
    }
    public static String getFFUrl(){
        if(SdkConfig.getInstance().testMode){
            return testBaseUrl + FFUrl;
        }else{
            return realBaseUrl + FFUrl;
        }
    }
    public static String getChanJetUrl(){
        if(SdkConfig.getInstance().testMode){
            return testBaseUrl + ChanJetUrl;
        }else{
            return realBaseUrl + ChanJetUrl;
        }
    }

    public static String getJingDongUrl(){
        if(SdkConfig.getInstance().testMode){
            return testBaseUrl + JingDongUrl;
        }else{
            return realBaseUrl + JingDongUrl;
        }
    }

    //提交json数据
    @Deprecated
    public static CommonUtils httpPostJson(String url, Map<String, Object> json) {
        // Gson serializes the map to a JSON object that becomes the request body.
        String jsonString = new Gson().toJson(json);
        return httpPost(url, jsonString);
    }

    @Deprecated
    private static CommonUtils httpPost(String url, String jsonString) {
        CommonUtils commonUtils = new CommonUtils();
        MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(SdkConfig.getInstance().timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonString);
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        proceedRequest(client, request,commonUtils);

        return commonUtils;
    }

    public static CommonUtils httpPostMap(String url, Map<String, Object> map) {
        // Logs every form field the caller passes, at verbose level.
        Log.v("http","uploadString" + map.toString());
        CommonUtils commonUtils = new CommonUtils();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(SdkConfig.getInstance().timeoutMillis, TimeUnit.MILLISECONDS)
                .build();

        // Form encoding sends a null value as an empty string, flattens a nested Map through
        // mapToPostBody, and sends anything else via toString.
        FormBody.Builder builder = new FormBody.Builder();

        for (String item : map.keySet()) {
            if(map.get(item) == null){
                builder.add(item, "");
            }
            else if(map.get(item) instanceof Map){
                mapToPostBody(map, builder, item);
            }
            else{
                builder.add(item, map.get(item).toString());
            }
        }
        RequestBody body = builder.build();
        Request request = new Request.Builder().url(url).post(body).build();
        proceedRequest(client, request, commonUtils);
        return commonUtils;
    }

    // Nested map entries are sent as "key[subKey]" form fields
    private static void mapToPostBody(Map<String, Object> map, FormBody.Builder builder, String item) {
        Map<String, String> mapItem = (Map<String, String>) map.get(item);
        for (String subKey : mapItem.keySet()) {
            // For an entry "extra" holding {"a": "1"}, this adds the form field extra[a]=1.
            String key = item +"[" + subKey + "]";
            String value = mapItem.get(subKey).toString();
            builder.add(key, value);
        }
    }

    public static CommonUtils httpGet(String url) {
        CommonUtils commonUtils = new CommonUtils();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(SdkConfig.getInstance().timeoutMillis, TimeUnit.MILLISECONDS)
                .build();

        final Request request = new Request.Builder()
                .url(url)
                .build();

        proceedRequest(client, request,commonUtils);

        return commonUtils;
    }


    /**
     * Runs the call synchronously with execute, blocking the calling thread until the whole body
     * has been read.
     */
    private static void proceedRequest(OkHttpClient client, Request request, CommonUtils commonUtils ) {
        try {
            Response response = client.newCall(request).execute();
            // Any HTTP code, including 4xx and 5xx, is stored as it is; only I/O failures set -1.
            commonUtils.statusCode = response.code();
            commonUtils.responseBody = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            // Log.w is given a space when the exception has no message, but responseBody may still
            // end up null.
            Log.w(TAG, e.getMessage() == null ? " ": e.getMessage());
            commonUtils.statusCode = -1;
            commonUtils.responseBody = e.getMessage();
        }
    }

}
