package com.talnetra.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

// Plays the web page: starts MainActivity as the launcher does, posts the messages that Capacitor's
// JS posts and reads the answers that the bridge evaluates in the WebView.
final class Page {
    /**
     * Bridge answers are evaluated as this call around a JSON object; next strips the prefix and
     * the closing parenthesis.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    final MainActivity activity;
    private final WebView webView;
    private int calls = 0;

    Page() {
        // The device's WebView, which Capacitor checks before it loads the app.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        // This must be set before the activity is built, because Capacitor checks it during setup.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    // Posts a plugin call, waits until the plugin thread has run it, and returns its callback id.
    String call(String pluginId, String methodName, String options) throws InterruptedException {
        // The ids c1, c2 and so on are unique within a Page, so each answer can be matched to its
        // call.
        String callbackId = "c" + ++calls;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                        + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        CountDownLatch ran = new CountDownLatch(1);
        // This task is queued behind the posted message on the plugin thread. If five seconds
        // pass, the method returns anyway.
        activity.getBridge().execute(ran::countDown);
        ran.await(5, TimeUnit.SECONDS);
        return callbackId;
    }

    String listen(String pluginId, String eventName) throws InterruptedException {
        // Every event of this name is answered under the addListener callback id, so data on this
        // id reads the next event.
        return call(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    JSObject data(String callbackId) throws Exception {
        return next(callbackId, true).getJSObject("data");
    }

    String error(String callbackId) throws Exception {
        return next(callbackId, false).getJSObject("error").getString("message");
    }

    // Runs the main looper a task at a time, for five seconds at most, until the next answer.
    private JSObject next(String callbackId, boolean success) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // The main looper can be idle while an answer is still coming from another thread, so
            // it polls rather than giving up.
            if (shadowOf(Looper.getMainLooper()).isIdle()) { Thread.sleep(5); continue; }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(FROM_NATIVE)) {
                // Evaluating an empty script replaces the last one, so the same answer is not read
                // twice.
                webView.evaluateJavascript("", null);
                JSObject answer = new JSObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                // Answers must come in order. An answer for another callback fails the test rather
                // than being skipped.
                assertEquals(js, callbackId, answer.getString("callbackId"));
                assertEquals(success, answer.getBool("success"));
                return answer;
            }
        }
        throw new AssertionError("no answer for " + callbackId);
    }
}
