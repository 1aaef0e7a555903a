/*
 * Stand-in for the payment gateway behind ZiToHttpUtils' URLs, which can't be had here.
 * A small HTTP server on this machine (127.0.0.1, a free port), holding its orders in memory.
 * It checks each request's sign with the merchant's secret it was started with, and makes every
 * answer from the order that was posted. Tests start it and point the library at it with the
 * system property sdk.testBaseUrl; nothing in the library starts it.
 * Nobody pays here: an order is paid only when a test's own call says so (markPaid, payNextOrder,
 * confirmNextBarcode).
 */
package gateway;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GatewayServer {
    private static final String API = "/service/api/controller/gateway/";

    private final String merchantId;
    private final String appId;
    private final String secretKey;
    private final HttpServer server;
    private final Map<String, Boolean> paidByOrderId = new ConcurrentHashMap<String, Boolean>();
    private final AtomicInteger orderCount = new AtomicInteger();
    private volatile boolean payNextOrder;
    private volatile boolean confirmNextBarcode;
    private volatile boolean forgetNextOrder;
    private volatile boolean listNothingOnce;
    public volatile Map<String, String> lastForm;
    public volatile String lastAnswer;

    private GatewayServer(String merchantId, String appId, String secretKey) throws IOException {
        this.merchantId = merchantId;
        this.appId = appId;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(API + "ToPayAppController/topayByApp", new Handler() {
            Object answer(Map<String, String> form) {
                return topayByApp(form);
            }
        });
        server.createContext(API + "topayByMc", new Handler() {
            Object answer(Map<String, String> form) {
                return topayByMc(form);
            }
        });
        server.createContext(API + "findOrder", new Handler() {
            Object answer(Map<String, String> form) {
                return findOrder(form);
            }
        });
        server.start();
    }

    public static GatewayServer start(String merchantId, String appId, String secretKey) throws IOException {
        return new GatewayServer(merchantId, appId, secretKey);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A test's own call: the order is paid. */
    public void markPaid(String orderId) {
        paidByOrderId.put(orderId, true);
    }

    /** A test's own call: the next order the gateway makes is paid at once. */
    public void payNextOrder() {
        payNextOrder = true;
    }

    /** A test's own call: the next barcode payment is confirmed by the payer at once. */
    public void confirmNextBarcode() {
        confirmNextBarcode = true;
    }

    /** A test's own call: the next order the gateway makes is lost, findOrder won't know it. */
    public void forgetNextOrder() {
        forgetNextOrder = true;
    }

    /** A test's own call: the next findOrder lists no order yet, as for one still pending. */
    public void listNothingOnce() {
        listNothingOnce = true;
    }

    private Map<String, Object> topayByApp(Map<String, String> form) {
        String orderId = form.get("orderidinf");
        String amount = form.get("totalPrice");
        if (!isSigned(form, orderId + amount)) {
            return map("return_code", "fail", "return_msg", "sign error");
        }
        newOrder(orderId);
        String title = form.get("ordertitle");
        String gid = form.get("gid");
        Map<String, Object> data = map("zitoSign",
                md5("payreturn" + merchantId + appId + orderId + amount + secretKey));
        Map<String, Object> answer = map("return_code", "success", "result_data", data);
        if ("7".equals(gid)) {
            data.put("orderString", "out_trade_no=\"" + orderId + "\"&subject=\"" + title
                    + "\"&total_fee=\"" + amount + "\"&sign=\"" + md5(orderId + amount + secretKey) + "\"");
        } else if ("8".equals(gid) || "60".equals(gid)) {
            data.putAll(wechatFields(orderId, amount));
        } else if ("28".equals(gid)) {
            Gson gson = new Gson();
            data.put("result", gson.toJson(map("prepayid", gson.toJson(wechatFields(orderId, amount)))));
        } else if ("17".equals(gid)) {
            data.put("orderString", baseUrl() + "pay/yoyi?orderid=" + orderId + "&amount=" + amount);
        } else if ("43".equals(gid)) {
            data.put("cashway", baseUrl() + "pay/jiufu?orderid=" + orderId + "&amount=" + amount
                    + "&mobile=" + form.get("usrMblNo"));
        } else if ("34".equals(gid) || "35".equals(gid)) {
            data.put("formHtml", "<html><body><form id=\"pay\" method=\"post\" action=\"" + baseUrl() + "pay/" + gid
                    + "\"><input name=\"orderid\" value=\"" + orderId + "\"/><input name=\"amount\" value=\""
                    + amount + "\"/><input name=\"title\" value=\"" + title
                    + "\"/></form><script>document.getElementById('pay').submit();</script></body></html>");
        } else if ("410".equals(gid)) {
            data.put("TokenKey", md5("token" + orderId + amount + secretKey));
        } else if ("400".equals(gid)) {
            answer.put("orderInfo", "order_no=" + orderId + "&total_amount=" + amount + "&goods_name=" + title
                    + "&sign=" + md5(orderId + amount + secretKey));
        }
        return answer;
    }

    private Map<String, Object> wechatFields(String orderId, String amount) {
        String prepayId = "wx" + md5(orderId + amount).substring(0, 20);
        String nonce = md5(orderId + System.nanoTime()).substring(0, 16);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        return map("appid", appId, "partnerid", merchantId, "prepayid", prepayId, "package", "Sign=WXPay",
                "noncestr", nonce, "timestamp", timestamp,
                "sign", md5(appId + merchantId + prepayId + nonce + timestamp + secretKey).toUpperCase());
    }

    private Map<String, Object> topayByMc(Map<String, String> form) {
        if (!isSigned(form, form.get("orderidinf") + form.get("totalPrice"))) {
            return map("success", false, "code", "2x1001", "msg", "sign error");
        }
        String authCode = form.get("auth_code");
        if (authCode == null) {
            String orderId = newOrder(null);
            return map("success", true, "codeurl", "weixin://wxpay/bizpayurl?pr=" + md5(orderId).substring(0, 12),
                    "orderId", orderId);
        }
        if (confirmNextBarcode) {
            confirmNextBarcode = false;
            return map("success", true);
        }
        return map("success", false, "code", "2x1005", "orderid", newOrder(null));
    }

    private Map<String, Object> findOrder(Map<String, String> form) {
        if (!isSigned(form, "")) {
            return map("code", "2x1001", "msg", "sign error");
        }
        String orderId = form.get("orderId");
        Boolean paid = orderId == null ? null : paidByOrderId.get(orderId);
        if (paid == null) {
            return map("code", "2x1004", "msg", "no such order");
        }
        if (listNothingOnce) {
            listNothingOnce = false;
            return map("orderList", Collections.emptyList());
        }
        return map("orderList", Collections.singletonList(map("orderId", orderId, "state", paid ? 1 : 0)));
    }

    private String newOrder(String orderId) {
        if (orderId == null) {
            orderId = "GW" + System.currentTimeMillis() + orderCount.incrementAndGet();
        }
        if (!forgetNextOrder) {
            paidByOrderId.put(orderId, payNextOrder);
        }
        payNextOrder = false;
        forgetNextOrder = false;
        return orderId;
    }

    private boolean isSigned(Map<String, String> form, String signedPart) {
        return merchantId.equals(form.get("id")) && appId.equals(form.get("appid"))
                && md5(merchantId + appId + signedPart + secretKey).equals(form.get("sign"));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String md5(String input) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a form post, answers JSON. */
    private abstract class Handler implements HttpHandler {
        abstract Object answer(Map<String, String> form);

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Map<String, String> form = new LinkedHashMap<String, String>();
            for (String pair : readAll(exchange.getRequestBody()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            lastForm = form;
            lastAnswer = new Gson().toJson(answer(form));
            byte[] body = lastAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }

        private String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
