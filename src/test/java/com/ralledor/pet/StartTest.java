/*
 * Runs the app's first start end to end: the launch intent opens the welcome page, the overlay
 * permission is granted, the welcome page starts the pet service, and the pet's overlay windows
 * are captured. Then every page token from Omni.staticHits is opened in turn. shoot() prints each
 * screen's visible texts and writes a PNG named by step number under target/screens. pageName and
 * section split each page token into the activity name and the optional part after #.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start as a phone runs it: the launcher opens the welcome page, the user allows the overlay
 * and summons the pet, then every page listed on the main page opens. Prints what each screen shows and
 * writes a PNG of each to target/screens (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File("target/screens");

    @Test public void startsFromTheLauncherAndOpensEveryPage() throws Exception {
        dir.mkdirs();
        // Uses the launcher's intent for this package, so the start goes through the same entry a
        // phone uses.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // On the first start, MainActivity hands off to the welcome page.
        Activity welcome = PageDriver.startedActivity();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        shoot("01-welcome", welcome.getWindow().getDecorView());

        // The user allows "display over other apps" in system settings, then taps 开始使用.
        ShadowSettings.setCanDrawOverlays(true);
        PageDriver.click(welcome, "开始使用");
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals("com.ralledor.pet.SHOW", show.getAction());
        Robolectric.buildService(PetService.class, show).create().startCommand(0, 1);
        // Runs the posted main-thread work, so the pet's windows are added before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PetService.petOnScreen());
        // The shadow window manager lists every view added to it, the app's own pages included.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews();
        int overlays = 0;
        for (View w : windows) {
            // Only the pet's own overlay windows; the pages' windows are drawn below.
            if (((WindowManager.LayoutParams) w.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue;
            shoot("02-pet-window-" + overlays++, w);
        }
        assertTrue(overlays > 0);

        // With the setup done, a fresh MainActivity shows the main page itself.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shoot("03-main", main.getWindow().getDecorView());
        int n = 4;
        // Only hits whose token starts with "page:" are opened; each shot is numbered from 04
        // upward.
        for (Omni.Hit h : Omni.staticHits(app)) {
            if (!h.token.startsWith("page:")) continue;
            Activity page = PageDriver.open(pageName(h.token), section(h.token));
            shoot(String.format("%02d-%s", n++, pageName(h.token) + (section(h.token) == null ? "" : "-" + section(h.token))),
                    page.getWindow().getDecorView());
            // Finishes each page before the next one opens.
            page.finish();
        }
    }

    /**
     * Strips the "page:com.ralledor.pet." prefix and any #part; for example
     * page:com.ralledor.pet.SettingsActivity#theme gives SettingsActivity.
     */
    private static String pageName(String token) {
        String s = token.substring("page:com.ralledor.pet.".length());
        int hash = s.indexOf('#');
        return hash < 0 ? s : s.substring(0, hash);
    }

    /**
     * Returns the text after the first #, or null when there is none; for the example above that
     * is theme.
     */
    private static String section(String token) {
        int hash = token.indexOf('#');
        return hash < 0 ? null : token.substring(hash + 1);
    }

    /** Prints the screen's texts and writes its picture. */
    private void shoot(String name, View v) throws Exception {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        System.out.println("== " + name + " ==\n" + sb.toString().trim());
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        // A view never laid out, such as an overlay window, is measured with the screen size as
        // its upper limit and then laid out at its measured size.
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        // Bitmap.createBitmap rejects a zero size, so each side is at least 1 pixel.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Skips any view that is not VISIBLE, along with all its children, and skips empty texts, so
     * only what a user could read is printed.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
