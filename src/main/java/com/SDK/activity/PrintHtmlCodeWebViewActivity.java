/*
 * Shows the HTML string passed in the intent inside the web view.
 */
package com.SDK.activity;

public class PrintHtmlCodeWebViewActivity extends BaseWebViewActivity {

    @Override
    protected void jumpToWebViewWithData() {
        // 获取网络地址(html代码)
        getWebFromHtml();
    }

}
