package com.ralledor.pet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/** 用代码画的噜噜：圆滚滚的身子、一双眼睛、随心情变的表情，和羁绊解锁的小动作。 */
public final class PetView extends View {

    /** The moves in Bond's unlock order: the first Bond.unlocked() of them are known. */
    public static final String[] MOVES = {"wave", "jump", "trick1", "eat", "trick2",
            "backflip", "spinAround", "hula", "playdead", "moonwalk"};

    public static final int CALM = 0, HAPPY = 1, SLEEPY = 2, WOW = 3, TIRED = 4;

    private static final int INK = 0xFF2B2230;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int coat = 0xFFC8A27A;
    private int face = CALM;
    private long faceUntil;
    private String move = "";
    private long moveAt, moveMs;
    private String deco = "";
    private boolean calm;

    public PetView(Context c) {
        super(c);
        p.setTextAlign(Paint.Align.CENTER);
    }

    /** PetData's coat as a colour: a colour string as is, any other name mapped to a fixed tone. */
    public static int coatColor(String coat) {
        if (coat == null || coat.trim().isEmpty()) return 0xFFC8A27A;
        try { return Color.parseColor(coat.trim()); } catch (Exception ignored) {}
        int[] tones = {0xFFC8A27A, 0xFFF2E6D0, 0xFF9C9C9C, 0xFFF4B6C2, 0xFFE8C15A,
                0xFF6B5549, 0xFFA8D5BA, 0xFF9EC5F0};
        return tones[(coat.hashCode() & 0x7fffffff) % tones.length];
    }

    public void setCoat(int color) { coat = color; invalidate(); }

    public void setDeco(String emoji) { deco = emoji == null ? "" : emoji; invalidate(); }

    /** Eco: no idle breathing, so nothing redraws while the pet just sits. */
    public void setCalm(boolean on) { calm = on; invalidate(); }

    public int face() { return face; }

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
        float dx = 0, dy = 0, rot = 0, sx = 1, sy = 1, pawA = -1;
        boolean dead = false, ring = false, food = false;
        float s = (float) Math.sin(Math.PI * t);
        switch (moving ? move : "") {
            case "wave": pawA = 50 + 35 * (float) Math.sin(t * 6 * Math.PI); f = HAPPY; break;
            case "jump": dy = -s * r * 0.55f; break;
            case "trick1": dy = -s * r * 0.3f; rot = 360 * t; break;
            case "eat": food = t < 0.85f; f = HAPPY; sy = 1 + 0.05f * (float) Math.sin(t * 8 * Math.PI); break;
            case "trick2": dx = (float) Math.sin(2 * Math.PI * t) * r * 0.3f; rot = 360 * t; break;
            case "backflip": dy = -s * r * 0.6f; rot = -360 * t; break;
            case "spinAround": sx = (float) Math.cos(4 * Math.PI * t); break;
            case "hula": ring = true; dx = (float) Math.sin(6 * Math.PI * t) * r * 0.12f; break;
            case "playdead": rot = 90 * Math.min(1f, Math.min(t * 5, (1 - t) * 5)); dead = t < 0.85f; break;
            case "moonwalk": dx = -s * r * 0.45f; rot = -6 * s; break;
            case "run": dy = -Math.abs((float) Math.sin(2 * Math.PI * t)) * r * 0.15f; rot = 8; break;
            case "shock": dx = (float) Math.sin(t * 30 * Math.PI) * r * 0.08f; f = WOW; break;
            case "": if (!calm) sy = 1 + 0.025f * (float) Math.sin(t0 / 500.0); break;
            default: dy = -s * r * 0.3f; break;
        }
        c.save();
        c.translate(cx + dx, cy + dy);
        c.rotate(rot);
        c.scale(Math.abs(sx) < 0.04f ? 0.04f : sx, sy);
        body(c, r, f, dead, pawA, t0);
        c.restore();
        if (ring) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r * 0.09f);
            p.setColor(0xFFFF6FA8);
            oval.set(cx + dx - r * 1.15f, cy - r * 0.05f, cx + dx + r * 1.15f, cy + r * 0.3f);
            c.drawOval(oval, p);
        }
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(r * 0.5f);
        if (food) c.drawText("🍙", cx + dx + r * 0.8f, cy + dy + r * 0.2f, p);
        if (!deco.isEmpty()) c.drawText(deco, w - r * 0.35f, r * 0.5f, p);
        if (moving) postInvalidateOnAnimation();
        else if (!calm) postInvalidateDelayed(80);
    }

    /** The body around (0,0): ears, feet, round coat, belly, face. */
    private void body(Canvas c, float r, int f, boolean dead, float pawA, long t0) {
        int dark = shade(coat, 0.72f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(dark);
        c.drawCircle(-r * 0.55f, -r * 0.78f, r * 0.2f, p);
        c.drawCircle(r * 0.55f, -r * 0.78f, r * 0.2f, p);
        oval.set(-r * 0.6f, r * 0.74f, -r * 0.18f, r * 1.02f);
        c.drawOval(oval, p);
        oval.set(r * 0.18f, r * 0.74f, r * 0.6f, r * 1.02f);
        c.drawOval(oval, p);
        p.setColor(coat);
        oval.set(-r, -r * 0.92f, r, r * 0.92f);
        c.drawOval(oval, p);
        p.setColor(shade(coat, 1.15f));
        oval.set(-r * 0.55f, r * 0.05f, r * 0.55f, r * 0.82f);
        c.drawOval(oval, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(r * 0.05f);
        p.setColor(dark);
        oval.set(-r, -r * 0.92f, r, r * 0.92f);
        c.drawOval(oval, p);
        if (pawA >= 0) {
            double a = Math.toRadians(pawA);
            p.setStyle(Paint.Style.FILL);
            p.setColor(dark);
            c.drawCircle(r * 0.78f + (float) Math.cos(a) * r * 0.25f, -(float) Math.sin(a) * r * 0.5f, r * 0.16f, p);
        }

        // cheeks
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x55FF7F96);
        oval.set(-r * 0.72f, -r * 0.08f, -r * 0.46f, r * 0.1f);
        c.drawOval(oval, p);
        oval.set(r * 0.46f, -r * 0.08f, r * 0.72f, r * 0.1f);
        c.drawOval(oval, p);

        // eyes
        float ex = r * 0.36f, ey = -r * 0.24f, er = r * 0.12f;
        boolean blink = f == CALM && t0 % 4200 > 4060;
        p.setColor(INK);
        p.setStrokeWidth(r * 0.06f);
        p.setStrokeCap(Paint.Cap.ROUND);
        for (int side = -1; side <= 1; side += 2) {
            float x = side * ex;
            if (dead) {
                p.setStyle(Paint.Style.STROKE);
                c.drawLine(x - er, ey - er, x + er, ey + er, p);
                c.drawLine(x - er, ey + er, x + er, ey - er, p);
            } else if (f == HAPPY) {
                p.setStyle(Paint.Style.STROKE);
                oval.set(x - er, ey - er * 0.6f, x + er, ey + er * 1.4f);
                c.drawArc(oval, 200, 140, false, p);
            } else if (f == SLEEPY || blink) {
                p.setStyle(Paint.Style.STROKE);
                c.drawLine(x - er, ey, x + er, ey, p);
            } else if (f == TIRED) {
                p.setStyle(Paint.Style.FILL);
                oval.set(x - er, ey - er, x + er, ey + er);
                c.drawArc(oval, 0, 180, true, p);
            } else {
                float k = f == WOW ? 1.35f : 1f;
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(x, ey, er * k, p);
                p.setColor(Color.WHITE);
                c.drawCircle(x + er * 0.35f * k, ey - er * 0.35f * k, er * 0.35f * k, p);
                p.setColor(INK);
            }
        }

        // nose and mouth
        p.setStyle(Paint.Style.FILL);
        oval.set(-r * 0.09f, -r * 0.08f, r * 0.09f, r * 0.02f);
        c.drawOval(oval, p);
        if (f == WOW) {
            p.setColor(0xFF9E3B4B);
            c.drawCircle(0, r * 0.2f, r * 0.1f, p);
        } else if (f == HAPPY) {
            p.setColor(0xFF9E3B4B);
            oval.set(-r * 0.16f, r * 0.02f, r * 0.16f, r * 0.3f);
            c.drawArc(oval, 0, 180, true, p);
        } else {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r * 0.045f);
            if (f == TIRED || f == SLEEPY || dead) {
                c.drawLine(-r * 0.1f, r * 0.16f, r * 0.1f, r * 0.16f, p);
            } else {
                oval.set(-r * 0.16f, r * 0.02f, 0, r * 0.16f);
                c.drawArc(oval, 0, 180, false, p);
                oval.set(0, r * 0.02f, r * 0.16f, r * 0.16f);
                c.drawArc(oval, 0, 180, false, p);
            }
        }
        p.setStrokeCap(Paint.Cap.BUTT);
    }

    private static int shade(int color, float k) {
        int r = Math.min(255, (int) (Color.red(color) * k));
        int g = Math.min(255, (int) (Color.green(color) * k));
        int b = Math.min(255, (int) (Color.blue(color) * k));
        return Color.argb(Color.alpha(color), r, g, b);
    }
}
