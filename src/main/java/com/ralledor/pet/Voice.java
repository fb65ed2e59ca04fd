/*
 * Speaks Chinese text through one shared static TextToSpeech engine. speak and say clean the text
 * with tidy, then post work to the main looper; if the engine is not ready, the sentence is parked
 * in pending and warm creates the engine. The engine's init callback picks a Chinese locale and
 * then speaks the parked sentence. speakNow applies rate, pitch and volume from Prefs and
 * schedules idleReleaser, which frees the engine after 15 quiet seconds; stop and release schedule
 * the unconditional releaser instead. releaseNow resets every field, so the next sentence starts a
 * fresh init.
 */
package com.ralledor.pet;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Voice — 中文 TTS。
 *
 *  - 用系统自带 TextToSpeech；优先中文区域，不行再试中文的系统默认区域。
 *  - 不缓存音频；每次直接送给 TTS 引擎，新的一句会打断上一句（QUEUE_FLUSH）。
 *  - 省电：引擎实例空闲 IDLE_RELEASE_MS 后自动 shutdown，下次有人讲再懒加载。
 *  - speak()：开关关掉或安静时段 → 不开口。
 */
public final class Voice {
    private Voice() {}

    private static final long IDLE_RELEASE_MS = 15_000;
    private static TextToSpeech tts = null;
    private static Context app = null;
    private static volatile boolean ready = false;
    private static volatile boolean initing = false;
    /**
     * Only one sentence is held, so a second speak before init finishes overwrites the first.
     */
    private static String pending = null;            // TTS 还没 ready 时暂存，初始化好后立即读这条
    /**
     * These record the last rate and pitch sent to the engine; -1 makes the first speakNow after
     * an init apply both.
     */
    private static float lastRate = -1f;
    private static float lastPitch = -1f;
    private static final android.os.Handler H = new android.os.Handler(android.os.Looper.getMainLooper());
    private static final Runnable releaser = new Runnable() { @Override public void run() { releaseNow(); } };
    private static final Runnable idleReleaser = new Runnable() { @Override public void run() {
        // While the engine is still talking, this check reposts itself every 15 seconds, so a long
        // sentence is not cut off by the idle release.
        if (tts != null && tts.isSpeaking()) { H.postDelayed(this, IDLE_RELEASE_MS); return; }
        releaseNow();
    } };

    /** 懒加载 TTS 实例：已 ready 或正在初始化时不重复创建。 */
    public static void warm(Context c) {
        // The ready and initing flags stop a second engine from being created while one is alive
        // or starting; a leftover instance that never became ready is shut down before it is
        // replaced.
        if (c == null || ready || initing) return;
        app = c.getApplicationContext();
        initing = true;
        if (tts != null) try { tts.shutdown(); } catch (Exception ignored) {}
        try {
            tts = new TextToSpeech(app, new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    initing = false;
                    // On failure, pending is left in place and initing is cleared, so the next
                    // speak or say calls warm again.
                    if (status != TextToSpeech.SUCCESS || tts == null) { ready = false; return; }
                    // 用中文区域；不支持时回退到中文的系统默认区域
                    ready = pickChineseVoice();
                    if (ready && pending != null) {
                        String s = pending; pending = null; speakNow(s);
                    }
                }
            });
        } catch (Exception e) { initing = false; ready = false; }
    }

    /**
     * 把这一句念出来。返回 false = 没有安排朗读（空文本 / 开关关 / 安静时段）。
     */
    public static boolean speak(Context c, final String text) {
        if (c == null || text == null) return false;
        final String s = tidy(text);
        if (s.isEmpty()) return false;
        Prefs p = new Prefs(c);
        if (!p.ttsOn()) return false;                      // 用户关了语音 → 不开口
        if (Mind.isQuiet(c)) return false;                 // 安静时段不开口
        // Cancelling both release timers keeps a release that is already scheduled from shutting
        // the engine down before this sentence is spoken.
        H.removeCallbacks(releaser);
        H.removeCallbacks(idleReleaser);
        H.post(new Runnable() { @Override public void run() {
            // 还没 ready 就记 pending 去 warm，初始化完成后再读，不丢这一句。
            if (!ready) {
                if (app == null) app = c.getApplicationContext();
                pending = s;
                warm(c);
                return;
            }
            speakNow(s);
        }});
        // A true result only means the sentence was queued; it still goes unspoken if init fails
        // or no Chinese voice is accepted.
        return true;
    }

    /** 与 speak() 相同，但不检查语音开关和安静时段。 */
    public static boolean say(Context c, final String text) {
        if (c == null || text == null) return false;
        final String s = tidy(text);
        if (s.isEmpty()) return false;
        H.removeCallbacks(releaser);
        H.removeCallbacks(idleReleaser);
        H.post(new Runnable() { @Override public void run() {
            if (!ready) {
                if (app == null) app = c.getApplicationContext();
                pending = s;
                warm(c);
                return;
            }
            speakNow(s);
        }});
        return true;
    }

    public static void stop() {
        H.removeCallbacks(releaser);
        // This is posted so it runs after any speak already queued on the main looper; clearing
        // pending also drops a sentence that is waiting for init.
        H.post(new Runnable() { @Override public void run() {
            pending = null;
            if (tts != null) try { tts.stop(); } catch (Exception ignored) {}
            // 停了就安排释放；避免它一直占着
            H.postDelayed(releaser, 2000L);
        }});
    }

    public static void release(Context c) {
        H.removeCallbacks(releaser);
        // c 为 null 时立即释放，否则稍后释放
        H.postDelayed(releaser, (c == null ? 0 : 3000L));
    }

    /** TTS 是否已就绪（中文可用）。 */
    public static boolean ready() { return ready; }
    // 与 ready() 相同。
    public static boolean chineseOk() { return ready; }

    private static void releaseNow() {
        if (tts != null) {
            try { tts.stop(); } catch (Exception ignored) {}
            try { tts.shutdown(); } catch (Exception ignored) {}
        }
        // Resetting lastRate and lastPitch makes the next engine instance receive the preferred
        // rate and pitch again.
        tts = null; ready = false; initing = false; pending = null;
        lastRate = -1f; lastPitch = -1f;
    }

    // 中文区域可用就用；不行 → 试系统默认区域（仅当它是中文）；再不行返回 false
    private static boolean pickChineseVoice() {
        if (tts == null) return false;
        try {
            int r = tts.setLanguage(Locale.CHINA);
            // Any setLanguage status other than missing data or not supported, such as an
            // available language or country variant, counts as success.
            if (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED) return true;
            // 系统默认区域是中文时也允许用
            Locale d = Locale.getDefault();
            // The default locale is tried only when its language is "zh", so a non-Chinese voice
            // is never chosen and ready stays false instead.
            if (d != null && "zh".equals(d.getLanguage())) {
                r = tts.setLanguage(d);
                if (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private static void speakNow(String s) {
        if (tts == null || !ready) return;
        // By the time ready is true, warm has already set app, so Prefs is built from the
        // application context.
        Prefs p = new Prefs(app == null ? null : app);
        float rate = p.ttsRate();
        float pitch = p.ttsPitch();
        try {
            // Example: a stored rate of 3.0 is sent as 2.0, but lastRate records 3.0, so an
            // unchanged preference is not sent again.
            if (rate != lastRate) { tts.setSpeechRate(clamp(rate, 0.5f, 2.0f)); lastRate = rate; }
            if (pitch != lastPitch) { tts.setPitch(clamp(pitch, 0.5f, 2.0f)); lastPitch = pitch; }
        } catch (Exception ignored) {}
        try {
            Bundle b = new Bundle();
            b.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, clamp(p.ttsVolume(), 0.1f, 1.0f));
            // QUEUE_FLUSH drops whatever the engine is saying, so the newest sentence always wins.
            tts.speak(s, TextToSpeech.QUEUE_FLUSH, b, "nova");
        } catch (Exception ignored) {}
        // 读完这句再定一个空闲释放
        H.removeCallbacks(releaser);
        H.removeCallbacks(idleReleaser);
        // The 15 s idle timer starts when the sentence is handed to the engine and is pushed
        // back while the engine is still speaking.
        H.postDelayed(idleReleaser, IDLE_RELEASE_MS);
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /** 清理成适合朗读的文本：只留汉字、字母、数字和常用标点，换行/波浪号/破折号变成逗号。 */
    public static String tidy(String raw) {
        if (raw == null) return "";
        StringBuilder b = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // Characters that are neither kept nor mapped, such as emoji, are dropped; for
            // example, "你好\n\n世界~" builds "你好，，世界，", which the later pass collapses to "你好，世界，".
            if (keep(ch)) b.append(ch);
            else if (ch == '\n') b.append('，');
            else if (ch == '～' || ch == '~') b.append('，');
            else if (ch == '—' || ch == '-' || ch == '–') b.append('，');
        }
        // 折叠空白 & 重复标点
        String s = b.toString().replaceAll("[ \t]+", " ").trim().replaceAll("，+", "，").replaceAll("^[，。！？、,]+", "");
        // 截长：超过 130 字就截到最近标点；标点太靠前则截 130 字并补省略号。
        if (s.length() > 130) {
            // Example: a 200-character text is cut to its first 130 characters; if the last 。！？ or
            // ， is at index 90, the text ends there with 91 characters, but if it is at index 40
            // or earlier, or absent, "…" is appended to the 130 characters.
            s = s.substring(0, 130);
            int cut = Math.max(s.lastIndexOf('。'), Math.max(s.lastIndexOf('！'), Math.max(s.lastIndexOf('？'), s.lastIndexOf('，'))));
            if (cut > 40) s = s.substring(0, cut + 1); else s += "…";
        }
        return s.trim();
    }

    private static boolean keep(char ch) {
        // These two ranges cover the CJK Unified Ideographs block and its Extension A; spaces are
        // kept so that words in Latin text stay apart after whitespace is collapsed.
        if (ch >= '一' && ch <= '鿿') return true;  // CJK
        if (ch >= '㐀' && ch <= '䶿') return true;
        if (ch >= 'a' && ch <= 'z') return true;
        if (ch >= 'A' && ch <= 'Z') return true;
        if (ch >= '0' && ch <= '9') return true;
        if (ch == ' ') return true;
        return ("，。！？、：；,.!?:;%℃°".indexOf(ch) >= 0);
    }
}
