/*
 * Runs each payment channel against the GatewayServer: the SDK fetches an order from it, hands the
 * answer to the channel's SDK class and maps that class's outcome into a ZitoPayResult. PayTask,
 * WXAPIFactory, BaiduPay and BaofooWeixinPayTask are steered through static fields, which the
 * @After method resets. resultData reads what the gateway last sent. Results arrive from other
 * threads, so the tests wait with await or awaitResult.
 */
package com.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.SDK.utils.CommonUtils;
import com.SDK.utils.ZiToPayFields;
import com.alipay.sdk.app.PayTask;
import com.baidu.paysdk.api.BaiduPay;
import com.baofoo.weixin.sdk.BaofooWeixinPayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class GatewayChannelsTest extends PayTestBase {

    @After
    public void resetStandIns() {
        // Static state outlives a test, so without this reset an installed flag or an old request
        // would leak into the next test.
        ZitoPay.detachWechat();
        WXAPIFactory.installed = false;
        WXAPIFactory.supportApi = 0;
        WXAPIFactory.lastReq = null;
        BaofooWeixinPayTask.lastParams = null;
    }

    private static Map<String, Object> resultData() {
        // The unchecked cast assumes result_data is a JSON object in the gateway's last answer.
        return (Map<String, Object>) CommonUtils.parseJsonMap(gateway.lastAnswer).get("result_data");
    }

    @Test
    public void alipayHandsTheOrderStringToPayTaskAndMapsItsStatus() {
        // Each row holds the status PayTask returns, then the expected state, code and desc.
        String[][] cases = {{"9000", "SUCCESS", "0", "SUCCESS"}, {"6001", "CANCEL", "-1", "CANCEL"},
                {"8000", "UNKNOWN", "-12", "订单正在处理中，无法获取成功确认信息"}, {"4000", "FAIL", "-12", "订单支付失败"},
                {"6002", "FAIL", "-12", "网络连接出错"}};
        SdkConfig.getInstance().callbackUrl = "https://shop.example/back";
        for (String[] c : cases) {
            PayTask.nextResultStatus = c[0];
            pay().sendZITOReq(ZiToPayFields.AliPay, order("ALI" + c[0]), callback);
            ZitoPayResult result = awaitResult();
            assertResult(result, c[1], Integer.parseInt(c[2]), c[3]);
            // The configured callbackUrl is copied onto the result.
            assertEquals("https://shop.example/back", result.callbackUrl);
            // The gateway's orderString reaches PayTask unchanged and contains the order id.
            assertEquals(resultData().get("orderString"), PayTask.lastOrderInfo);
            assertTrue(PayTask.lastOrderInfo.contains("ALI" + c[0]));
        }
        // Exactly one result per payment: after one poll per row the queue is empty.
        assertTrue(results.isEmpty());
    }

    @Test
    public void wechatChannelsSendTheGatewaysPayReq() {
        WXAPIFactory.installed = true;
        WXAPIFactory.supportApi = 0x22000001;
        // A null return means set-up succeeded.
        assertNull(ZitoPay.initWechatPay(host, "wx-app"));
        for (String gid : new String[] {ZiToPayFields.WXPay, ZiToPayFields.XINGYEBANKWXPay, ZiToPayFields.WorthWXPay}) {
            // Cleared so that await waits for this channel's own request rather than the previous
            // one.
            WXAPIFactory.lastReq = null;
            pay().sendZITOReq(gid, order("WX" + gid), callback);
            PayReq req = await(() -> WXAPIFactory.lastReq);
            Map<String, Object> fields = resultData();
            if (gid.equals(ZiToPayFields.WorthWXPay)) {
                // For WorthWXPay the fields sit deeper: result_data.result is a JSON string whose
                // prepayid is itself a JSON string holding them.
                fields = CommonUtils.parseJsonMap((String) CommonUtils.parseJsonMap((String) fields.get("result")).get("prepayid"));
            }
            // All seven PayReq fields must match the gateway's fields one to one.
            assertEquals(fields.get("appid") + " " + fields.get("partnerid") + " " + fields.get("prepayid") + " "
                            + fields.get("package") + " " + fields.get("noncestr") + " " + fields.get("timestamp") + " " + fields.get("sign"),
                    req.appId + " " + req.partnerId + " " + req.prepayId + " " + req.packageValue + " " + req.nonceStr
                            + " " + req.timeStamp + " " + req.sign);
            assertEquals(APP_ID, req.appId);
        }
        // These channels report nothing through the callback at this point.
        assertTrue(results.isEmpty());

        ZitoPay.detachWechat();
        pay().sendZITOReq(ZiToPayFields.WXPay, order("WX-no-init"), callback);
        ZitoPayResult result = awaitResult();
        // Once detached, a WXPay request fails with -13 FAIL_EXCEPTION.
        assertEquals("FAIL -13 FAIL_EXCEPTION", result.state + " " + result.code + " " + result.codeDetail);
    }

    @Test
    public void wechatSetUpReportsWhatIsWrong() {
        // Set-up refuses a null context and an empty app id with these messages and leaves pay
        // unsupported.
        assertEquals("Error: initWechatPay里，context参数不能为null.", ZitoPay.initWechatPay(null, "wx-app"));
        assertEquals("Error: initWechatPay里，wx_appid必须为合法的微信AppID.", ZitoPay.initWechatPay(host, ""));
        assertFalse(ZitoPay.isWXPaySupported());

        // With the flags at their defaults, the app is reported as not supporting pay and no app
        // id is registered.
        assertEquals("Error: 安装的微信版本不支持支付.", ZitoPay.initWechatPay(host, "wx-app"));
        assertNull(WXAPIFactory.registeredAppId);
        assertFalse(ZitoPay.isWXAppInstalledAndSupported());

        WXAPIFactory.installed = true;
        WXAPIFactory.supportApi = 0x22000001;
        assertNull(ZitoPay.initWechatPay(host, "wx-app"));
        assertEquals("wx-app", WXAPIFactory.registeredAppId);
        assertTrue(ZitoPay.isWXPaySupported());
        assertTrue(ZitoPay.isWXAppInstalledAndSupported());

        ZitoPay.detachWechat();
        // detachWechat unregisters the app id and turns support off again.
        assertNull(WXAPIFactory.registeredAppId);
        assertFalse(ZitoPay.isWXPaySupported());
    }

    @Test
    public void baiduWalletPaysTheOrderInfoAndMapsItsResult() {
        // Row i holds the expected state, code and message when BaiduPay.nextResult is i; the desc
        // also carries the index and the SDK's own description.
        String[][] cases = {{"SUCCESS", "0", "SUCCESS"}, {"UNKNOWN", "-12", "订单正在处理中，无法获取成功确认信息"},
                {"CANCEL", "-1", "CANCEL"}, {"FAIL", "-12", "不支持该种支付方式"}, {"FAIL", "-12", "无效的登陆状态"},
                {"FAIL", "-12", "登陆失败"}, {"FAIL", "-12", "支付失败"}, {"FAIL", "-12", "退出登录"}, {"FAIL", "-12", "支付失败"}};
        for (int i = 0; i < cases.length; i++) {
            BaiduPay.nextResult = i;
            pay().sendZITOReq(ZiToPayFields.BDPay, order("BD" + i), callback);
            assertResult(awaitResult(), cases[i][0], Integer.parseInt(cases[i][1]), cases[i][2] + "#result=" + i + "#desc=stand-in");
            // Unlike the other channels, orderInfo is read from the top level of the gateway
            // answer.
            assertEquals(CommonUtils.parseJsonMap(gateway.lastAnswer).get("orderInfo"), BaiduPay.lastOrderInfo);
            assertTrue(BaiduPay.lastOrderInfo.contains("BD" + i));
        }
        ZitoPay.detachBaiduPay();
        // Detaching asks BaiduPay to finish.
        assertTrue(BaiduPay.finished);
    }

    @Test
    public void baofooRunsWithTheGatewaysTokenAndTheAppId() {
        // The app id comes from initBaoFuWXPay and the token from result_data.TokenKey.
        ZitoPay.initBaoFuWXPay("wx-baofoo");
        pay().sendZITOReq(ZiToPayFields.BFWXPay, order("BF1"), callback);
        Map<String, String> params = await(() -> BaofooWeixinPayTask.lastParams);
        assertEquals(resultData().get("TokenKey"), params.get("token_id"));
        assertEquals("wx-baofoo", params.get("appid"));
    }

    @Test
    public void gatewayFailuresReachTheCallback() {
        ZitoPayUpLoadParmas withOptional = order("OPT1");
        withOptional.optional = Collections.singletonMap("color", "red");
        withOptional.analysis = "a1";
        pay().sendZITOReq(ZiToPayFields.AliPay, withOptional, callback);
        assertResult(awaitResult(), "CANCEL", -1, "CANCEL");
        // optional entries travel as optional[key] form fields alongside analysis.
        assertEquals("red a1", gateway.lastForm.get("optional[color]") + " " + gateway.lastForm.get("analysis"));

        PayRequest request = new PayRequest();
        request.orderidinf = "SIGN1";
        request.totalPrice = "0.01";
        request.sign = CommonUtils.signRequest("0.01", "SIGN1");
        // A sign that differs from the one computed into the request ends as FAIL -11; a second
        // result follows, and the next line drains it.
        pay().dataFromZitoPay("not-the-gateways-sign", request.toParamMap(), 0);
        assertResult(awaitResult(), "FAIL", -11, "请求验证签名错误");
        awaitResult();

        ZitoCloud.setAppIdAndSecret(MERCHANT, "wrong-secret", APP_ID);
        pay().sendZITOReq(ZiToPayFields.AliPay, order("BAD1"), callback);
        ZitoPayResult refused = awaitResult();
        assertEquals("FAIL -11 FAIL_EXCEPTION", refused.state + " " + refused.code + " " + refused.codeDetail);
        // With a wrong secret the gateway refuses, and its raw fail answer ends up in desc.
        assertTrue(refused.desc.contains("\"return_code\":\"fail\""));

        // With test mode off, requests go to the production URL instead of the GatewayServer, and
        // the outcome is FAIL_NETWORK_ISSUE.
        ZitoCloud.setAppIdAndSecret(MERCHANT, SECRET, APP_ID, false);
        pay().sendZITOReq(ZiToPayFields.AliPay, order("NET1"), callback);
        ZitoPayResult network = awaitResult();
        assertEquals("FAIL -11 FAIL_NETWORK_ISSUE", network.state + " " + network.code + " " + network.codeDetail);
    }
}
