package com.ralledor.pet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用图标：后台线程读，读到时那一行还是这个包才贴上去（列表行会被复用）。
 *
 * 只缓存在内存：按包名记最多 150 个图标（LRU），不落盘。读不到图标的包就留空白。
 */
public final class IconLoader {
    private IconLoader() {}

    // Two worker threads read from PackageManager; further requests queue behind them.
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Counted in entries, not bytes. It keeps ConstantState rather than Drawable, so each
    // ImageView gets its own Drawable from newDrawable() instead of sharing one.
    private static final LruCache<String, Drawable.ConstantState> CACHE = new LruCache<>(150);

    /** 把 pkg 的图标贴到 iv 上，在主线程调。先清空 iv；缓存里有就当场贴，没有就后台读。pkg 为空或读不到时 iv 留空白。 */
    public static void into(Context c, final String pkg, final ImageView iv) {
        if (iv == null) return;
        // The tag names the package this view wants now; a recycled row gets a new tag, so a
        // late icon for its old package is dropped below.
        iv.setTag(pkg);
        iv.setImageDrawable(null);
        if (pkg == null || pkg.isEmpty()) return;
        Drawable.ConstantState cs = CACHE.get(pkg);
        if (cs != null) { iv.setImageDrawable(cs.newDrawable()); return; }
        final Context app = c.getApplicationContext();
        POOL.execute(() -> {
            Drawable d = null;
            try { d = app.getPackageManager().getApplicationIcon(pkg); } catch (Exception ignored) {}
            if (d == null) return;
            // An icon without a ConstantState is still shown, just read again next time.
            if (d.getConstantState() != null) CACHE.put(pkg, d.getConstantState());
            final Drawable fd = d;
            MAIN.post(() -> { if (pkg.equals(iv.getTag())) iv.setImageDrawable(fd); });
        });
    }
}
