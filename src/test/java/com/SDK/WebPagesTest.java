/*
 * Robolectric tests that start web-page payments through pay().sendZITOReq, open the activity each
 * request starts, and check what its WebView loads or posts. Each payment test first expects a
 * "START_WEB_SCUESS" result, then open() checks which screen the started intent names before
 * building it. A shadow WebView records the URL and body of postUrl in static fields, which are
 * read right after each page opens. The last test builds the FuYou page by hand and drives its
 * WebViewClient and its JavaScript interface directly.
 */
package com.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.SDK.activity.BaseWebViewActivity;
import com.SDK.activity.ChanJetWebViewActivity;
import com.SDK.activity.FFwebViewActivity;
import com.SDK.activity.FuYouQuickPayWebViewActivity;
import com.SDK.activity.JiuFuWebViewActivity;
import com.SDK.activity.PrintHtmlCodeWebViewActivity;
import com.SDK.activity.YoYiWebViewActivity;
import com.SDK.utils.ZiToHttpUtils;
import com.SDK.utils.ZiToPayFields;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = WebPagesTest.PostRecordingWebView.class)
public class WebPagesTest extends PayTestBase {

    /** Robolectric's WebView keeps no record of postUrl: this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView. Each postUrl overwrites them and nothing resets them
         * between tests, so a test reads them straight after opening the page it means.
         */
        static String postedUrl;
        static String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Decoded as UTF-8 so it can be compared as a string with the intent's
            // REQUESTPOSTZITOPAY extra.
            postedBody = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /**
     * The assert runs before the build, so a wrong screen fails here with the two class names
     * rather than later. setup() takes the activity through create, start and resume.
     */
    private <T extends Activity> T open(Class<T> clazz, Intent intent) {
        assertEquals(clazz.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(clazz, intent).setup().get();
    }

    /**
     * Relies on the page's layout: the content view's first child is a ViewGroup whose first child
     * is the WebView. Any other layout gives a ClassCastException or a null here.
     */
    private static WebView webViewOf(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void ffAndChanJetPostTheOrderToTheirUrlWithoutTheGateway() {
        // Each gateway request replaces lastForm, so assertSame at the end proves that neither
        // screen, in either mode, sent anything to the gateway.
        Map<String, String> formBefore = gateway.lastForm;
        Class<?>[] screens = {FFwebViewActivity.class, ChanJetWebViewActivity.class};
        String[] gids = {ZiToPayFields.FFQuickPay, ZiToPayFields.ChanJetPay};
        // In test mode the post must go to the local gateway's baseUrl; otherwise it must go to
        // the fixed api host. Both gids expect the same ffkjpay path.
        for (boolean test : new boolean[] {true, false}) {
            ZitoCloud.setTest(test);
            for (int i = 0; i < 2; i++) {
                pay().sendZITOReq(gids[i], order("FF" + i), callback);
                // poll() does not wait, so the result must already have been delivered when
                // sendZITOReq returns.
                assertResult(results.poll(), "START_WEB_SCUESS", 0, "打开支付页面成功");
                Intent intent = shadowOf(host).getNextStartedActivity();
                open(screens[i].asSubclass(Activity.class), intent);
                assertEquals(test ? gateway.baseUrl() + "service/payH5/ffkjpay"
                        : "https://api.gateway.example/service/payH5/ffkjpay", PostRecordingWebView.postedUrl);
                String body = PostRecordingWebView.postedBody;
                assertEquals(intent.getStringExtra("REQUESTPOSTZITOPAY"), body);
                // "&id=" + MERCHANT + "&" requires id to sit between other fields. The text
                // "optional" must not appear anywhere in the body.
                assertTrue(body, body.contains("orderidinf=FF" + i) && body.contains("gid=" + gids[i])
                        && body.contains("totalPrice=0.01") && body.contains("&id=" + MERCHANT + "&")
                        && !body.contains("optional"));
            }
        }
        assertSame(formBefore, gateway.lastForm);
    }

    @Test
    public void yoYiAndJiuFuLoadTheGatewaysUrl() {
        ZitoPayUpLoadParmas jiufu = order("JF1");
        jiufu.usrMblNo = "13800000000";
        jiufu.usrName = "张三";
        jiufu.usrAddr = "北京";
        // Each row holds the gid, the order, the expected screen, and the path the loaded URL must
        // start with, relative to the gateway.
        Object[][] cases = {{ZiToPayFields.YoYiPay, order("YY1"), YoYiWebViewActivity.class, "pay/yoyi?orderid=YY1"},
                {ZiToPayFields.JIUFBANKPay, jiufu, JiuFuWebViewActivity.class, "pay/jiufu?orderid=JF1"}};
        for (Object[] c : cases) {
            pay().sendZITOReq((String) c[0], (ZitoPayUpLoadParmas) c[1], callback);
            assertResult(awaitResult(), "START_WEB_SCUESS", 0, "打开支付页面成功");
            // The URL the library kept from the gateway's answer must point at the gateway, and
            // the page must load exactly that URL.
            String url = ZiToHttpUtils.getTempUrl();
            assertTrue(url, url.startsWith(gateway.baseUrl() + c[3]));
            Activity page = open(((Class<?>) c[2]).asSubclass(Activity.class), awaitStarted());
            assertEquals(url, shadowOf(webViewOf(page)).getLastLoadedUrl());
        }
        // JiuFu is the second case, so lastForm still holds its request. The mobile, name and
        // address set above must have reached the gateway unchanged.
        assertEquals("13800000000 张三 北京",
                gateway.lastForm.get("usrMblNo") + " " + gateway.lastForm.get("usrName") + " " + gateway.lastForm.get("usrAddr"));
    }

    @Test
    public void fuYouQuickPayAndJingDongShowTheGatewaysForm() {
        // Both gids open the same PrintHtmlCodeWebViewActivity.
        for (String gid : new String[] {ZiToPayFields.FuYouQuickPay, ZiToPayFields.JingDongPay}) {
            pay().sendZITOReq(gid, order("H" + gid), callback);
            assertResult(awaitResult(), "START_WEB_SCUESS", 0, "打开支付页面成功");
            Activity page = open(PrintHtmlCodeWebViewActivity.class, awaitStarted());
            // getLastLoadData returns the HTML handed to loadData. It must be a page holding the
            // order id as an input value, and the gateway's last answer must contain the same id.
            String html = shadowOf(webViewOf(page)).getLastLoadData().data;
            assertTrue(html, html.startsWith("<html>") && html.contains("value=\"H" + gid + "\""));
            assertTrue(gateway.lastAnswer.contains("H" + gid));
        }
    }

    @Test
    public void pagesShowLoadingAndSslDialogsAndCloseFromTheirScript() {
        // Built by hand, with no gateway call; the extra is the HTML the page must load as is.
        Intent intent = new Intent(host, FuYouQuickPayWebViewActivity.class).putExtra("REQUESTPOSTZITOPAY", "<p>host html</p>");
        Activity page = open(FuYouQuickPayWebViewActivity.class, intent);
        WebView webView = webViewOf(page);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("<p>host html</p>", shadow.getLastLoadData().data);

        WebViewClient client = shadow.getWebViewClient();
        // Starting a page must show a loading dialog, and finishing it must dismiss that same
        // dialog.
        client.onPageStarted(webView, "https://pay.example/", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(webView, "https://pay.example/");
        assertFalse(loading.isShowing());

        // handled[0] counts proceed calls, handled[1] counts cancel calls.
        int[] handled = new int[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                handled[0]++;
            }

            @Override
            public void cancel() {
                handled[1]++;
            }
        };
        // Both the positive and the negative button are clicked, one per round. The counts below
        // require that each click cancels and neither proceeds.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int button : buttons) {
            client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("The certificate has expired. The page will not be loaded.",
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // Runs whatever the click posted to the main looper before the next round opens a new
            // dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, handled[0]);
        assertEquals(2, handled[1]);

        ((BaseWebViewActivity.JavaScriptObject) shadow.getJavascriptInterface("sdkWebViewObject")).backSDK();
        // backSDK, reached through the interface the page registers as "sdkWebViewObject", must
        // finish the activity.
        assertTrue(page.isFinishing());
    }
}
