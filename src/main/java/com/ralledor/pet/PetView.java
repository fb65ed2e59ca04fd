package com.ralledor.pet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/** 噜噜的占位图：一个纯色蛋形（res/drawable/nova_pet_body），按毛色和表情着色，羁绊解锁的小动作让它动起来。 */
public final class PetView extends View {

    /** The moves in Bond's unlock order: the first Bond.unlocked() of them are known. */
    public static final String[] MOVES = {"wave", "jump", "trick1", "eat", "trick2",
            "backflip", "spinAround", "hula", "playdead", "moonwalk"};

    public static final int CALM = 0, HAPPY = 1, SLEEPY = 2, WOW = 3, TIRED = 4;
    /** Each face but CALM (the coat itself) tints the shape its own colour. */
    private static final int[] FACE_TINT = {0, 0xFFFF8FB1, 0xFF8FA8D8, 0xFFFFD23F, 0xFF9AA3AD};

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable shape;
    private int coat = Ui.coatColor("");
    private int face = CALM;
    private long faceUntil;
    private String move = "";
    private long moveAt, moveMs;
    private String deco = "";
    private boolean calm;

    public PetView(Context c) {
        super(c);
        shape = c.getDrawable(R.drawable.nova_pet_body).mutate();
        p.setTextAlign(Paint.Align.CENTER);
    }

    public void setCoat(int color) { coat = color; invalidate(); }

    public void setDeco(String emoji) { deco = emoji == null ? "" : emoji; invalidate(); }

    /** Eco: no idle breathing, so nothing redraws while the pet just sits. */
    public void setCalm(boolean on) { calm = on; invalidate(); }

    /** 换个表情；ms ≤ 0 时一直保持。 */
    public void setFace(int f, long ms) {
        face = f;
        faceUntil = ms > 0 ? now() + ms : 0;
        invalidate();
        if (ms > 0) postInvalidateDelayed(ms + 20);
    }

    public void play(String m) {
        play(m, "hula".equals(m) || "playdead".equals(m) || "moonwalk".equals(m) ? 1800 : 1100);
    }

    /** Starts a move; "run" loops until another move (or "") replaces it. */
    public void play(String m, long ms) {
        move = m == null ? "" : m;
        moveAt = now();
        moveMs = Math.max(200, ms);
        invalidate();
    }

    private static long now() { return SystemClock.uptimeMillis(); }

    @Override
    protected void onDraw(Canvas c) {
        long t0 = now();
        float w = getWidth(), h = getHeight();
        float r = Math.min(w / 2.5f, h / 2.8f);
        float cx = w / 2f, cy = h - r * 1.08f;
        if (faceUntil > 0 && t0 >= faceUntil) { face = CALM; faceUntil = 0; }
        int f = face;
        float t = 0;
        boolean moving = !move.isEmpty();
        if (moving) {
            t = (t0 - moveAt) / (float) moveMs;
            if ("run".equals(move)) t = ((t0 - moveAt) % 500) / 500f;
            else if (t >= 1f) { move = ""; moving = false; t = 0; }
        }
        float dx = 0, dy = 0, rot = 0, sx = 1, sy = 1;
        float s = (float) Math.sin(Math.PI * t);
        switch (moving ? move : "") {
            case "wave": rot = 20 * (float) Math.sin(t * 6 * Math.PI); break;
            case "jump": dy = -s * r * 0.55f; break;
            case "trick1": dy = -s * r * 0.3f; rot = 360 * t; break;
            case "eat": sy = 1 + 0.05f * (float) Math.sin(t * 8 * Math.PI); break;
            case "trick2": dx = (float) Math.sin(2 * Math.PI * t) * r * 0.3f; rot = 360 * t; break;
            case "backflip": dy = -s * r * 0.6f; rot = -360 * t; break;
            case "spinAround": sx = (float) Math.cos(4 * Math.PI * t); break;
            case "hula": dx = (float) Math.sin(6 * Math.PI * t) * r * 0.12f; break;
            case "playdead": rot = 90 * Math.min(1f, Math.min(t * 5, (1 - t) * 5)); sy = 0.8f; break;
            case "moonwalk": dx = -s * r * 0.45f; rot = -6 * s; break;
            case "run": dy = -Math.abs((float) Math.sin(2 * Math.PI * t)) * r * 0.15f; rot = 8; break;
            case "shock": dx = (float) Math.sin(t * 30 * Math.PI) * r * 0.08f; break;
            case "": if (!calm) sy = 1 + 0.025f * (float) Math.sin(t0 / 500.0); break;
            default: dy = -s * r * 0.3f; break;
        }
        c.save();
        c.translate(cx + dx, cy + dy);
        c.rotate(rot);
        c.scale(Math.abs(sx) < 0.04f ? 0.04f : sx, sy);
        shape.setTint(f == CALM ? coat : FACE_TINT[f]);
        shape.setBounds((int) -r, (int) -r, (int) r, (int) r);
        shape.draw(c);
        c.restore();
        p.setTextSize(r * 0.5f);
        if (!deco.isEmpty()) c.drawText(deco, w - r * 0.35f, r * 0.5f, p);
        if (moving) postInvalidateOnAnimation();
        else if (!calm) postInvalidateDelayed(80);
    }
}
