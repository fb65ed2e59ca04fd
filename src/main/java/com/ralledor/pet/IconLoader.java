package com.ralledor.pet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 应用图标：后台线程读，读到时那一行还是这个包才贴上去（列表行会被复用）。 */
public final class IconLoader {
    private IconLoader() {}

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Drawable.ConstantState> CACHE = new LruCache<>(150);

    public static void into(Context c, final String pkg, final ImageView iv) {
        if (iv == null) return;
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
            if (d.getConstantState() != null) CACHE.put(pkg, d.getConstantState());
            final Drawable fd = d;
            MAIN.post(() -> { if (pkg.equals(iv.getTag())) iv.setImageDrawable(fd); });
        });
    }
}
