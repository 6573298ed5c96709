/*
 * Runs DshHttpStream through Page against a local HttpServer that echoes each request as lines,
 * checking that every line becomes a chunk event carrying the stream id and is followed by done,
 * and that a bad status, a dead server or an abort ends in an error event instead. The listeners
 * are added in serve before any stream starts, and release is shared by the /hold handler and the
 * test that aborts it.
 */
package com.talnetra.assistant;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DshHttpStreamPluginTest {
    private final Page page = new Page();
    /**
     * The /hold handler waits on this; stop counts it down too, so a handler never sits out its
     * five seconds after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String chunk, done, error;

    // A server on this machine that answers each request with its method, X-Note header and body,
    // a line each; /fail answers 500, and /hold keeps the stream open until the test releases it, then
    // sends one more line.
    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // With no X-Note header getFirst gives null, so a GET with no headers echoes
            // "GET\nnull\n" and no body line.
            String answer = exchange.getRequestMethod() + "\n" + exchange.getRequestHeaders().getFirst("X-Note")
                    + "\n" + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // A length of 0 sends the body chunked, so each flushed line can reach the client
            // while the stream stays open.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.getBytes(UTF_8));
                out.flush();
                if (path.equals("/hold") && release.await(5, TimeUnit.SECONDS)) out.write("more\n".getBytes(UTF_8));
            } catch (Exception ignored) {
            }
        });
        server.start();
        chunk = page.listen("DshHttpStream", "chunk");
        done = page.listen("DshHttpStream", "done");
        error = page.listen("DshHttpStream", "error");
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private String start(String path, String options) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // The options follow the url as JSON members; the call resolves with the id that tags
        // every later event.
        String start = page.call("DshHttpStream", "start", "{\"url\":\"" + url + "\"," + options + "}");
        return page.data(start).getString("id");
    }

    @Test
    public void postSendsBodyAndHeadersThenEachLineIsAChunkThenDone() throws Exception {
        String id = start("/", "\"body\":\"{\\\"q\\\":\\\"你好\\\"}\",\"headers\":{\"X-Note\":\"n1\"}");
        for (String line : new String[] {"POST", "n1", "{\"q\":\"你好\"}"}) {
            assertEquals("{\"chunk\":\"" + line.replace("\"", "\\\"") + "\\n\",\"id\":\"" + id + "\"}",
                    page.data(chunk).toString());
        }
        assertEquals("{\"id\":\"" + id + "\"}", page.data(done).toString());
    }

    @Test
    public void getSendsNoBody() throws Exception {
        start("/", "\"method\":\"GET\",\"body\":\"ignored\"");
        assertEquals("GET\n", page.data(chunk).getString("chunk"));
        // Under GET the body is not sent, so done comes straight after these two lines with no
        // third chunk.
        assertEquals("null\n", page.data(chunk).getString("chunk"));
        page.data(done);
    }

    @Test
    public void anHttpErrorStatusOrANetworkFailureIsAnErrorEvent() throws Exception {
        String id = start("/fail", "\"method\":\"GET\"");
        assertEquals("{\"message\":\"HTTP 500\",\"id\":\"" + id + "\"}", page.data(error).toString());
        // With the server gone the next connection fails; only the id is checked, since the
        // message comes from the network error.
        server.stop(0);
        id = start("/", "\"method\":\"GET\"");
        assertEquals(id, page.data(error).getString("id"));
    }

    @Test
    public void aMissingUrlIsRejected() throws Exception {
        assertEquals("缺少 url", page.error(page.call("DshHttpStream", "start", "{}")));
    }

    @Test
    public void abortStopsAnOpenStream() throws Exception {
        String id = start("/hold", "\"method\":\"GET\"");
        page.data(chunk);
        page.data(chunk);
        assertNull(page.data(page.call("DshHttpStream", "abort", "{\"id\":\"" + id + "\"}")));
        // The handler is released only after the abort, so the expected outcome is an error event
        // for the id, not a "more" chunk or done.
        release.countDown();
        assertEquals(id, page.data(error).getString("id"));
    }
}
