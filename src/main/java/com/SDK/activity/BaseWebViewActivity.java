/*
 * Hosts a full-screen WebView for payment pages; subclasses choose only how the page is loaded.
 * onCreate builds the layout, creates the loading dialog, reads the string extra
 * "REQUESTPOSTZITOPAY" into mData and configures the WebView. It then calls jumpToWebViewWithData,
 * which a subclass implements with one of three loaders: HTML from mData, a POST of mData to a
 * URL, or a plain GET. Page start and finish show and hide the loading dialog, SSL errors stop the
 * load, and page script can close the activity through the sdkWebViewObject bridge.
 */
package com.SDK.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.apache.http.util.EncodingUtils;

/**
 * 负责网络请求的Activity
 */
public abstract class BaseWebViewActivity extends Activity {
    private WebView mWebView;
    private String mData;
    private ProgressDialog loadingDialog;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. initView creates mWebView, which initData then configures, and
        // the dialog must exist before any page starts because the WebViewClient shows it.
        // getIntentData fills mData before jumpToWebViewWithData, whose loaders read it.
        super.onCreate(savedInstanceState);

        // 初始化view
        View mView = initView();
        // 设置为页面
        setContentView(mView);
        // 初始加载页面提示dialog
        initLoadingDialog();
        // 获取页面传过来的String
        getIntentData();
        // 初始化web
        initData();

        // 跳转网页
        jumpToWebViewWithData();
    }

    /**
     * Called last in onCreate, once the WebView and mData are ready; implementations call
     * getWebFromHtml, getWebFromServersPost or getWebFromServersGet.
     */
    protected abstract void jumpToWebViewWithData();

    private void initData() {

        mWebView.getSettings().setDefaultTextEncodingName("utf-8");

        // webView设置支持javaScript
        mWebView.getSettings().setJavaScriptEnabled(true);

        // 添加JavaScript对象
        mWebView.addJavascriptInterface(new JavaScriptObject(this),
                "sdkWebViewObject");

        // The client ties the loading dialog to page start and finish and turns every SSL error
        // into a dialog. Neither button lets the load go on, since both call handler.cancel().
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view,
                                           final SslErrorHandler handler, SslError error) {
                // 证书有误时不继续加载，只提示用户
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        BaseWebViewActivity.this);
                String message = "SSL Certificate error.";
                // The message is picked from the primary error; for SSL_EXPIRED the dialog reads
                // "The certificate has expired. The page will not be loaded.", and any other code
                // keeps the generic text.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    default:
                        break;
                }

                message += " The page will not be loaded.";
                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                builder.setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the dialog that onPageStarted showed.
                loadingDialog.dismiss();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingDialog.show();
                super.onPageStarted(view, url, favicon);
            }
        });

    }

    private void initLoadingDialog() {

        loadingDialog = new ProgressDialog(BaseWebViewActivity.this);
        loadingDialog.setMessage("正在加载页面...");
        loadingDialog.setIndeterminate(true);
    }

    /**
     * 初始化View
     */
    private View initView() {
        // 模拟一个 LinearLayout
        LinearLayout.LayoutParams linearlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // 宽度
                LinearLayout.LayoutParams.MATCH_PARENT // 高度
        );
        LinearLayout layout = new LinearLayout(BaseWebViewActivity.this);
        layout.setLayoutParams(linearlp);// 设置布局参数
        layout.setOrientation(LinearLayout.VERTICAL);// 设置布局方向为垂直

        // webView
        LinearLayout.LayoutParams webviewlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // 宽度
                LinearLayout.LayoutParams.MATCH_PARENT // 高度
        );
        mWebView = new WebView(BaseWebViewActivity.this);
        mWebView.setLayoutParams(webviewlp);
        layout.addView(mWebView);

        return layout;
    }

    /**
     * 获取网络地址(html代码)
     */
    public void getWebFromHtml() {
        // Treats mData as the page's HTML source, with the charset given in the MIME type; the
        // null encoding argument means the string is not decoded as base64.
        mWebView.loadData(mData, "text/html; charset=UTF-8", null);
    }

    /**
     * 获取网络地址(服务器地址---post) url为服务器地址
     */
    public void getWebFromServersPost(String url) {

        // Sends mData as the POST body to url; the WebView then shows whatever page the server
        // returns.
        mWebView.postUrl(url,
                EncodingUtils.getBytes(mData, "BASE64"));
    }

    /**
     * 获取网络地址(服务器地址---get) url为服务器地址
     */
    public void getWebFromServersGet(String url) {
        // Only the URL is loaded; mData is not sent on this path.
        mWebView.loadUrl(url);
    }

    /**
     * 获取传过来的数据
     */
    private void getIntentData() {
        // 获取传过来的地址
        Intent intent = getIntent();
        // If the extra is absent, mData stays null and the loaders receive null.
        mData = intent.getStringExtra("REQUESTPOSTZITOPAY");
    }

    /**
     * 控制加载js
     */
    public class JavaScriptObject {
        Context mContext;

        public JavaScriptObject(Context context) {
            mContext = context;
        }

        /**
         * The annotation makes backSDK callable from page script as sdkWebViewObject.backSDK(); it
         * finishes the hosting activity.
         */
        @JavascriptInterface
        public void backSDK() {
            BaseWebViewActivity.this.finish();
        }
    }
}
