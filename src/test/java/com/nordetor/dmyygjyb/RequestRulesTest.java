/*
 * Tests of how AsyncHttpPost filters replies. Each test registers a reply for one server path,
 * fires book_type with its own handler and records every Message that handler receives. Replies
 * whose function id or nonce does not fit the request are dropped, an error reply only shows its
 * message as a toast, an empty body reaches the handler with a negative what, and without a user
 * id the request is never sent.
 */
package com.nordetor.dmyygjyb;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.http.AsyncHttpPost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What AsyncHttpPost passes on to a screen's handler, and what it drops, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {
    /** An address of AsyncHttpPost (104, book types) that no screen asks for; each test answers it. */
    private static final String PATH = "bookdata/getbooktype";
    private final List<Message> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain copies the message, because the looper recycles the original after
            // handleMessage returns.
            received.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        Launcher.host();
        // A non-zero user id lets requests above 100 go out; the last test clears it again.
        MyApplication.m_User.m_ID = 10001;
    }

    /**
     * The counter sits in an array so that the lambdas can change it.
     */
    private final int[] asked = {0};

    /** Sends the request with the stand-in answering by the given function; waits for the reply. */
    private void ask(StubServer.Function reply) {
        int before = asked[0];
        // Each call registers the path again, wrapping the reply so that every request reaching
        // the server raises asked.
        Launcher.server.register(PATH, request -> {
            asked[0]++;
            return reply.handle(request);
        });
        AsyncHttpPost.getInstance(handler).book_type();
        // Polls in 100 ms steps, up to 10 s, until the server sees the request, then idles one
        // more second for the reply to reach the handler.
        for (int i = 0; i < 100 && asked[0] == before; i++) {
            Launcher.idle(100);
        }
        Launcher.idle(1000);
    }

    @Test
    public void repliesWithinFiveIdsAndTheNonceReachTheHandler() {
        ask(request -> {
            // 109 is five past the request's id of 104, still within range, so it reaches the
            // handler.
            request.replyFunc = 109;
            return new com.alibaba.fastjson.JSONArray();
        });
        assertEquals(1, received.size());
        assertEquals(109, received.get(0).what);
    }

    @Test
    public void errorsAndForeignRepliesReachNoHandler() {
        ask(request -> {
            throw new StubServer.Fail(7, "服务暂停");
        });
        assertEquals("服务暂停", ShadowToast.getTextOfLatestToast());
        ask(request -> {
            // 110 is six past 104, one too far, so it is dropped.
            request.replyFunc = 110;
            return new com.alibaba.fastjson.JSONArray();
        });
        ask(request -> {
            // A nonce other than the request's marks the reply as foreign.
            request.fields.put("nonce", "00000000");
            return new com.alibaba.fastjson.JSONArray();
        });
        assertTrue(received.isEmpty());
    }

    @Test
    public void anEmptyBodyReachesTheHandlerAsTheNegatedId() {
        ask(request -> null);
        assertEquals(1, received.size());
        // An id of 104 arrives as what = -104.
        assertEquals(-AsyncHttpPost.HTTP_FUNC_BOOK_TYPE, received.get(0).what);
    }

    @Test
    public void withoutAUserIdNothingAbove100IsSent() {
        MyApplication.m_User.m_ID = 0;
        // The stored preferences are cleared as well, so no UserID can be read back from them.
        RuntimeEnvironment.getApplication().getSharedPreferences("kaouyu", 0).edit().clear().commit();
        Launcher.server.register(PATH, request -> {
            asked[0]++;
            return new com.alibaba.fastjson.JSONArray();
        });
        AsyncHttpPost.getInstance(handler).book_type();
        Launcher.idle(1500);
        assertEquals(0, asked[0]);
        assertTrue(received.isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("用户信息无效"));
    }
}
