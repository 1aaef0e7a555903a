/*
 * Opens the web view by POSTing the intent payload to ZiToHttpUtils.getChanJetUrl().
 */
package com.SDK.activity;

import com.SDK.utils.ZiToHttpUtils;

public class ChanJetWebViewActivity extends BaseWebViewActivity {

    @Override
    protected void jumpToWebViewWithData() {
        // 获取网络地址(服务器地址---post)
        getWebFromServersPost(ZiToHttpUtils.getChanJetUrl());
    }

}
