/*
 * Generates six looping ambient sounds procedurally and streams them through one mono 16-bit
 * AudioTrack on a background thread, and keeps volume, last mode, last duration and the auto-play
 * switch in a private SharedPreferences file. start() stops any current sound, builds a track,
 * requests duckable transient audio focus and launches a worker that fills 2048-sample buffers
 * from a per-mode Gen. The worker fades in, and fades out when a stop is requested or the timer
 * expires. stop() only flags and detaches the worker, which then releases its own track. Static
 * volatile fields carry state between callers and the worker.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import java.util.Random;

/**
 * 窗外环境音。六种纯程序化生成，不用音频文件，全部循环播放。
 *
 * 播放时请求可压低的短时音频焦点，开关时渐入渐出。
 */
public final class Sound {

    /**
     * Mode ids double as indexes into NAME, EM, SUB and COLOR, so these arrays must keep the same
     * length and order; start() maps any out-of-range mode to RAIN using NAME.length.
     */
    public static final int RAIN = 0, WAVE = 1, WIND = 2, NIGHT = 3, FIRE = 4, FAN = 5;
    public static final String[] NAME = {"下雨", "海浪", "林间的风", "虫鸣的夜", "旁边的火", "风扇白噪"};
    public static final String[] EM = {"🌧", "🌊", "🍃", "🦗", "🔥", "💨"};
    public static final String[] SUB = {
            "窗外下着那种不大不小的雨",
            "一下一下蹭着沙滩的那种浪",
            "树叶之间穿过去的风",
            "夏夜，远处有虫在叫",
            "木头偶尔响一声的火堆",
            "一间安静屋子里的空调声",
    };
    public static final int[] COLOR = {
            Pal.c(0xFF4BB3FD),
            Pal.c(0xFF3FA9C9),
            Pal.c(0xFF5AC8A8),
            Pal.c(0xFF9B7BFF),
            Pal.c(0xFFFFA940),
            Pal.c(0xFF7C9CFF),
    };

    private static final String SP = "nova_pet_sound";
    /**
     * Sample rate in Hz, used for the track and for turning seconds and frequencies into sample
     * counts in Gen; one second is 22050 samples.
     */
    private static final int SR = 22050;
    /**
     * Fade-in is timed from startedRt on elapsedRealtime, fade-out from reqStopAt on uptimeMillis;
     * each clock is only compared with itself.
     */
    private static final int FADE_IN_MS = 1400;
    private static final int FADE_OUT_MS = 1600;

    private Sound() {}

    private static android.content.SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public static float volume(Context c) {
        return sp(c).getFloat("vol", 0.60f);
    }

    public static void setVolume(Context c, float v) {
        // Out-of-range values are clamped to 0.05..1, so 1.3 stores 1 and 0 stores 0.05. A live
        // track also gets the new stereo volume, which multiplies with the gain already baked into
        // its samples at start.
        float clamped = Math.max(0.05f, Math.min(1f, v));
        sp(c).edit().putFloat("vol", clamped).apply();
        if (track != null) {
            try { track.setStereoVolume(clamped, clamped); } catch (Exception ignored) {}
        }
    }

    public static int lastMode(Context c) {
        return sp(c).getInt("mode", RAIN);
    }

    public static void setLastMode(Context c, int m) {
        sp(c).edit().putInt("mode", m).apply();
    }

    public static int lastMinutes(Context c) {
        return sp(c).getInt("min", 30);
    }

    public static void setLastMinutes(Context c, int m) {
        sp(c).edit().putInt("min", m).apply();
    }

    /** 专注开始时自动放对应环境音（用户可关）。 */
    public static boolean autoFocus(Context c) {
        return sp(c).getBoolean("auto_focus", true);
    }

    public static void setAutoFocus(Context c, boolean on) {
        sp(c).edit().putBoolean("auto_focus", on).apply();
    }

    /**
     * Assigned by start() and cleared by stopNoLock() under the class lock; the worker clears it
     * only while it still points to that worker's own track.
     */
    private static AudioTrack track;
    private static Thread worker;
    private static volatile boolean reqStop = false;
    private static volatile long startedRt;
    /**
     * Wall deadline in elapsedRealtime ms; 0 means no limit, and stopNoLock zeroes it.
     */
    private static volatile long stopAtRt;
    /**
     * Mode index being played, or -1 when nothing is; set by start and cleared by stopNoLock or
     * the finishing worker.
     */
    private static volatile int playing = -1;
    private static volatile float gainNow = 1f;
    private static long reqStopAt;
    private static AudioManager focusAm;
    private static Object focusReq;

    public static boolean playing() {
        return playing >= 0;
    }

    public static int current() {
        return playing;
    }

    /** 剩余秒数；无上限播放返回 -1；未在放返回 0。 */
    public static int remainSec() {
        if (playing < 0) return 0;
        if (stopAtRt <= 0) return -1;
        // Holds whole seconds despite its name: 90500 ms left gives 90. A deadline already passed
        // gives 0 until the worker clears playing.
        long ms = (stopAtRt - SystemClock.elapsedRealtime()) / 1000;
        return ms >= 0 ? (int) ms : 0;
    }

    private static void remember(Context c, int mode, int minutes) {
        sp(c).edit().putInt("mode", mode).putInt("min", minutes).apply();
    }

    public static synchronized boolean start(Context c, int mode, int minutes) {
        return start(c, mode, minutes, volume(c));
    }

    /**
     * @param minutes 不大于 0 表示无上限，由用户自己点停。
     */
    public static synchronized boolean start(Context c, int mode, int minutes, float gain) {
        if (mode < 0 || mode >= NAME.length) mode = RAIN;
        // Asking for the mode already playing returns at once, leaving the running timer and gain
        // as they are and storing nothing.
        if (playing == mode) return true;
        stopNoLock();
        remember(c, mode, minutes);
        // Start gain is clamped to 0.02..1, a lower floor than the 0.05 setVolume stores.
        final float volNow = Math.max(0.02f, Math.min(1f, gain));
        final int lockedMode = mode;
        try {
            int minBuf = AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Buffer sizes are in bytes and must hold whole 2-byte frames, so 11026 is 5513 mono
            // 16-bit samples, a quarter second at 22050 Hz; the track is never built with less.
            if (minBuf <= 0) minBuf = 11026;
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SR, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 11026), AudioTrack.MODE_STREAM);
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track = null;
                return false;
            }
        } catch (Exception e) {
            track = null;
            return false;
        }
        gainNow = volNow;
        reqStop = false;
        startedRt = SystemClock.elapsedRealtime();
        // Computed in long: 30 minutes gives startedRt + 1,800,000 ms; minutes of 0 or less mean
        // play until stopped.
        stopAtRt = minutes > 0 ? (startedRt + minutes * 60_000L) : 0;
        playing = mode;
        requestFocus(c);

        // The worker holds this local track, so a later start that replaces the static track
        // leaves it alone.
        final AudioTrack t = track;
        worker = new Thread(() -> {
            Gen gen = new Gen(lockedMode);
            short[] buf = new short[2048];
            try {
                t.play();
            } catch (Exception ignored) {}
            while (true) {
                // On timer expiry the worker starts its own fade-out exactly as an external stop
                // would.
                if (!reqStop && stopAtRt > 0
                        && SystemClock.elapsedRealtime() >= stopAtRt) {
                    reqStopAt = SystemClock.uptimeMillis();
                    reqStop = true;
                }
                // 渐入
                long sinceStart = SystemClock.elapsedRealtime() - startedRt;
                double fade = Math.min(1.0, sinceStart / (double) FADE_IN_MS);
                // 渐出，停止时取代渐入
                if (reqStop || Thread.currentThread().isInterrupted()) {
                    // Fade-out always starts from full level: 800 ms after the stop request fade
                    // is 1 − 800/1600 = 0.5, and at 1600 ms the loop ends.
                    long since = reqStopAt > 0 ? (SystemClock.uptimeMillis() - reqStopAt) : 0;
                    fade = 1.0 - (since / (double) FADE_OUT_MS);
                    if (fade <= 0) break;
                }
                // One buffer is 2048 samples, about 93 ms, so the fade gain moves in steps of that
                // size; samples are clipped to −1..1 before scaling to 16-bit.
                for (int i = 0; i < buf.length; i++) {
                    double s = gen.next() * volNow * fade;
                    if (s > 1) s = 1; else if (s < -1) s = -1;
                    buf[i] = (short) (s * 32767);
                }
                try {
                    // The blocking write paces the loop to playback speed; a failed write ends
                    // playback.
                    t.write(buf, 0, buf.length);
                } catch (Exception e) {
                    break;
                }
            }
            try { t.stop(); } catch (Exception ignored) {}
            try { t.release(); } catch (Exception ignored) {}
            // After a stop or a newer start the static track no longer matches, so an old worker
            // leaves shared state and the new sound's focus untouched.
            if (track == t) {
                track = null;
                playing = -1;
                reqStop = false;
                abandonFocus();
            }
        }, "nova-sound");
        worker.setPriority(Thread.NORM_PRIORITY - 1);
        worker.start();
        return true;
    }

    @SuppressWarnings("deprecation")
    private static void requestFocus(Context c) {
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            focusAm = am;
            // 环境音只要可被压低的短时焦点，不抢别的声音
            // Android 8 以上要 AudioFocusRequest，以下用旧 API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest req = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).build();
                focusReq = req;
                am.requestAudioFocus(req);
            } else {
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        } catch (Exception ignored) {}
    }

    @SuppressWarnings("deprecation")
    private static synchronized void abandonFocus() {
        AudioManager am = focusAm;
        // Clearing focusAm first makes repeated calls no-ops.
        if (am == null) return;
        focusAm = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusReq != null) am.abandonAudioFocusRequest((AudioFocusRequest) focusReq);
            } else {
                am.abandonAudioFocus(null);
            }
        } catch (Exception ignored) {}
        focusReq = null;
    }

    public static synchronized void stop() {
        stopNoLock();
    }

    /**
     * With a live worker this only signals it and detaches it, so the caller never waits out the
     * 1600 ms fade; without one, a leftover track is stopped and released directly.
     */
    private static void stopNoLock() {
        if (worker != null) {
            reqStopAt = SystemClock.uptimeMillis();
            reqStop = true;
            stopAtRt = 0;
            // The old worker fades out on its own track, so a new start need not wait for it.
            track = null;
            playing = -1;
            Thread old = worker;
            worker = null;
            try { old.interrupt(); } catch (Exception ignored) {}
        } else if (track != null) {
            try { track.stop(); track.release(); } catch (Exception ignored) {}
            track = null;
            playing = -1;
        }
        abandonFocus();
    }

    public static String brief(Context c) {
        if (!playing()) return "六种环境音，专注时可以自动放";
        int rem = remainSec();
        // Math.max guards the array index in case the worker sets playing to −1 between the
        // playing() check and here.
        String s = EM[Math.max(0, current())] + " " + NAME[Math.max(0, current())] + "放着";
        // Unlimited (−1) or expired (0) adds no suffix; 125 s shows whole minutes, 2, and 45 s
        // shows seconds.
        if (rem > 0) {
            if (rem >= 60) s += "，还有 " + (rem / 60) + " 分钟停";
            else s += "，还有 " + rem + " 秒停";
        }
        return s;
    }

    /**
     * 各档生成器：白噪声经简单滤波，再加上周期调制和随机事件。
     */
    private static final class Gen {
        private final int mode;
        /**
         * Per-mode filter state: lp1..lp3 are one-pole low-passes, brown is leaky-integrated
         * noise, env a decaying event envelope, band and low a state-variable filter with cutoff
         * fc in Hz.
         */
        double lp1, lp2, lp3, brown, env, envV, band, fc, low;
        /**
         * t counts samples since construction; nextEvent is the sample index of the next random
         * event.
         */
        long t, nextEvent;
        int pulseLeft, pulsePos;
        final Random rnd = new Random();
        /**
         * The first event falls 800..1999 samples, about 36..91 ms, after start.
         */
        Gen(int m) { mode = m; nextEvent = rnd.nextInt(1200) + 800; }

        double next() {
            t++;
            // Uniform white noise in [−1, 1) feeds every mode; the default branch covers RAIN.
            double w = rnd.nextDouble() * 2 - 1;
            switch (mode) {
                case WAVE:   return wave(w);
                case WIND:   return wind(w);
                case NIGHT:  return night(w);
                case FIRE:   return fire(w);
                case FAN:    return fan(w);
                default:     return rain(w);
            }
        }

        private double rain(double w) {
            lp1 += (w - lp1) * 0.34; lp2 += (lp1 - lp2) * 0.34; lp3 += (w - lp3) * 0.75;
            double out = lp2 * 1.9 + lp3 * 0.22;
            // Every 1500..5499 samples an 1100 Hz ping restarts at envelope 1 and decays by 0.9955
            // per sample until below 0.002, about 1378 samples or 62 ms.
            if (t >= nextEvent) { nextEvent = t + 1500 + rnd.nextInt(4000); env = 1; }
            if (env > 0.002) {
                out += Math.sin(t * 2 * Math.PI * 1100 / SR) * env * 0.16;
                env *= 0.9955;
            }
            return out;
        }

        private double wave(double w) {
            // Dividing by 1 + k leaks the integrator so brown stays bounded while keeping mostly
            // low frequencies.
            brown = (brown + 0.022 * w) / 1.022;
            lp1 += (brown - lp1) * 0.05;
            // Swell cycles every 9 seconds between 0.3 and 1.0.
            double swell = 0.3 + 0.7 * (0.5 + 0.5 * Math.sin(t * 2 * Math.PI / (SR * 9.0)));
            return lp1 * 7.0 * swell + (w - lp1) * 0.05;
        }

        private double wind(double w) {
            if (fc <= 0) fc = 420;
            // Per-sample drift ranges from −0.018 to +0.09 Hz, then fc is clamped to 180..1500 Hz.
            fc += (0.6 + 0.9 * Math.sin(t * 2 * Math.PI / (SR * 11.0))) * 0.06;
            if (fc < 180) fc = 180; if (fc > 1500) fc = 1500;
            // Tuning coefficient of a Chamberlin state-variable filter; at fc 420 Hz, f =
            // 2·sin(π·420/22050) ≈ 0.12, and q 0.62 is its damping.
            double f = Math.sin(Math.PI * fc / SR) * 2;
            double q = 0.62;
            low += f * band; double high = w - low - q * band; band += f * high;
            double swell = 0.35 + 0.65 * (0.5 + 0.5 * Math.sin(t * 2 * Math.PI / (SR * 6.5)));
            return (band * 0.55 + low * 0.5) * 1.5 * swell;
        }

        private double night(double w) {
            brown = (brown + 0.03 * w) / 1.03;
            lp1 += (brown - lp1) * 0.06;
            double out = lp1 * 3.2;
            if (t >= nextEvent) {
                // Chirp bursts come 11025..33074 samples (0.5..1.5 s) apart, each 4..7 pulses.
                nextEvent = t + 11025 + rnd.nextInt(22050);
                pulseLeft = 4 + rnd.nextInt(4); pulsePos = 0;
            }
            if (pulseLeft > 0) {
                // Each pulse sounds for 286 samples, about 13 ms, under a sine-hump envelope on a
                // 4300 Hz tone, then one silent sample while the counter resets.
                int dur = 286; pulsePos++;
                if (pulsePos > dur) { pulsePos = 0; pulseLeft--; }
                else {
                    double e = Math.sin(Math.PI * pulsePos / dur);
                    out += e * Math.sin(t * 2 * Math.PI * 4300 / SR) * 0.13;
                }
            }
            lp2 += (w - lp2) * 0.5;
            out += lp2 * 0.02;
            return out;
        }

        private double fire(double w) {
            brown = (brown + 0.018 * w) / 1.018;
            lp1 += (brown - lp1) * 0.06;
            // Two slow sines with 1.7 s and 0.31 s periods keep the crackle factor between 0.5 and
            // 1.1.
            double crackle = 0.8 + 0.2 * Math.sin(t * 2 * Math.PI / (SR * 1.7))
                    + 0.1 * Math.sin(t * 2 * Math.PI / (SR * 0.31));
            double out = lp1 * 6.0 * crackle;
            // Pops every 2000..10999 samples add a noise burst decaying by 0.9993 per sample until
            // below 0.003, about 8300 samples or 0.38 s.
            if (t >= nextEvent) { nextEvent = t + 2000 + rnd.nextInt(9000); env = 1; }
            if (env > 0.003) {
                out += (rnd.nextDouble() * 2 - 1) * env * 0.5;
                env *= 0.9993;
            }
            return out;
        }

        private double fan(double w) {
            brown = (brown + 0.02 * w) / 1.02;
            lp1 += (w - lp1) * 0.2;
            // A 96 Hz hum at 0.1 amplitude, scaled by a 2.3 s rumble swinging between 0.84 and
            // 1.0.
            double hum = 0.1 * Math.sin(t * 2 * Math.PI * 96 / SR);
            double rumble = 0.92 + 0.08 * Math.sin(t * 2 * Math.PI / (SR * 2.3));
            return (brown * 1.2 + lp1 * 1.4 + hum) * rumble;
        }
    }
}
