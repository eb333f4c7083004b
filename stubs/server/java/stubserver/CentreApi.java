package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The user centre: HTML pages, the service account's QR code, service codes and orders. */
final class CentreApi {
    private CentreApi() {
    }

    static void register(final StubServer server) {
        // 96: [html] of the page named by the request's file name.
        server.register("Ufiles/gethtml", request -> {
            String html = server.data.getJSONObject("pages").getString(request.get("filename"));
            if (html == null) {
                throw new StubServer.Fail(4, "文件不存在");
            }
            JSONArray reply = new JSONArray();
            reply.add(html);
            return reply;
        });
        // 155: [WeChat account name, file name for the QR image, QR code content].
        server.register("Ufiles/getqcode", request -> {
            JSONObject contact = server.data.getJSONObject("contact");
            JSONArray reply = new JSONArray();
            reply.add(contact.getString("wechat"));
            reply.add(contact.getString("qcodefile"));
            reply.add(contact.getString("qcode"));
            return reply;
        });
        // 126: [service code]: the user id and the code the app drew, so support can find the request.
        server.register("Serve/servicecode", request -> {
            if (request.get("servcode").isEmpty()) {
                throw new StubServer.Fail(2, "服务码无效");
            }
            JSONArray reply = new JSONArray();
            reply.add(request.get("userid") + "-" + request.get("servcode"));
            return reply;
        });
        // 120: the user's paid orders, oldest first, each as [book name, price in yuan, book id,
        // trade number, time, valid date, "", "", payment channel (0 WeChat, 1 Alipay)].
        server.register("userdata/getpays", request -> {
            JSONArray reply = new JSONArray();
            for (JSONObject order : server.paidOrders(o -> o.getIntValue("userid") == request.getInt("userid"))) {
                JSONArray row = new JSONArray();
                row.add(server.book(order.getString("bookid")).getString("name"));
                row.add(String.format("%.2f元", order.getIntValue("price") / 100.0));
                row.add(order.getString("bookid"));
                row.add(order.getString("tradeno"));
                row.add(order.getString("time"));
                row.add(server.validDate(order.getString("time")));
                row.add("");
                row.add("");
                row.add(order.getIntValue("channel"));
                reply.add(row);
            }
            return reply;
        });
    }
}
