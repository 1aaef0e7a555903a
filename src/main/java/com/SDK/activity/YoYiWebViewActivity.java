/*
 * Supplies the base web view screen with ZiToHttpUtils.getTempUrl() to load.
 */
package com.SDK.activity;

import com.SDK.utils.ZiToHttpUtils;

public class YoYiWebViewActivity extends BaseWebViewActivity {

	@Override
	protected void jumpToWebViewWithData() {
		getWebFromServersGet(ZiToHttpUtils.getTempUrl());
	}

}
