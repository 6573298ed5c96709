/*
 * Runs an HTTP request through OkHttp and streams the response body back to the web page line by
 * line as events. start resolves at once with a generated id and then enqueues the call. The
 * callback emits "chunk" events while reading and finishes with a "done" or "error" event, each
 * tagged with that id through post. The active map is shared by start, the callback and abort, so
 * abort can find and cancel a running call by its id.
 */
package com.talnetra.assistant;

import android.app.Activity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

// 流式请求：走 OkHttp，服务器响应一到就把每一行发回给网页。
// 读数据超时设为 0（无限），连接不会因为等待太久而被掐断。
@CapacitorPlugin(name = "DshHttpStream")
public class DshHttpStreamPlugin extends Plugin {

    /**
     * Every non-GET body is sent with this UTF-8 JSON content type.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    // 第一个参数=等待连接超时，第二个=读数据超时（0=无限，永远不断）。
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    // 当前正在进行的请求，按编号存起来，方便中途停止它。
    private final ConcurrentHashMap<String, Call> active = new ConcurrentHashMap<>();
    /**
     * Gives ids "s1", "s2" and so on; the first call to incrementAndGet returns 1.
     */
    private final AtomicInteger counter = new AtomicInteger(0);

    @PluginMethod
    public void start(PluginCall call) {
        String url = call.getString("url");
        if (url == null) { call.reject("缺少 url"); return; }
        // A missing body becomes an empty string, so a POST without body still sends a zero-length
        // JSON body.
        String bodyStr = call.getString("body", "");
        // The method string is passed to OkHttp unchanged.
        String method = call.getString("method", "POST");

        JSObject headersObj = call.getObject("headers");
        String id = "s" + counter.incrementAndGet();

        Request.Builder rb = new Request.Builder().url(url);
        if (headersObj != null) {
            Iterator<String> it = headersObj.keys();
            while (it.hasNext()) {
                String k = it.next();
                // header() replaces any earlier value with the same name, and optString turns
                // non-string values into text.
                rb.header(k, headersObj.optString(k));
            }
        }
        RequestBody rbody = null;
        // OkHttp forbids a body on GET and requires one on POST, so GET gets null and every other
        // method gets a body, even an empty one.
        if (!"GET".equalsIgnoreCase(method)) {
            rbody = RequestBody.create(bodyStr.getBytes(StandardCharsets.UTF_8), JSON);
        }
        rb.method(method, rbody);

        Call httpCall = client.newCall(rb.build());
        // Registered before enqueue, so an abort that arrives right after the id reaches the page
        // still finds the call.
        active.put(id, httpCall);
        // 先把编号告诉网页，网页可以用这个编号来停止它
        JSObject ret = new JSObject();
        ret.put("id", id);
        // The promise carries only the id; all data arrives later as events, so the page must
        // listen for chunk, done and error and match them by id.
        call.resolve(ret);

        httpCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call ignored, IOException e) {
                // Removed before posting, so the id is no longer abortable once its error is
                // reported.
                active.remove(id);
                post(id, "error", new JSObject().put("message",
                        e.getMessage() == null ? "网络错误" : e.getMessage()));
            }

            @Override
            public void onResponse(Call ignored, Response resp) {
                // Try-with-resources closes the response and its body on every path, which
                // releases the connection.
                try (Response r = resp) {
                    // A non-2xx status such as 404 reports "HTTP 404" without reading the body.
                    if (!r.isSuccessful()) {
                        active.remove(id);
                        post(id, "error", new JSObject().put("message", "HTTP " + r.code()));
                        return;
                    }
                    ResponseBody respBody = r.body();
                    if (respBody == null) {
                        active.remove(id);
                        post(id, "done", new JSObject());
                        return;
                    }
                    BufferedSource src = respBody.source();
                    String line;
                    // 一行一行往网页发
                    while ((line = src.readUtf8Line()) != null) {
                        // readUtf8Line strips "\n" or "\r\n", so the separator is put back for the
                        // page to rejoin text; for example, "a\n\nb" arrives as "a\n", "\n" and
                        // "b\n".
                        post(id, "chunk", new JSObject().put("chunk", line + System.lineSeparator()));
                    }
                    active.remove(id);
                    post(id, "done", new JSObject());
                } catch (IOException e) {
                    active.remove(id);
                    post(id, "error", new JSObject().put("message", e.getMessage()));
                }
            }
        });
    }

    @PluginMethod
    public void abort(PluginCall call) {
        String id = call.getString("id");
        if (id != null) {
            // Unknown or already finished ids return null and are ignored; the call resolves
            // either way.
            Call c = active.remove(id);
            if (c != null) c.cancel();
        }
        call.resolve();
    }

    // 把事件和数据发回给网页
    private void post(String id, String event, JSObject data) {
        // Adds the stream id to the payload so listeners can tell concurrent streams apart; if
        // there is no activity, the event is not delivered.
        data.put("id", id);
        Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override public void run() { notifyListeners(event, data); }
            });
        }
    }
}
