/*
 * Base for every SDK test. It starts one GatewayServer when the class loads and points the SDK's
 * test URLs at it. Before each test it configures test-mode credentials and creates a host
 * activity. The callback queues each ZitoPayResult so tests can poll or await it; order builds a
 * valid order, and assertResult compares state, code and desc.
 */
package com.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.SDK.inter.ZitoCallBack;

import gateway.GatewayServer;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A host app: configured in test mode against the gateway stand-in, with a callback that queues results. */
@RunWith(RobolectricTestRunner.class)
public abstract class PayTestBase {
    static final String MERCHANT = "M100";
    static final String APP_ID = "app-1";
    static final String SECRET = "secret-key";
    /**
     * Built in a static initializer, so the property below is set before any test calls the SDK.
     */
    static final GatewayServer gateway = startGateway();

    /**
     * A thread-safe queue, since results may arrive on threads other than the test's.
     */
    final BlockingQueue<ZitoPayResult> results = new LinkedBlockingQueue<ZitoPayResult>();
    final ZitoCallBack callback = result -> results.add((ZitoPayResult) result);
    Activity host;

    private static GatewayServer startGateway() {
        try {
            GatewayServer server = GatewayServer.start(MERCHANT, APP_ID, SECRET);
            System.setProperty("sdk.testBaseUrl", server.baseUrl());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUpHost() {
        // Re-applied before each test because some tests switch the secret or test mode.
        ZitoCloud.setAppIdAndSecret(MERCHANT, SECRET, APP_ID, true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    ZitoPay pay() {
        return ZitoPay.getInstance(host);
    }

    static ZitoPayUpLoadParmas order(String orderId) {
        ZitoPayUpLoadParmas parmas = new ZitoPayUpLoadParmas();
        parmas.ordertitle = "测试订单";
        parmas.goodsname = "咖啡";
        parmas.goodsdetail = "一杯咖啡";
        parmas.totalPrice = "0.01";
        parmas.orderidinf = orderId;
        return parmas;
    }

    /** Waits for what another thread hands on, running the main looper meanwhile. */
    static <T> T await(Supplier<T> poll) {
        // A 15 s deadline with 10 ms sleeps allows roughly 1500 rounds; idling the main looper
        // each round lets posted work run before the next check.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = poll.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("nothing arrived");
    }

    ZitoPayResult awaitResult() {
        return await(results::poll);
    }

    Intent awaitStarted() {
        return await(() -> shadowOf(host).getNextStartedActivity());
    }

    static void assertResult(ZitoPayResult result, String state, int code, String desc) {
        assertNotNull(result);
        // Compared as one string, so a failure shows all three values together.
        assertEquals(state + " " + code + " " + desc,
                result.state + " " + result.code + " " + result.desc);
    }
}
