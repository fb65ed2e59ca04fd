/*
 * A Quick Settings tile toggles the pet. A tap sends a show or hide action to PetService based on
 * the stored running flag, paints the expected state at once, then repaints from the flag 800 ms
 * later. Each repaint reads Prefs.running() again, and other code can ask the system to rebind the
 * tile through refreshIfPossible.
 */
package com.ralledor.pet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * 快捷设置面板里的开关：点一下显示或隐藏宠物。
 */
public class NovaTile extends TileService {

    /**
     * Runs each time the panel shows the tile, so the tile matches the stored flag on every open.
     */
    @Override
    public void onStartListening() {
        super.onStartListening();
        refresh();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        refresh();
    }

    @Override
    public void onClick() {
        super.onClick();
        boolean now = false;
        try {
            Prefs p = new Prefs(this);
            now = p.running();
            Intent i = new Intent(this, PetService.class)
                    .setAction(now ? "com.ralledor.pet.HIDE" : "com.ralledor.pet.SHOW");
            // On API 26+ a service started from here must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i);
            else startService(i);
        } catch (Throwable ignored) {}
        // 先按预期的新状态刷新面板样式。
        paint(!now);
        // 稍后再按实际状态校准一次。
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() { refresh(); }
        }, 800);
    }

    private void paint(boolean on) {
        try {
            Tile t = getQsTile();
            if (t == null) return;
            // The icon, state and label are all set on each paint, and updateTile pushes them to
            // the panel.
            t.setIcon(Icon.createWithResource(this, R.drawable.nova_tile_pet));
            t.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            t.setLabel("噜噜");
            t.updateTile();
        } catch (Throwable ignored) {}
    }

    private void refresh() {
        try { paint(new Prefs(this).running()); } catch (Throwable ignored) {}
    }

    /** 请求系统刷新面板上这枚磁贴的状态。 */
    public static void refreshIfPossible(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                // Asks the system to bind the tile and call onStartListening, which repaints it;
                // tiles and this call need API 24.
                TileService.requestListeningState(ctx,
                        new ComponentName(ctx, NovaTile.class));
            }
        } catch (Throwable ignored) {}
    }
}
