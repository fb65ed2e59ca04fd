package com.ralledor.pet;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 亲密度卡片生成 —— 一页一键成图。
 * 用 Canvas 直接画 1080x1440 的位图(渐变底/大头像/等级/天数/四格小屏/7天心情曲线/落款水印)，
 * 保存进相册后可一键喂给系统分享面板。全程离线，不依赖任何图片库。
 */
public class Card {
    /**
     * Every position on the card is derived from this 1080×1440 canvas and an 84 px side margin,
     * so the content width is 1080 − 2×84 = 912 px.
     */
    private static final int W = 1080, H = 1440;
    private static final int C_MAIN = 0xFF6C8CFF, C_PINK = 0xFFFF8FA3, C_MINT = 0xFF5AC8A8,
            C_AMBER = 0xFFFFB86B, C_TEXT = 0xFF2B3850, C_SUB = 0xFF8FA0B5;
    private static final String TAG = "NovaPetCard";
    /**
     * Guards against overlapping shares: it is set in share() before the worker thread starts and
     * cleared only in the runnable posted back to the main thread.
     */
    private static final AtomicBoolean SHARING = new AtomicBoolean(false);

    /** 渲染出一张卡片位图 */
    public static Bitmap render(Context c) {
        // A full ARGB_8888 canvas takes 1080×1440×4 = 6,220,800 bytes for each call, and a new one
        // is allocated every time.
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        // 底：奶油→淡蓝对角渐变
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs from the top-left corner to the bottom-right corner, and CLAMP is
        // never reached because the rectangle matches the gradient's endpoints.
        bg.setShader(new LinearGradient(0, 0, W, H, 0xFFFFF8F2, 0xFFEEF4FF, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, W, H, bg);
        // 两团温柔光晕
        blob(cv, W - 120, 140, 420, 0x337C9CFF);
        blob(cv, 90, H - 90, 460, 0x33FF8FA3);

        // These objects are built fresh from the Context on every render, so the card reflects
        // whatever they read at this moment.
        PetData pet = new PetData(c);
        PetLog log = new PetLog(c);
        Bond bond = new Bond(c);
        // The same fallback name as in safeName() is used when the stored name is null or empty.
        String name = pet.name(); if (name == null || name.isEmpty()) name = "噜噜";
        int lv = bond.level(); String title = bond.title();

        // x stays at the left margin while y works as a cursor that each section moves down by a
        // fixed amount, so changing one section's height shifts everything below it.
        int x = 84, y = 128;
        // 大头像(圆角方)
        Bitmap av = null;
        // Any exception from the thumbnail lookup leaves av null, and the translucent placeholder
        // square is drawn instead.
        try { av = Ui.skinThumb(c, pet.coat()); } catch (Exception ignored) {}
        if (av != null) {
            // The avatar is drawn as a 168 px square with corner radius 46, the same radius as the
            // placeholder, so both cases look the same shape.
            Bitmap round = clipRoundSquare(av, 168);
            cv.drawBitmap(round, null, new RectF(x, y, x + 168, y + 168), null);
        } else {
            Paint ph = new Paint(Paint.ANTI_ALIAS_FLAG); ph.setColor(0x1A6C8CFF);
            cv.drawRoundRect(new RectF(x, y, x + 168, y + 168), 46, 46, ph);
        }
        // 宠名 + 等级称号
        Paint pn = new Paint(Paint.ANTI_ALIAS_FLAG); pn.setColor(C_TEXT); pn.setTextSize(64);
        pn.setFakeBoldText(true);
        // The text starts at x + 208, which is the 168 px avatar plus a 40 px gap.
        cv.drawText(name, x + 208, y + 74, pn);
        Paint pl = new Paint(Paint.ANTI_ALIAS_FLAG); pl.setColor(C_MAIN); pl.setTextSize(34);
        pl.setFakeBoldText(true);
        cv.drawText("Lv." + lv + "　" + title, x + 208, y + 132, pl);

        // 大数：陪伴天数
        y += 232;
        Paint ps = new Paint(Paint.ANTI_ALIAS_FLAG); ps.setColor(C_TEXT); ps.setTextSize(46);
        ps.setFakeBoldText(true);
        String head = "陪我一起的第 " + log.daysTogether() + " 天";
        cv.drawText(head, x, y + 40, ps);
        Paint pd = new Paint(Paint.ANTI_ALIAS_FLAG); pd.setColor(C_SUB); pd.setTextSize(30);
        String sub = "连续 " + log.streak() + " 天见面　·　今天心情" + log.moodWord();
        cv.drawText(sub, x, y + 96, pd);

        // 四格小屏
        y += 150;
        // With x = 84, gw = (1080 − 168 − 24) / 2 = 444, and 84 + 444 + 24 + 444 = 996 = W − 84,
        // so the two columns exactly fill the content width.
        int gw = (W - x * 2 - 24) / 2, gh = 172, gap = 24;
        // Only this cell passes an argument (30) to its counter; the other three call methods that
        // take none.
        cell(cv, x, y, gw, gh, C_MAIN, "🐾 摸过", log.recentPlays(30) + " 次");
        cell(cv, x + gw + gap, y, gw, gh, C_PINK, "💬 说过", log.talksAll() + " 句");
        // The second row starts one cell height plus the gap below the first.
        y += gh + gap;
        cell(cv, x, y, gw, gh, C_MINT, "🚶 一起走", log.stepsAll() + " 步");
        cell(cv, x + gw + gap, y, gw, gh, C_AMBER, "🏅 徽章", log.achCount() + " 枚");

        // 亲密度条
        y += gh + 56;
        Paint plb = new Paint(Paint.ANTI_ALIAS_FLAG); plb.setColor(C_SUB); plb.setTextSize(28);
        cv.drawText("亲密度 " + bond.percent() + "%", x, y, plb);
        int bx = x, by = y + 22, bw = W - x * 2, bh = 26;
        Paint pbg = new Paint(Paint.ANTI_ALIAS_FLAG); pbg.setColor(0x1A2B3850);
        cv.drawRoundRect(new RectF(bx, by, bx + bw, by + bh), bh / 2f, bh / 2f, pbg);
        Paint pfg = new Paint(Paint.ANTI_ALIAS_FLAG);
        pfg.setShader(new LinearGradient(bx, 0, bx + bw, 0, C_MAIN, C_PINK, Shader.TileMode.CLAMP));
        // Multiplying before dividing keeps integer precision, for example 50 × 912 / 100 = 456.
        // The floor of bh keeps at least a 26 px pill visible at 0% instead of a degenerate
        // rounded rectangle.
        int fw = Math.max(bh, bond.percent() * bw / 100);
        cv.drawRoundRect(new RectF(bx, by, bx + fw, by + bh), bh / 2f, bh / 2f, pfg);

        // 7天心情曲线
        y += 118;
        Paint plh = new Paint(Paint.ANTI_ALIAS_FLAG); plh.setColor(C_SUB); plh.setTextSize(28);
        cv.drawText("最近 7 天的心情", x, y, plh);
        int chartX = x, chartY = y + 30, chartW = W - x * 2, chartH = 170;
        // 卡片底
        Paint pgrid = new Paint(Paint.ANTI_ALIAS_FLAG); pgrid.setColor(0x122B3850);
        cv.drawRoundRect(new RectF(chartX, chartY, chartX + chartW, chartY + chartH), 28, 28, pgrid);
        PetLog.Day[] days;
        // daysOf already turns exceptions into an empty list, and this catch also covers a null
        // list from toArray; either way days ends up null and the placeholder text is drawn.
        try { days = daysOf(c).toArray(new PetLog.Day[0]); } catch (Exception e) { days = null; }
        // At least two points are required to draw a line, so the n == 1 branch in the coordinate
        // formulas is never taken from here.
        if (days != null && days.length >= 2) {
            // Only the last n entries of the history array are plotted, at most seven.
            int n = Math.min(7, days.length);
            int first = days.length - n;
            Paint pline = new Paint(Paint.ANTI_ALIAS_FLAG);
            pline.setStyle(Paint.Style.STROKE); pline.setStrokeWidth(8);
            pline.setStrokeJoin(Paint.Join.ROUND); pline.setStrokeCap(Paint.Cap.ROUND);
            pline.setShader(new LinearGradient(chartX, 0, chartX + chartW, 0, C_MAIN, C_PINK, Shader.TileMode.CLAMP));
            Path path = new Path();
            for (int i = 0; i < n; i++) {
                PetLog.Day d = days[first + i];
                // Points are spread across the chart with a 36 px inset on each side (840 px
                // usable). For example, with n = 7 and i = 3, px = 84 + 36 + 840 × 0.5 = 540.
                float px = chartX + 36 + (chartW - 72) * (n == 1 ? 0.5f : (float) i / (n - 1));
                // Mood is scaled by 100 and clamped to [0,1], then inverted because canvas y grows
                // downward, with a 32 px inset on top and bottom (106 px usable). A mood of 50
                // lands 32 + 53 px below the chart top.
                float py = chartY + 32 + (chartH - 64) * (1f - clamp01(d.mood / 100f));
                if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            // The line is stroked before the dots so the white rings sit on top of it.
            cv.drawPath(path, pline);
            Paint pdot = new Paint(Paint.ANTI_ALIAS_FLAG); pdot.setColor(0xFFFFFFFF);
            pdot.setStyle(Paint.Style.STROKE); pdot.setStrokeWidth(6);
            // This loop recomputes the same coordinates as the path loop, so any change to the
            // formulas must be made in both places or the dots will drift off the line.
            for (int i = 0; i < n; i++) {
                PetLog.Day d = days[first + i];
                float px = chartX + 36 + (chartW - 72) * (n == 1 ? 0.5f : (float) i / (n - 1));
                float py = chartY + 32 + (chartH - 64) * (1f - clamp01(d.mood / 100f));
                cv.drawCircle(px, py, 8, pdot);
            }
        } else {
            Paint pnone = new Paint(Paint.ANTI_ALIAS_FLAG); pnone.setColor(C_SUB); pnone.setTextSize(26);
            // The +8 offset moves the 26 px text baseline so the text sits roughly on the chart's
            // vertical centre.
            cv.drawText("再陪它几天，这里就有曲线了", chartX + 36, chartY + chartH / 2f + 8, pnone);
        }

        // 落款水印
        Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG); pf.setColor(C_SUB); pf.setTextSize(26);
        pf.setTextAlign(Paint.Align.CENTER);
        // Because the alignment is CENTER, W/2 is the middle of the text, not its left edge.
        cv.drawText("噜噜桌宠 · NovaPet", W / 2f, H - 62, pf);

        return bmp;
    }

    /**
     * Any failure while reading the history becomes an empty list, which render() treats like too
     * little data.
     */
    private static List<PetLog.Day> daysOf(Context c) {
        try {
            return new PetLog(c).history();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** 保存进公共相册（Q+ 走 MediaStore，低版本走共享目录），返回可分享的uri */
    public static Uri save(Context c, Bitmap bmp, String title) {
        // Any exception in either branch reaches the outer catch, is logged, and makes the method
        // return null, which share() reports as a save failure.
        try {
            // The millisecond timestamp makes each file name distinct from one call to the next.
            String name = "噜噜陪伴卡-" + System.currentTimeMillis() + ".png";
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/噜噜桌宠");
                // IS_PENDING = 1 hides the row from other apps while the bytes are written; it is
                // cleared after a successful write.
                v.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                if (uri == null) return null;
                java.io.OutputStream os = c.getContentResolver().openOutputStream(uri);
                if (os == null) return null;
                try {
                    // A false return from compress is turned into an exception so that the cleanup
                    // below deletes the half-created row.
                    if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, os)) throw new java.io.IOException("compress");
                    os.close();
                } catch (Exception e) {
                    try { os.close(); } catch (Exception ignored) {}
                    c.getContentResolver().delete(uri, null, null);
                    // The exception is rethrown so the outer catch logs it and returns null.
                    throw e;
                }
                v.clear(); v.put(MediaStore.Images.Media.IS_PENDING, 0);
                c.getContentResolver().update(uri, v, null, null);
                return uri;
            } else {
                java.io.File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                java.io.File sub = new java.io.File(dir, "噜噜桌宠");
                // 子目录建不出来就直接存进相册根目录
                if (!sub.exists() && !sub.mkdirs()) sub = dir;
                java.io.File f = new java.io.File(sub, name);
                java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } finally {
                    fos.close();
                }
                try {
                    // The scanner broadcast lets gallery apps pick up the new file; if it fails,
                    // saving still counts as a success.
                    c.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            android.net.Uri.fromFile(f)));
                } catch (Exception ignored) {}
                // Sharing needs a content:// Uri: a file:// one makes startActivity throw from API 24.
                ContentValues v = new ContentValues();
                v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // Returns the content URI of the new row, or null if the insert fails.
                return c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            }
        } catch (Exception e) {
            Log.e(TAG, "save", e);
            return null;
        }
    }

    /** 渲染→存相册→拉起系统分享面板（整包离主线程） */
    public static void share(Context c) {
        // If a share is already running, compareAndSet fails and this tap is dropped silently.
        if (!SHARING.compareAndSet(false, true)) return;
        // The application Context is held instead of the caller's, which is why the chooser needs
        // FLAG_ACTIVITY_NEW_TASK below.
        final Context app = c.getApplicationContext();
        // The Handler brings the result back to the main thread, where Toast and startActivity
        // run.
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                Uri u = null;
                int days = 0;
                String name = "噜噜";
                try {
                    // Rendering and PNG encoding both run on this worker thread.
                    Bitmap b = render(app);
                    u = save(app, b, "噜噜陪伴卡");
                    if (u == null) {
                        err = "没能存进相册，可能还没给存储权限";
                    } else {
                        // The day count and pet name for the share text are read only once the
                        // image has been saved.
                        days = new PetLog(app).daysTogether();
                        name = safeName(app);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "share", e);
                    err = "分享失败：" + e.getMessage();
                }
                // These copies are final so the posted anonymous Runnable can capture them.
                final String ferr = err;
                final Uri fu = u;
                final int fdays = days;
                final String fname = name;
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared first, before the error path or the chooser can
                        // throw, so a failed share never blocks later ones.
                        SHARING.set(false);
                        if (ferr != null) { Toast.makeText(app, ferr, Toast.LENGTH_LONG).show(); return; }
                        try {
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("image/png");
                            i.putExtra(Intent.EXTRA_STREAM, fu);
                            i.putExtra(Intent.EXTRA_TEXT, "我和 " + fname + " 一起的第 " + fdays + " 天 🐾");
                            // The read grant lets the receiving app open the content URI.
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(i, "把这张卡片发给…");
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            app.startActivity(chooser);
                        } catch (Exception e) {
                            Log.e(TAG, "share", e);
                            Toast.makeText(app, "分享失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Null, empty and failing reads all fall back to the same default name that render() uses.
     */
    private static String safeName(Context c) {
        try {
            String n = new PetData(c).name();
            return n == null || n.isEmpty() ? "噜噜" : n;
        } catch (Exception e) { return "噜噜"; }
    }

    // ——— 绘制小件 ———
    private static void blob(Canvas cv, float cx, float cy, float r, int argb) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The radial gradient fades from argb at the centre to fully transparent at radius r, so
        // the circle's edge blends away.
        p.setShader(new RadialGradient(cx, cy, r, argb, 0x00000000, Shader.TileMode.CLAMP));
        cv.drawCircle(cx, cy, r, p);
    }

    private static void cell(Canvas cv, int x, int y, int w, int h, int color, String label, String value) {
        Paint pc = new Paint(Paint.ANTI_ALIAS_FLAG); pc.setColor(0xFFFFFFFF);
        // Each cell is a white rounded card with radius 32; the label baseline at 62 and the value
        // baseline at 126 both fit inside the 172 px height.
        cv.drawRoundRect(new RectF(x, y, x + w, y + h), 32, 32, pc);
        Paint pk = new Paint(Paint.ANTI_ALIAS_FLAG); pk.setColor(color); pk.setTextSize(28);
        cv.drawText(label, x + 34, y + 62, pk);
        Paint pv = new Paint(Paint.ANTI_ALIAS_FLAG); pv.setColor(C_TEXT); pv.setTextSize(46);
        pv.setFakeBoldText(true);
        cv.drawText(value, x + 34, y + 126, pv);
    }

    private static Bitmap clipRoundSquare(Bitmap src, int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF r = new RectF(0, 0, size, size);
        // The opaque rounded rectangle acts as a mask: SRC_IN then keeps the source pixels only
        // where the mask was drawn, and the null source rect scales the whole source into size ×
        // size.
        cv.drawRoundRect(r, 46, 46, p);
        p.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        cv.drawBitmap(src, null, r, p);
        return out;
    }

    /**
     * Values below 0 become 0, values above 1 become 1, and everything in between is returned
     * unchanged.
     */
    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
