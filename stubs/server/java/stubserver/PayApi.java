package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Log-in by WeChat or Alipay, book activation and payment: what the app's payment screens ask.
 * Orders are made unpaid in server.orders; only a test's own server.markPaid pays one.
 */
final class PayApi {
    private PayApi() {
    }

    static void register(final StubServer server) {
        final JSONObject pay = server.data.getJSONObject("pay");
        // 121: rows whose first value is the app's short description.
        server.register("Serve/appinfo", request -> pay.getJSONArray("appinfo"));
        // 122: the paid records of the WeChat account that the auth code stands for.
        server.register("WXpay/findpay", request -> records(server, openId(pay, request.get("code"))));
        // 125: the paid records of the Alipay account.
        server.register("ALIpay/findpay", request -> records(server, request.get("aliuserid")));
        // 123: noncestr, timestamp and signature that WeChat's QR log-in (DiffDevOAuth) needs.
        server.register("WXpay/qrcode", request -> {
            String nonce = request.get("nonce") + request.getInt("userid");
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] sign = sha1.digest(("appid=" + server.data.getJSONObject("app").getString("wxAppId") + "&noncestr="
                    + nonce + "&sdk_ticket=" + pay.getString("wxSdkTicket") + "&timestamp=" + time).getBytes(StandardCharsets.UTF_8));
            JSONArray reply = new JSONArray();
            reply.add(nonce);
            reply.add(time);
            reply.add(String.format("%040x", new java.math.BigInteger(1, sign)));
            return reply;
        });
        // 124: the auth string that Alipay's AuthTask takes.
        server.register("ALIpay/findaliauth", request -> {
            Map<String, String> auth = new LinkedHashMap<>();
            auth.put("apiname", "com.alipay.account.auth");
            auth.put("app_id", pay.getString("aliAppId"));
            auth.put("app_name", "mc");
            auth.put("auth_type", "AUTHACCOUNT");
            auth.put("biz_type", "openservice");
            auth.put("method", "alipay.open.auth.sdk.code.get");
            auth.put("pid", pay.getString("aliPid"));
            auth.put("product_id", "APP_FAST_LOGIN");
            auth.put("scope", "kuaijie");
            auth.put("target_id", "U" + request.getInt("userid") + "T" + System.currentTimeMillis());
            JSONArray reply = new JSONArray();
            reply.add(signed(auth));
            return reply;
        });
        // 106: id, list price, sale price (cents), detail, features, then the paid order's price,
        // time and valid date, or -1 when the user has not paid for the book.
        server.register("bookdata/bookdetail", request -> {
            String bookId = request.get("bookid");
            JSONObject book = server.book(bookId);
            JSONObject detail = pay.getJSONObject("books").getJSONObject(bookId);
            JSONObject order = server.paidOrder(request.getInt("userid"), bookId);
            JSONArray reply = new JSONArray();
            reply.add(bookId);
            reply.add(book.getIntValue("price"));
            reply.add(book.getIntValue("sale_price"));
            reply.add(book.getString("detail"));
            reply.add(String.join("\r\n", detail.getJSONArray("features").toJavaList(String.class)));
            reply.add(order == null ? -1 : order.getIntValue("price"));
            reply.add(order == null ? "" : order.getString("time"));
            reply.add(order == null ? "" : server.validDate(order.getString("time")));
            return reply;
        });
        // 109: a WeChat app payment: [0, "success", trade number, the PayReq fields].
        server.register("WXpay/wxreqpay", request -> {
            JSONObject order = order(server, request, 0);
            JSONObject req = new JSONObject(new LinkedHashMap<>());
            req.put("appid", server.data.getJSONObject("app").getString("wxAppId"));
            req.put("partnerid", pay.getString("wxMchId"));
            req.put("prepayid", "wx" + order.getString("tradeno"));
            req.put("package", "Sign=WXPay");
            req.put("noncestr", request.get("nonce"));
            req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            req.put("sign", StubServer.sign(toStrings(req)));
            req.put("return_code", "SUCCESS");
            req.put("result_code", "SUCCESS");
            JSONArray reply = new JSONArray();
            reply.add(0);
            reply.add("success");
            reply.add(order.getString("tradeno"));
            reply.add(req);
            return reply;
        });
        // 110: an Alipay app payment: [trade number, the order string that PayTask takes].
        server.register("ALIpay/alireqpay", request -> {
            JSONObject order = order(server, request, 1);
            JSONObject biz = new JSONObject(new LinkedHashMap<>());
            biz.put("out_trade_no", order.getString("tradeno"));
            biz.put("total_amount", String.format("%.2f", order.getIntValue("price") / 100.0));
            biz.put("subject", server.book(order.getString("bookid")).getString("name"));
            biz.put("product_code", "QUICK_MSECURITY_PAY");
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("app_id", pay.getString("aliAppId"));
            fields.put("biz_content", biz.toJSONString());
            fields.put("charset", "utf-8");
            fields.put("method", "alipay.trade.app.pay");
            fields.put("timestamp", order.getString("time"));
            fields.put("version", "1.0");
            JSONArray reply = new JSONArray();
            reply.add(order.getString("tradeno"));
            reply.add(signed(fields));
            return reply;
        });
        // 112, 113: a pay code to scan: [0, "success", trade number, the code's content].
        server.register("WXpay/getpaycode", request -> payCode(order(server, request, 0),
                "weixin://wxpay/bizpayurl?pr="));
        server.register("ALIpay/getpaycode", request -> payCode(order(server, request, 1),
                "https://qr.alipay.com/"));
        // 107, 114 and 108, 115: the order's state, by trade number or else by the user's book.
        server.register("WXpay/querypay", request -> query(server, request, 0, "SUCCESS", "NOTPAY"));
        server.register("ALIpay/querypay", request -> query(server, request, 1, "TRADE_SUCCESS", "WAIT_BUYER_PAY"));
        // WeChat's own token address (not the JsonData protocol): form fields in, token JSON out.
        server.registerContext("sns/oauth2/access_token", exchange -> token(server, pay, exchange));
    }

    /** The open id that WeChat gives for an auth code; an unknown code is refused. */
    private static String openId(JSONObject pay, String code) throws StubServer.Fail {
        String openId = pay.getJSONObject("wxCodes").getString(code);
        if (openId == null) {
            throw new StubServer.Fail(40029, "invalid code");
        }
        return openId;
    }

    /**
     * Rows [1, user id, book id, book name, grade, valid date, device id, device count, account]
     * for the orders that the account paid, or one row [0, ..., account] when it paid none.
     */
    private static JSONArray records(StubServer server, String account) throws Exception {
        JSONArray reply = new JSONArray();
        for (JSONObject order : server.paidOrders(o -> account.equals(o.getString("account")))) {
            JSONObject book = server.book(order.getString("bookid"));
            reply.add(new JSONArray().fluentAdd(1).fluentAdd(order.getIntValue("userid"))
                    .fluentAdd(order.getIntValue("bookid")).fluentAdd(book.getString("name"))
                    .fluentAdd(book.getString("grade")).fluentAdd(server.validDate(order.getString("time")))
                    .fluentAdd(order.getString("deviceid"))
                    .fluentAdd(order.containsKey("dvcount") ? order.getIntValue("dvcount") : 1).fluentAdd(account));
        }
        if (reply.isEmpty()) {
            reply.add(new JSONArray().fluentAdd(0).fluentAdd(0).fluentAdd(0).fluentAdd("").fluentAdd("")
                    .fluentAdd("").fluentAdd("").fluentAdd(0).fluentAdd(account));
        }
        return reply;
    }

    /** A new unpaid order of the user for the book at its sale price, by channel 0 (WeChat) or 1 (Alipay). */
    private static JSONObject order(StubServer server, StubServer.Request request, int channel)
            throws StubServer.Fail {
        String bookId = request.get("bookid");
        JSONObject book = server.book(bookId);
        Date now = new Date();
        JSONObject order = new JSONObject();
        order.put("tradeno", "U" + request.getInt("userid") + "B" + bookId + "A" + now.getTime() + server.orders.size());
        order.put("userid", request.getInt("userid"));
        order.put("bookid", bookId);
        order.put("price", book.getIntValue("sale_price"));
        order.put("paid", false);
        order.put("channel", channel);
        order.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        order.put("deviceid", request.get("deviceid"));
        server.orders.put(order.getString("tradeno"), order);
        return order;
    }

    private static JSONArray payCode(JSONObject order, String prefix) {
        JSONArray reply = new JSONArray();
        reply.add(0);
        reply.add("success");
        reply.add(order.getString("tradeno"));
        // WeChat and Alipay put a code of their own making after these prefixes; here the trade
        // number follows them.
        reply.add(prefix + order.getString("tradeno"));
        return reply;
    }

    private static JSONArray query(StubServer server, StubServer.Request request, int channel, String paid,
                                   String unpaid) throws StubServer.Fail {
        String tradeNo = request.get("tradeno");
        boolean isPaid;
        if (tradeNo.isEmpty()) {
            isPaid = server.paidOrder(request.getInt("userid"), request.get("bookid")) != null;
        } else {
            JSONObject order = server.orders.get(tradeNo);
            if (order == null || order.getIntValue("userid") != request.getInt("userid")
                    || channel != order.getIntValue("channel")) {
                throw new StubServer.Fail(4, "订单不存在");
            }
            isPaid = order.getBooleanValue("paid");
        }
        JSONArray reply = new JSONArray();
        reply.add(isPaid ? paid : unpaid);
        return reply;
    }

    /** "k=v&..." with URL-encoded values, then sign_type and sign. */
    private static String signed(Map<String, String> fields) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        // Alipay's app APIs sign with RSA or RSA2; here sign_type is MD5 and the sign is whatever
        // StubServer.sign makes of the fields.
        return sb.append("sign_type=MD5&sign=").append(StubServer.sign(fields)).toString();
    }

    private static Map<String, String> toStrings(JSONObject object) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : object.entrySet()) {
            map.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return map;
    }

    /** WeChat's sns/oauth2/access_token: the app's id and secret and a known code give the open id. */
    private static void token(StubServer server, JSONObject pay, HttpExchange exchange) throws java.io.IOException {
        // WeChat's own endpoint takes appid, secret, code and grant_type as a GET query string;
        // this reads them only from a form body, so parameters sent in the query are ignored.
        Map<String, byte[]> form = StubServer.urlEncoded(exchange.getRequestBody().readAllBytes());
        JSONObject app = server.data.getJSONObject("app");
        JSONObject reply = new JSONObject(new LinkedHashMap<>());
        String openId = pay.getJSONObject("wxCodes").getString(text(form, "code"));
        if (!app.getString("wxAppId").equals(text(form, "appid")) || !app.getString("wxAppSecret").equals(text(form, "secret"))
                || !"authorization_code".equals(text(form, "grant_type")) || openId == null) {
            reply.put("errcode", 40029);
            reply.put("errmsg", "invalid code");
        } else {
            reply.put("access_token", "AT" + StubServer.sign(java.util.Collections.singletonMap("code", text(form, "code"))));
            reply.put("expires_in", 7200);
            reply.put("refresh_token", "RT" + openId);
            reply.put("openid", openId);
            reply.put("scope", "snsapi_userinfo");
        }
        StubServer.send(exchange, 200, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static String text(Map<String, byte[]> form, String key) {
        byte[] value = form.get(key);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }
}
