/*
 * Holds SDK-wide settings in one lazily created singleton whose timeout defaults to 10000 ms. Its
 * fields are public and set directly, and every caller shares the static cached thread pool.
 */
package com.SDK;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 初始化 sdk 默认配置信息
 */
public final class SdkConfig {
    // 服务器url
    public String serverUrl;
    // 唯一标识商户
    public String merchantId;
    // 应用appid
    public String appId;
    // 签名秘钥
    public String secretKey;
    // 回调地址
    public String callbackUrl;
    // 超时时间设置
    public Integer timeoutMillis;
    // sdk是否处于测试环境
    public boolean testMode = false;
    // sdk 使用同一条线程池
    public static ExecutorService threadPool = Executors.newCachedThreadPool();
    private static SdkConfig instance = null;

    private SdkConfig() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
            instance.timeoutMillis = 10000;
        }

        return instance;
    }
}
