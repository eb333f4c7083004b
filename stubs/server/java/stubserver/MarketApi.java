package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The app market's list of apps. */
final class MarketApi {
    private MarketApi() {
    }

    static void register(final StubServer server) {
        // 123: one row per app of the data file, for a logged-in user: id (0), name (1), file name (4),
        // download address (5, empty without a file), icon names joined by "##" (6), the icons'
        // address (7), web address (8), version, platform, size, downloads, rating (9-13).
        // Files and icons are the stand-in's own.
        server.register("Serve/applist", request -> {
            boolean known = false;
            for (JSONObject user : server.users.values()) {
                known |= user.getIntValue("id") == request.getInt("userid");
            }
            if (!known) {
                throw new StubServer.Fail(2, "用户无效");
            }
            JSONArray reply = new JSONArray();
            for (Object item : server.data.getJSONObject("market").getJSONArray("apps")) {
                JSONObject app = (JSONObject) item;
                String file = app.getString("file");
                JSONArray row = new JSONArray();
                row.add(app.getString("id"));
                row.add(app.getString("name"));
                row.add("");
                row.add("");
                row.add(file);
                row.add(file.isEmpty() ? "" : server.fileUrl() + "&filename=" + file);
                row.add(String.join("##", app.getJSONArray("icons").toJavaList(String.class)));
                row.add(server.fileUrl());
                row.add(app.getString("web"));
                row.add(app.getIntValue("version"));
                row.add(app.getIntValue("platform"));
                row.add(app.getIntValue("size"));
                row.add(app.getIntValue("downloads"));
                row.add(app.getIntValue("rating"));
                reply.add(row);
            }
            return reply;
        });
    }
}
