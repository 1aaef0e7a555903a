/*
 * Static setters that write merchant ID, secret key, app ID and test flag into the shared
 * SdkConfig singleton instance.
 */
package com.SDK;

public class  ZitoCloud{

  //设置相关的参数
  public static void setAppIdAndSecret(String mchId,String secretKey,String appId,boolean  isTest) {
      SdkConfig  config=  SdkConfig.getInstance();
      config.merchantId=mchId;
      config.secretKey=secretKey;
      config.appId=appId;
      config.testMode=isTest;
  }

    /**
     * Leaves testMode unchanged, so a flag set earlier by setTest or the four-argument overload
     * stays in effect.
     */
    public static void setAppIdAndSecret(String mchId,String secretKey,String appId) {
        SdkConfig  config=  SdkConfig.getInstance();
        config.merchantId=mchId;
        config.secretKey=secretKey;
        config.appId=appId;
    }

    /**
     * Changes only testMode; the stored credentials stay as last set.
     */
    public static void  setTest(boolean  isTest){
        SdkConfig  config=  SdkConfig.getInstance();
        config.testMode=isTest;
    }

}
