/*
 * Covers operation 1, where the SDK starts QRCodePayActivity to show a code and then learns the
 * order's fate from the GatewayServer. It also covers operation 2, where ScannerActivity reads a
 * payer's code and dataFromZitoPay runs barcode pay and polling. The gateway is primed per order
 * with payNextOrder, confirmNextBarcode, listNothingOnce or forgetNextOrder. Each test checks the
 * single result that reaches the callback.
 */
package com.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.TextView;

import com.SDK.activity.QRCodePayActivity;
import com.SDK.activity.ScannerActivity;
import com.SDK.utils.ZiToPayFields;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class QrAndBarcodePayTest extends PayTestBase {

    /**
     * Receives the parameters, auth code included, that the scanner callback hands on.
     */
    private final AtomicReference<Map<String, Object>> scanned = new AtomicReference<Map<String, Object>>();

    private ZitoPayUpLoadParmas order(String orderId, int operation) {
        ZitoPayUpLoadParmas parmas = order(orderId);
        // 1 leads to the QR screen and 2 to the scanner, as the tests below expect.
        parmas.operation = operation;
        parmas.scannerCallback = (authCode, parmasWithCode) -> scanned.set(parmasWithCode);
        return parmas;
    }

    private ActivityController<QRCodePayActivity> openQrScreen(Intent intent) {
        assertEquals(QRCodePayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(QRCodePayActivity.class, intent).setup();
    }

    @Test
    public void qrCodePayShowsTheGatewaysCodeAndEndsPaid() throws Exception {
        // Primes the gateway to report this order as paid, so the result below is SUCCESS.
        gateway.payNextOrder();
        pay().sendZITOReq(ZiToPayFields.WXPay, order("QR1", 1), callback);
        Intent intent = awaitStarted();
        assertEquals("0.01", intent.getStringExtra("AMOUNT"));
        // The started intent carries the amount and an order id that appears in the gateway's
        // answer.
        assertTrue(gateway.lastAnswer.contains(intent.getStringExtra("ORDERID")));
        ActivityController<QRCodePayActivity> controller = openQrScreen(intent);
        ViewGroup content = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Inside the body, the QR image is child 0 and the amount text is child 1 of child 2.
        ViewGroup body = (ViewGroup) content.getChildAt(1);
        assertEquals("0.01", ((TextView) ((ViewGroup) body.getChildAt(2)).getChildAt(1)).getText().toString());
        // The image is set later, so the test waits for a background to appear.
        BitmapDrawable qr = await(() -> (BitmapDrawable) body.getChildAt(0).getBackground());
        Bitmap bitmap = qr.getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // Reading the drawn bitmap back with ZXing must yield the QR_URL extra.
        assertEquals(intent.getStringExtra("QR_URL"), decoded);

        assertResult(awaitResult(), "SUCCESS", 0, "二维码支付成功");
        controller.destroy();
    }

    @Test
    public void qrCodePayEndsInFailCancelOrRefusal() {
        pay().sendZITOReq(ZiToPayFields.WXPay, order("QR2", 1), callback);
        // An order id the gateway does not know ends the screen as FAIL -13.
        Intent unknown = awaitStarted().putExtra("ORDERID", "not-at-the-gateway");
        ActivityController<QRCodePayActivity> controller = openQrScreen(unknown);
        assertResult(awaitResult(), "FAIL", -13, "二维码支付失败");
        controller.destroy();

        pay().sendZITOReq(ZiToPayFields.WXPay, order("QR3", 1), callback);
        controller = openQrScreen(awaitStarted());
        ((ViewGroup) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(0)).getChildAt(0).performClick();
        // The header's first view is the return control; clicking it and then destroying the
        // screen gives CANCEL.
        controller.destroy();
        assertResult(awaitResult(), "CANCEL", -1, "二维码支付取消");

        ZitoCloud.setAppIdAndSecret(MERCHANT, "wrong-secret", APP_ID);
        pay().sendZITOReq(ZiToPayFields.WXPay, order("QR4", 1), callback);
        ZitoPayResult refused = awaitResult();
        // A wrong secret ends the request as FAIL -11 FAIL_EXCEPTION.
        assertEquals("FAIL -11 FAIL_EXCEPTION", refused.state + " " + refused.code + " " + refused.codeDetail);
    }

    /** An NV21 preview frame of the camera's size showing a QR code of the text. */
    private static byte[] frameShowing(String text, Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds width*height brightness bytes followed by half as many chroma bytes, so a
        // 640x480 frame is 460800 bytes; brightness starts white and chroma is set to the neutral
        // 128.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (code.get(x, y)) {
                    // Dark modules turn black at an offset of 200 across and 100 down, so module
                    // (0,0) lands at index 100*width+200; the preview must be at least 400 wide
                    // and 300 high.
                    frame[(y + 100) * size.width + x + 200] = 0;
                }
            }
        }
        return frame;
    }

    private ScannerActivity openScanner(String orderId) {
        pay().sendZITOReq(ZiToPayFields.WXPay, order(orderId, 2), callback);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("0.01", intent.getStringExtra("currey"));
        return Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
    }

    @Test
    public void scannerReadsThePayersCodeOrCancels() throws Exception {
        ScannerActivity scanner = openScanner("BC1");
        // Read by reflection because the activity keeps its camera private.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        shadowOf(camera).invokePreviewCallback(frameShowing("134567890123456789", camera));
        Map<String, Object> parmas = await(scanned::get);
        // The scanned text arrives as auth_code next to the original order id.
        assertEquals("134567890123456789 BC1", parmas.get("auth_code") + " " + parmas.get("orderidinf"));
        // A successful read releases the camera and finishes the scanner.
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(scanner.isFinishing());

        scanner = openScanner("BC2");
        ((ViewGroup) ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(0)).getChildAt(0).performClick();
        // The scanner's return control produces the same CANCEL result as the QR screen's.
        assertResult(awaitResult(), "CANCEL", -1, "二维码支付取消");
    }

    private Map<String, Object> scannedOrder(String orderId) {
        pay().sendZITOReq(ZiToPayFields.WXPay, order(orderId, 2), callback);
        // tmpParmas holds the request just sent; adding auth_code makes it look scanned.
        Map<String, Object> parmas = pay().tmpParmas.toParamMap();
        parmas.put("auth_code", "134567890123456789");
        return parmas;
    }

    @Test
    public void barcodePayEndsPaidAtOnceOrAfterPolling() {
        gateway.confirmNextBarcode();
        // The barcode call itself succeeds, without any polling.
        pay().dataFromZitoPay("", scannedOrder("BC3"), 2);
        assertResult(awaitResult(), "SUCCESS", 0, "二维码条码支付成功");

        gateway.payNextOrder();
        pay().dataFromZitoPay("", scannedOrder("BC4"), 2);
        // Here the order is found paid only by polling, so the message differs.
        assertResult(awaitResult(), "SUCCESS", 0, "支付成功");

        gateway.payNextOrder();
        // The first query lists nothing, and polling carries on to success.
        gateway.listNothingOnce();
        pay().dataFromZitoPay("", scannedOrder("BC8"), 2);
        assertResult(awaitResult(), "SUCCESS", 0, "支付成功");
    }

    @Test
    public void barcodePollingEndsUnknownTimedOutOrCleared() throws Exception {
        gateway.forgetNextOrder();
        pay().dataFromZitoPay("", scannedOrder("BC5"), 2);
        // An order the gateway has forgotten ends as FAIL -11 with the no-result message.
        assertResult(awaitResult(), "FAIL", -11, "订单号无查询结果");

        pay().dataFromZitoPay("", scannedOrder("BC6"), 2);
        // Without priming, polling runs out and reports a timeout.
        assertResult(awaitResult(), "FAIL", -11, "回调等待超时");

        Thread finished = ReflectionHelpers.getField(pay(), "mScannerThread");
        Thread polling;
        // Holding the ZitoPay class monitor from the start of BC7 until clearThread makes any
        // polling code that locks that monitor wait, so the thread is cleared before it can
        // report.
        synchronized (ZitoPay.class) {
            pay().dataFromZitoPay("", scannedOrder("BC7"), 2);
            polling = await(() -> {
                Thread started = ReflectionHelpers.getField(pay(), "mScannerThread");
                // Waits until mScannerThread refers to a new thread rather than BC6's finished
                // one.
                return started == finished ? null : started;
            });
            pay().clearThread();
        }
        polling.join(15000);
        // After clearThread the polling thread ends and no result is delivered.
        assertEquals(Thread.State.TERMINATED, polling.getState());
        assertNull(results.poll());
    }
}
