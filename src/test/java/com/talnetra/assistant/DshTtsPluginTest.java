/*
 * Runs DshTts through Page with Robolectric's shadow TextToSpeech, whose start each test triggers
 * by hand through engineStarts, so speak calls made before it are held. The tests check that a
 * newer held speak cancels an older one, that a failed start rejects held and later calls alike,
 * that an unavailable language falls back to simplified Chinese only when that is available, and
 * that stop resolves and emits done. Available languages are added per test through the shadow's
 * static addLanguageAvailability.
 */
package com.talnetra.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class DshTtsPluginTest {
    private final Page page = new Page();

    // Plays the device's engine, which reports its start to the plugin.
    private static ShadowTextToSpeech engineStarts(int status) {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Firing onInit is what releases the held speak calls; until then they get no answer.
        engine.getOnInitListener().onInit(status);
        return engine;
    }

    @Test
    public void speakIsHeldUntilTheEngineStartsThenSpokenAndDone() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        String done = page.listen("DshTts", "done");
        String replaced = page.call("DshTts", "speak", "{\"text\":\"hi\"}");
        String speak = page.call("DshTts", "speak", "{\"text\":\"hello\",\"rate\":1.5,\"language\":\"en-US\"}");
        // The replaced call is rejected before the engine has started.
        assertEquals("朗读已取消", page.error(replaced));
        ShadowTextToSpeech engine = engineStarts(TextToSpeech.SUCCESS);
        // On success reason is the empty string.
        assertEquals("{\"ok\":true,\"reason\":\"\"}", page.data(speak).toString());
        assertEquals("hello", engine.getLastSpokenText());
        assertEquals(Locale.US, engine.getCurrentLanguage());
        assertTrue(page.data(done).getBool("ok"));
    }

    @Test
    public void blankTextIsRejected() throws Exception {
        String speak = page.call("DshTts", "speak", "{\"text\":\"  \"}");
        engineStarts(TextToSpeech.SUCCESS);
        assertEquals("没有可朗读的内容", page.error(speak));
    }

    @Test
    public void anEngineThatCannotStartRejectsTheHeldCallAndTheNext() throws Exception {
        String held = page.call("DshTts", "speak", "{\"text\":\"你好\"}");
        engineStarts(TextToSpeech.ERROR);
        String reason = "设备上没有可用的语音引擎，请在系统设置中安装「文字转语音」服务";
        assertEquals(reason, page.error(held));
        // A call made after the failed start gets the same rejection without another onInit.
        assertEquals(reason, page.error(page.call("DshTts", "speak", "{\"text\":\"你好\"}")));
    }

    @Test
    public void anUnsupportedLanguageFallsBackToChineseOrIsRejectedWithoutIt() throws Exception {
        String speak = page.call("DshTts", "speak", "{\"text\":\"你好\",\"language\":\"fr-FR\"}");
        ShadowTextToSpeech engine = engineStarts(TextToSpeech.SUCCESS);
        // No language has been made available yet, so neither fr-FR nor the Chinese fallback can
        // be set.
        assertEquals("语音引擎缺少中文语音数据，请在系统设置里下载中文语音包", page.error(speak));
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        speak = page.call("DshTts", "speak", "{\"text\":\"你好\",\"language\":\"fr-FR\"}");
        assertTrue(page.data(speak).getBool("ok"));
        // The same engine, with no second onInit, now takes the fallback.
        assertEquals(Locale.SIMPLIFIED_CHINESE, engine.getCurrentLanguage());
    }

    @Test
    public void stopStopsTheEngineResolvesAndEmitsDone() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        String speak = page.call("DshTts", "speak", "{\"text\":\"你好\"}");
        ShadowTextToSpeech engine = engineStarts(TextToSpeech.SUCCESS);
        assertTrue(page.data(speak).getBool("ok"));
        // Added after speak resolved, so the done read here follows stop.
        String done = page.listen("DshTts", "done");
        assertNull(page.data(page.call("DshTts", "stop", "{}")));
        assertTrue(engine.isStopped());
        assertTrue(page.data(done).getBool("ok"));
    }
}
