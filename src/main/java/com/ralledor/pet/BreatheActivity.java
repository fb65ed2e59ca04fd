/*
 * Runs a timed breathing loop on the main thread. next() moves through 吸, 停, 呼 on a Handler that
 * posts step after each phase's duration, while an animator grows Ring.f toward 1 during 吸 and
 * shrinks it toward 0 during 呼. Finishing a 呼 phase records a round through Breathe.done. onResume
 * restarts from 吸 unless the user paused with a tap, and onPause stops everything, so no round is
 * counted while the page is away.
 */
package com.ralledor.pet;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 呼吸一下：跟着圆环吸、停、呼，走完一轮记一轮；想停随时走。 */
public class BreatheActivity extends BaseActivity {

    private static final String[] WORD = {"吸", "停", "呼"};
    /**
     * Indexed by phase, in the same order as WORD.
     */
    private static final long[] MS = {Breathe.IN_MS, Breathe.HOLD_MS, Breathe.OUT_MS};

    private Ring ring;
    private TextView count;
    private final Handler h = new Handler(Looper.getMainLooper());
    private ValueAnimator anim;
    /** -1 while stopped, else the phase now showing (0 吸, 1 停, 2 呼). */
    private int phase = -1;
    private boolean paused;
    /**
     * One Runnable instance, so removeCallbacks(step) cancels exactly the one posted.
     */
    private final Runnable step = this::next;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        page.setPadding(pad, pad, pad, pad);
        sv.addView(page);
        setContentView(sv);
        page.addView(Ui.pageHeader(this, "呼吸一下", "跟着圆环吸停呼", v -> finish()));

        Ui.Card k = Ui.card(this, "跟着它走", "涨起来吸，停一停，落下去呼");
        ring = new Ring(this);
        ring.setOnClickListener(v -> {
            paused = !paused;
            if (paused) stop(); else start();
        });
        k.body.addView(ring, new LinearLayout.LayoutParams(-1, Ui.dp(this, 300)));
        count = new TextView(this);
        count.setTextSize(13);
        count.setTextColor(Pal.sub());
        count.setGravity(android.view.Gravity.CENTER);
        k.body.addView(count, new LinearLayout.LayoutParams(-1, -2));
        page.addView(k.root);
        page.addView(Ui.tipBlock(this,
                "★别数拍子，看着圆就行：涨起来吸 4 秒，停 4 秒，落下去呼 6 秒。\n"
              + "★走完一整轮才记一轮；想停随时走，它不记你半途而废。\n"
              + "★点一下圆环暂停，再点接着来。"));
        showCount();
    }

    @Override protected void onResume() {
        super.onResume();
        // Because stop() reset phase to -1, this starts again at 吸; a round interrupted earlier is
        // not counted.
        if (!paused) start();
    }

    @Override protected void onPause() {
        super.onPause();
        stop();
    }

    private void start() {
        // Stopping first clears any pending step and sets phase to -1, so next() moves to 0
        // without counting a round.
        stop();
        next();
    }

    private void stop() {
        h.removeCallbacks(step);
        if (anim != null) anim.cancel();
        phase = -1;
        ring.word = paused ? "点一下接着来" : "";
        ring.invalidate();
    }

    /** Ends the current phase and starts the next; the end of 呼 counts one round. */
    private void next() {
        // Phase 2 only reaches here when the timer ends 呼; a stop sets phase to -1, so a half-done
        // round never counts.
        if (phase == 2) {
            Breathe.done(this);
            showCount();
        }
        phase = (phase + 1) % 3;
        ring.word = WORD[phase];
        if (anim != null) anim.cancel();
        // 停 has no animation, so f stays wherever 吸 left it, 1 after a full in-breath.
        if (phase != 1) {
            // Starting from the current f rather than a fixed value keeps the ring from jumping
            // after a cancel.
            anim = ValueAnimator.ofFloat(ring.f, phase == 0 ? 1f : 0f);
            anim.setDuration(MS[phase]);
            anim.addUpdateListener(a -> { ring.f = (float) a.getAnimatedValue(); ring.invalidate(); });
            anim.start();
        }
        ring.invalidate();
        // The phase switch runs on this timer; the animator only moves the ring, with the same
        // duration.
        h.postDelayed(step, MS[phase]);
    }

    private void showCount() {
        int n = Breathe.today(this);
        count.setText(n > 0 ? "今天走完了 " + n + " 轮" : "今天还没走完一轮");
    }

    /** The ring: a soft disc whose size follows f (0 smallest, 1 largest) with the phase word inside. */
    private static final class Ring extends View {
        float f = 0f;
        String word = "";
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        Ring(Context c) {
            super(c);
            int a = Pal.accent();
            // Accent color with alpha forced to 0x40, about a quarter opaque.
            fill.setColor((a & 0x00FFFFFF) | 0x40000000);
            edge.setColor(a);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(Ui.dp(c, 3));
            text.setColor(Pal.text());
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(Ui.dp(c, 26));
        }

        @Override protected void onDraw(Canvas cv) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float max = Math.min(cx, cy) - Ui.dp(getContext(), 8);
            // The radius runs from 40% of max at f = 0 to all of it at f = 1; with max 100 px it
            // goes from 40 to 100.
            float r = max * (0.4f + 0.6f * f);
            cv.drawCircle(cx, cy, r, fill);
            cv.drawCircle(cx, cy, r, edge);
            // ascent is negative, so subtracting half of descent + ascent moves the baseline down
            // to center the glyphs on cy.
            if (!word.isEmpty()) cv.drawText(word, cx, cy - (text.descent() + text.ascent()) / 2, text);
        }
    }
}
