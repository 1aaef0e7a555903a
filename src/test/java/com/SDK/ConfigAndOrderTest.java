/*
 * Checks the configuration entry points and the order checks that run before any network call.
 * setAppIdAndSecret fills the SdkConfig singleton, and test mode moves every endpoint under the
 * GatewayServer's base URL. Invalid orders fail at once with code -10 through the callback, and a
 * null callback only logs. The last test covers the string and HTTP helpers and clearing the
 * static callback.
 */
package com.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.SDK.utils.PayStringUtils;
import com.SDK.utils.ZiToHttpUtils;
import com.SDK.utils.ZiToPayFields;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ConfigAndOrderTest extends PayTestBase {

    @Test
    public void configureHoldsCredentialsAndTestModePicksTheTestBaseUrl() {
        ZitoCloud.setAppIdAndSecret("M9", "S9", "A9", false);
        SdkConfig config = SdkConfig.getInstance();
        assertEquals("M9 S9 A9 false", config.merchantId + " " + config.secretKey + " " + config.appId + " " + config.testMode);
        // With test mode off, the QR pay endpoint is this fixed production address.
        assertEquals("https://api.gateway.example/service/api/controller/gateway/topayByMc", ZiToHttpUtils.getZitoQRPayUrl());

        ZitoCloud.setTest(true);
        // The three-argument form keeps the test flag set by setTest.
        ZitoCloud.setAppIdAndSecret("M8", "S8", "A8");
        assertEquals("M8 S8 A8 true", config.merchantId + " " + config.secretKey + " " + config.appId + " " + config.testMode);
        for (String url : new String[] {ZiToHttpUtils.getZiToUrl(), ZiToHttpUtils.getZitoQRPayUrl(),
                ZiToHttpUtils.getZitoSearchOrderUrl(), ZiToHttpUtils.getFFUrl(), ZiToHttpUtils.getChanJetUrl()}) {
            assertTrue(url, url.startsWith(gateway.baseUrl() + "service/"));
        }
    }

    @Test
    public void badOrdersAreRefusedWithTheirMessage() {
        // Each row names a field, the value set on an otherwise valid order and the expected
        // message. The title has 17 Chinese characters, which count as 34 bytes against the 32
        // allowed; the long order id has 41 characters against a limit of 40.
        String[][] cases = {
                {"ordertitle", null, "订单标题不能为空"},
                {"goodsname", null, "商品名称不能为空"},
                {"goodsdetail", null, "商品详情不能为空"},
                {"ordertitle", "一二三四五六七八九十一二三四五六七", "不合法的参数-订单标题长度不合法, 32个字节内, 汉字以2个字节计"},
                {"totalPrice", "1元", "totalPrice1元金额格式不正确"},
                {"totalPrice", "0", "totalPrice0金额格式不正确"},
                {"orderidinf", "", "parameters: 订单号必须是长度1~40位"},
                {"orderidinf", "12345678901234567890123456789012345678901", "parameters: 订单号必须是长度1~40位"},
        };
        for (String[] c : cases) {
            ZitoPayUpLoadParmas parmas = order("O1");
            setField(parmas, c[0], c[1]);
            pay().sendZITOReq(ZiToPayFields.AliPay, parmas, callback);
            // Validation fails before any request is sent, so the result is already queued and
            // poll needs no waiting.
            assertResult(results.poll(), "FAIL", -10, c[2]);
        }
        // This channel also needs phone, name and address, reported one at a time in that order as
        // each one is filled in.
        ZitoPayUpLoadParmas jiufu = order("O2");
        pay().sendZITOReq(ZiToPayFields.JIUFBANKPay, jiufu, callback);
        assertResult(results.poll(), "FAIL", -10, "使用玖富白条支付用户手机号必填");
        jiufu.usrMblNo = "13800000000";
        pay().sendZITOReq(ZiToPayFields.JIUFBANKPay, jiufu, callback);
        assertResult(results.poll(), "FAIL", -10, "使用玖富白条支付用户姓名必填");
        jiufu.usrName = "张三";
        pay().sendZITOReq(ZiToPayFields.JIUFBANKPay, jiufu, callback);
        assertResult(results.poll(), "FAIL", -10, "使用玖富白条支付用户地址必填");
        PayRequest noChannel = new PayRequest();
        noChannel.ordertitle = noChannel.goodsname = noChannel.goodsdetail = noChannel.orderidinf = "O4";
        noChannel.totalPrice = "1";
        // The same fields pass when no channel is involved, so those three extra checks depend on
        // the channel.
        assertNull(noChannel.validateParams());

        pay().sendZITOReq(ZiToPayFields.AliPay, order("O3"), null);
        // A null callback stops the request: it leaves only a log line under tag ZitoPay, starts
        // no activity and queues no result.
        assertEquals("请初始化callback", ShadowLog.getLogsForTag("ZitoPay").get(0).msg);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(results.isEmpty());
    }

    @Test
    public void helpersWorkAsWritten() throws Exception {
        // A whole amount gains ".00", but an amount with one decimal is left as it is.
        assertEquals("12.00", PayStringUtils.ensureTwoDecimals("12"));
        assertEquals("12.5", PayStringUtils.ensureTwoDecimals("12.5"));
        assertEquals(Integer.valueOf(200), ZiToHttpUtils.httpGet(ZiToHttpUtils.getZiToUrl()).statusCode);
        String answer = ZiToHttpUtils.httpPostJson(ZiToHttpUtils.getZiToUrl(), Collections.singletonMap("id", (Object) MERCHANT)).responseBody;
        // A bare id is not enough for the gateway, which answers with return_code fail.
        assertTrue(answer, answer.contains("\"return_code\":\"fail\""));

        pay().sendZITOReq(ZiToPayFields.AliPay, order(""), callback);
        ZitoPay.clear();
        // clear drops the static callback that the preceding request set.
        assertNull(ZitoPay.payCallback);
    }

    private static void setField(Object target, String name, String value) {
        try {
            ZitoPayUpLoadParmas.class.getField(name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
