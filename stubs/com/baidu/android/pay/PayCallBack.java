/*
 * Stand-in for the callback interface of Baidu wallet's payment SDK (see BaiduPay in stubs/).
 */
package com.baidu.android.pay;

public interface PayCallBack {
    void onPayResult(int result, String desc);

    boolean isHideLoadingDialog();
}
