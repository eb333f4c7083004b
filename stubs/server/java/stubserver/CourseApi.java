package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The course: the symbols of the pronunciation unit, one word with its rules, examples and example
 * words, a word's exercises, and the scoring of a recording. Every symbol of the data's table is a
 * word; an entry under "words" gives it (or a word with no symbol) its own fields.
 */
final class CourseApi {
    /** Bytes of an AMR-NB frame, header included, by frame type; types 0-7 hold speech. */
    private static final int[] AMR_FRAME = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    private CourseApi() {
    }

    static void register(final StubServer server) {
        // 131: one row per symbol of the unit (0 id, 1 symbol, 2 rules, 3 category, 4-5 sound,
        // 8-9 video, 12-13 brush video, 18-20 examples, 22-24 phonetic and its sound); a unit with
        // no words answers an empty body.
        server.register("bookdata/wordlist3", request -> {
            JSONObject course = server.data.getJSONObject("course");
            JSONArray rows = new JSONArray();
            if (request.get("unitid").equals(course.getString("unit"))) {
                for (Object symbol : course.getJSONArray("symbols")) {
                    JSONObject word = word(course, ((JSONArray) symbol).getString(0));
                    JSONArray row = row(25);
                    row.set(0, ((JSONArray) symbol).getIntValue(0));
                    row.set(1, word.getString("en"));
                    row.set(2, String.join("\r\n", word.getJSONArray("rules").toJavaList(String.class)));
                    row.set(3, word.getString("category"));
                    media(server, row, 4, course.getString("sound"), 1);
                    media(server, row, 8, course.getString("video"), 1);
                    media(server, row, 12, word.getString("brush"), 1);
                    examples(server, row, 18, word.getJSONArray("examples"), course.getString("sound"));
                    row.set(22, word.getString("en"));
                    media(server, row, 23, course.getString("sound"), 1);
                    rows.add(row);
                }
            }
            return rows.isEmpty() ? null : rows;
        });
        // 169: [[0 en, 1 rules, 2 phonetic, 3-5 sound, 7-8 video, 11-12 brush video, 17-19
        // examples, 21 example words with their phonetics by line, 22-23 their sounds]].
        server.register("bookdata/oneword", request -> {
            JSONObject course = server.data.getJSONObject("course");
            JSONObject word = word(course, request.get("wordid"));
            JSONArray row = row(24);
            row.set(0, word.getString("en"));
            row.set(1, String.join("\r\n", word.getJSONArray("rules").toJavaList(String.class)));
            row.set(2, word.getString("en"));
            media(server, row, 3, course.getString("sound"), 1);
            row.set(5, course.getString("sound"));
            media(server, row, 7, course.getString("video"), 1);
            media(server, row, 11, word.getString("brush"), 1);
            examples(server, row, 17, word.getJSONArray("examples"), course.getString("sound"));
            StringBuilder lines = new StringBuilder();
            for (Object w : word.getJSONArray("words")) {
                lines.append(lines.length() > 0 ? "\r\n" : "").append(((JSONArray) w).getString(0))
                        .append("\r\n").append(((JSONArray) w).getString(1));
            }
            row.set(21, lines.toString());
            media(server, row, 22, course.getString("sound"), 2 * word.getJSONArray("words").size());
            JSONArray reply = new JSONArray();
            reply.add(row);
            return reply;
        });
        // 170: the word's exercises of the asked types ("(4,8,17)"), as rows [0 id, 1 type,
        // 3 question, 4 options, 6 answer, 7-8 sound, 9 notes]; count 0 means all, random 1 shuffles.
        server.register("exerdata/wordexercises", request -> {
            List<String> types = Arrays.asList(request.get("type").replaceAll("[()\\s]", "").split(","));
            JSONArray exercises = server.data.getJSONObject("course").getJSONObject("exercises").getJSONArray(request.get("wordid"));
            JSONArray rows = new JSONArray();
            for (Object o : exercises == null ? new JSONArray() : exercises) {
                JSONArray e = (JSONArray) o;
                if (types.contains(e.getString(1))) {
                    JSONArray row = row(10);
                    row.set(0, e.getIntValue(0));
                    row.set(1, e.getIntValue(1));
                    row.set(3, e.getString(2));
                    row.set(4, e.getString(3));
                    row.set(6, e.getString(4));
                    media(server, row, 7, e.getString(5), 1);
                    row.set(9, e.getString(6));
                    rows.add(row);
                }
            }
            if (request.get("random").equals("1")) {
                Collections.shuffle(rows);
            }
            int count = request.getInt("count");
            return count > 0 && count < rows.size() ? new JSONArray(rows.subList(0, count)) : rows;
        });
        // 129: [score]: the speech in the uploaded AMR recording against about 400 ms a word of its
        // text, 0 to 100; an empty recording scores 0.
        server.register("Ufiles/audioscore", request -> {
            byte[] amr = request.file == null ? new byte[0] : request.file;
            int speech = 0;
            if (amr.length > 6 && new String(amr, 0, 6, StandardCharsets.ISO_8859_1).equals("#!AMR\n")) {
                for (int i = 6; i < amr.length; i += AMR_FRAME[(amr[i] >> 3) & 15]) {
                    speech += ((amr[i] >> 3) & 15) < 8 ? 20 : 0;
                }
            }
            int words = request.fileText.replaceAll("<[^>]*>", " ").trim().split("\\s+").length;
            JSONArray reply = new JSONArray();
            reply.add(Math.min(100, speech * 100 / (400 * words)));
            return reply;
        });
    }

    /** The word: its symbol's table row (en, category, rules, one example word) and its own entry. */
    private static JSONObject word(JSONObject course, String id) throws StubServer.Fail {
        JSONObject word = new JSONObject();
        for (Object o : course.getJSONArray("symbols")) {
            JSONArray symbol = (JSONArray) o;
            if (symbol.getString(0).equals(id)) {
                word.put("en", symbol.getString(1));
                word.put("category", symbol.getString(2));
                word.put("rules", new JSONArray(Collections.singletonList(symbol.getString(2) + "：听示范，模仿口形和舌位。")));
                word.put("words", new JSONArray(Collections.singletonList(new JSONArray(symbol.subList(3, 5)))));
            }
        }
        JSONObject entry = course.getJSONObject("words").getJSONObject(id);
        if (entry == null && word.isEmpty()) {
            throw new StubServer.Fail(3, "单词不存在");
        }
        word.putAll(entry == null ? new JSONObject() : entry);
        word.putIfAbsent("words", new JSONArray());
        word.putIfAbsent("examples", new JSONArray());
        return word;
    }

    private static JSONArray row(int size) {
        return new JSONArray(new ArrayList<>(Collections.nCopies(size, (Object) "")));
    }

    /** Puts n times the file name ("##"-joined) at index and as often the files' address after it. */
    private static void media(StubServer server, JSONArray row, int index, String file, int n) {
        if (file != null && !file.isEmpty() && n > 0) {
            row.set(index, String.join("##", Collections.nCopies(n, file)));
            row.set(index + 1, String.join("##", Collections.nCopies(n, server.fileUrl())));
        }
    }

    /** Puts the examples as "en##zh" lines at index, and their sounds after it. */
    private static void examples(StubServer server, JSONArray row, int index, JSONArray examples, String sound) {
        StringBuilder lines = new StringBuilder();
        for (Object e : examples) {
            lines.append(lines.length() > 0 ? "\r\n" : "").append(((JSONArray) e).getString(0))
                    .append("##").append(((JSONArray) e).getString(1));
        }
        row.set(index, lines.toString());
        media(server, row, index + 1, sound, examples.size());
    }
}
