package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Device log-in and the book: what the app asks first. */
final class UserApi {
    private UserApi() {
    }

    static void register(final StubServer server) {
        // 97: one user per device id; a new device gets the next id, each log-in is counted.
        server.register("Serve/userlogin2", request -> {
            String device = request.get("deviceid");
            if (device.isEmpty()) {
                throw new StubServer.Fail(2, "设备号无效");
            }
            JSONObject user = server.users.computeIfAbsent(device, d -> {
                JSONObject u = new JSONObject();
                u.put("id", 10001 + server.users.size());
                u.put("logins", 0);
                return u;
            });
            user.put("logins", user.getIntValue("logins") + 1);
            JSONObject app = server.data.getJSONObject("app");
            JSONArray ads = new JSONArray();
            for (Object ad : server.data.getJSONArray("ads")) {
                JSONArray row = (JSONArray) ((JSONArray) ad).clone();
                row.add(server.fileUrl());
                ads.add(row);
            }
            JSONArray reply = new JSONArray();
            reply.add(user.getIntValue("id"));
            reply.add(user.getIntValue("logins"));
            reply.add(app.getIntValue("apkType"));
            reply.add(app.getString("apkFilename"));
            reply.add(app.getString("apkDetail"));
            reply.add(app.getIntValue("checkstatus"));
            reply.add(ads);
            reply.add("");
            reply.add(app.getString("wxAppSecret"));
            reply.add(app.getString("wxAppId"));
            return reply;
        });
        // 102: the book's features (0-19), type (20), details (22-29) and whether it is active (33).
        server.register("bookdata/bookinfo2", request -> {
            JSONObject book = server.book(request.get("bookid"));
            JSONArray reply = new JSONArray();
            reply.addAll(book.getJSONArray("features"));
            reply.add(book.getIntValue("booktype"));
            reply.add("");
            reply.add(book.getString("name"));
            reply.add(book.getString("grade"));
            reply.add(book.getString("photo"));
            reply.add(server.fileUrl());
            reply.add(book.getIntValue("price"));
            reply.add(book.getIntValue("sale_price"));
            reply.add(book.getString("ad_info"));
            reply.add(book.getString("detail"));
            reply.add("");
            reply.add("");
            reply.add("");
            reply.add(server.paidOrder(request.getInt("userid"), request.get("bookid")) == null ? 0 : 1);
            return reply;
        });
    }
}
