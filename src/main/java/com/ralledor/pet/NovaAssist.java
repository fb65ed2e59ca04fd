/*
 * Acts as the system assistant entry point: when the system shows a session, it queues a hide on
 * the main thread and starts TalkActivity, so no session UI stays up. settingsIntent gives callers
 * an intent for the voice input settings page, with fallbacks if building it throws.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

/**
 * 系统助理入口：被系统唤起助理时触发。
 * 只负责把 App 的对话页拉起来。
 */
public class NovaAssist extends VoiceInteractionService {

    /**
     * One handler on the main looper shared by every session, so each queued hide runs on the main
     * thread.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    @Override
    public void onReady() {
        super.onReady();
    }

    /** 系统设置里「语音输入」页的 intent；没有就退到「辅助功能」/ 总设置。 */
    public static Intent settingsIntent() {
        // Every intent returned gets FLAG_ACTIVITY_NEW_TASK so it can be started from a context
        // that is not an activity.
        try {
            Intent i = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return i;
        } catch (Throwable ignored) {}
        try {
            Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return i;
        } catch (Throwable ignored) {}
        return new Intent(Settings.ACTION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static final class SessSvc extends VoiceInteractionSessionService {
        @Override
        public VoiceInteractionSession onNewSession(Bundle args) {
            // If building the session throws, null is returned to the system.
            try { return new Sess(this); } catch (Throwable e) { return null; }
        }
    }

    public static final class Sess extends VoiceInteractionSession {
        public Sess(Context c) { super(c); }

        @Override
        public void onShow(Bundle args, int showFlags) {
            Context c = getContext();
            // The hide is queued rather than called directly, so it runs after onShow returns;
            // NEW_TASK lets the session context start an activity, and CLEAR_TOP drops activities
            // above an existing TalkActivity in its task.
            try {
                H.post(new Runnable() { @Override public void run() {
                    try { Sess.this.hide(); } catch (Throwable ignored) {}
                }});
                // 顶起 TalkActivity
                c.startActivity(new Intent(c, TalkActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (Throwable ignored) {}
        }

        @Override
        public void onHide() {
            // The base onHide call is wrapped so an error inside it never escapes the session.
            try { super.onHide(); } catch (Throwable ignored) {}
        }
    }
}
