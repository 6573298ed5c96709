/*
 * Speaks text aloud through Android's TextToSpeech engine, which is created on the first speak
 * call. The engine starts asynchronously: until its init callback runs, one speak call waits in
 * pending, and the callback then either speaks it or rejects it. ready, failed and pending are
 * only touched under the plugin's monitor, through the synchronized methods and the synchronized
 * block in the callback. Utterance progress and stop report "done" or "error" events through
 * notifySafe.
 */
package com.talnetra.assistant;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

// 朗读插件：调用系统自带的「文字转语音」引擎，把文字念出来。
// 给网页用的方法有：
//   - speak({text,rate,pitch,language}) 开始朗读；朗读结束后会发一个 'done' 事件；
//   - stop() 立刻停止朗读。
@CapacitorPlugin(name = "DshTts")
public class DshTtsPlugin extends Plugin {

    private TextToSpeech tts = null;
    private boolean ready = false;     // 引擎是否准备好了、能用了
    private boolean failed = false;    // 引擎是否彻底起不来
    private String failReason = "";
    private PluginCall pending = null; // 引擎还在启动时，先把朗读请求存着，等它好了再念

    /**
     * With no activity the event is sent directly on the current thread instead of on the UI
     * thread.
     */
    private void notifySafe(final String event, final JSObject data) {
        Activity act = getActivity();
        if (act == null) { notifyListeners(event, data); return; }
        act.runOnUiThread(() -> notifyListeners(event, data));
    }

    /**
     * Runs with the lock held from speak, so the callback's synchronized block waits until speak
     * returns, by which time tts is assigned.
     */
    private void initTts() {
        if (tts != null) return;
        tts = new TextToSpeech(getContext(), status -> { synchronized (this) {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                ready = true;
                failed = false;
                try {
                    // 朗读进度监听：朗读结束或出错时通知网页
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) {}
                        // Fires for every finished utterance; the event carries no utterance id.
                        @Override public void onDone(String id) { JSObject d = new JSObject(); d.put("ok", true); notifySafe("done", d); }
                        @Override public void onError(String id) { JSObject d = new JSObject(); d.put("message", "语音引擎朗读出错"); notifySafe("error", d); }
                    });
                } catch (Exception ignored) {}
                // Only one speak request is held while the engine starts; a newer request
                // cancels the older one.
                if (pending != null) { PluginCall c = pending; pending = null; speakNow(c); }
            } else {
                // Since tts stays non-null, initTts never retries, and each later speak is
                // rejected at once with failReason.
                ready = false;
                failed = true;
                failReason = "设备上没有可用的语音引擎，请在系统设置中安装「文字转语音」服务";
                if (pending != null) { PluginCall c = pending; pending = null; c.reject(failReason); }
            }
        }});
    }

    /**
     * Speaks now if the engine is ready, rejects if it failed to start, and otherwise parks the
     * call until initialization ends.
     */
    @PluginMethod
    public synchronized void speak(PluginCall call) {
        initTts();
        if (ready) speakNow(call);
        else if (failed) call.reject(failReason);
        else { if (pending != null) pending.reject("朗读已取消"); pending = call; }
    }

    /**
     * Always called with the plugin's lock held, either from speak or from the init callback.
     */
    private void speakNow(PluginCall call) {
        String text = call.getString("text", "");
        float rate = call.getFloat("rate", 1.0f);
        float pitch = call.getFloat("pitch", 1.0f);
        String language = call.getString("language", "zh-CN");
        // Blank text such as "   " is rejected before the engine is touched.
        if (text == null || text.trim().isEmpty()) { call.reject("没有可朗读的内容"); return; }
        try {
            Locale locale = Locale.forLanguageTag(language == null ? "zh-CN" : language);
            int langResult = tts.setLanguage(locale);
            // If the requested language has no data, for example "fr-FR", it falls back to
            // Simplified Chinese and rejects only if that also fails.
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                int fb = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                if (fb == TextToSpeech.LANG_MISSING_DATA || fb == TextToSpeech.LANG_NOT_SUPPORTED) {
                    call.reject("语音引擎缺少中文语音数据，请在系统设置里下载中文语音包");
                    return;
                }
            }
            tts.setSpeechRate(rate);
            tts.setPitch(pitch);
            Bundle params = new Bundle();
            // QUEUE_FLUSH drops anything still being spoken; the timestamp id is what lets the
            // progress listener report onDone and onError.
            int res = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "zhixing-" + System.currentTimeMillis());
            JSObject ret = new JSObject();
            // Resolving means speech was queued, not finished; the end of speech arrives as a
            // "done" event.
            boolean ok = res == TextToSpeech.SUCCESS;
            ret.put("ok", ok);
            ret.put("reason", ok ? "" : "引擎返回错误码 " + res);
            if (ok) call.resolve(ret); else call.reject("朗读启动失败（错误码 " + res + "）");
        } catch (Exception e) {
            call.reject("朗读失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    @PluginMethod
    public synchronized void stop(PluginCall call) {
        if (tts != null) { try { tts.stop(); } catch (Exception ignored) {} }
        // Rejects any call still waiting for engine start, so it is never spoken later.
        if (pending != null) { pending.reject("朗读已取消"); pending = null; }
        // "done" is sent even when nothing was speaking, so the page can always reset its playback
        // state.
        JSObject d = new JSObject(); d.put("ok", true); notifySafe("done", d);
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the engine's resources when the plugin is destroyed.
        if (tts != null) tts.shutdown();
    }
}
