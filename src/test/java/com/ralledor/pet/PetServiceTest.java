package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PetServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PetService> sc;
    private int startId;

    @Before
    public void grantOverlay() { ShadowSettings.setCanDrawOverlays(true); }

    @After
    public void end() { if (sc != null) sc.destroy(); }

    private PetService send(String action) { return send(act(action)); }

    private PetService send(Intent i) {
        if (sc == null) sc = Robolectric.buildService(PetService.class, i).create();
        else sc.withIntent(i);
        sc.startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        return sc.get();
    }

    private Intent act(String a) {
        return new Intent(app, PetService.class).setAction("com.ralledor.pet." + a);
    }

    private boolean windowShows(String text) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (shows(v, text)) return true;
        return false;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void hideGoesForegroundFirstThenPutsThePetAway() {
        Prefs p = new Prefs(app);
        p.running(true);
        p.wantRunning(true);
        ShadowService s = shadowOf(send("HIDE"));
        assertNotEquals(0, s.getLastForegroundNotificationId());
        assertTrue(s.isForegroundStopped());
        assertTrue(s.isStoppedBySelf());
        assertFalse(p.running());
        assertFalse(p.wantRunning());
    }

    @Test
    public void staticGettersAreSafeWithNoService() {
        assertFalse(PetService.isAlive());
        assertFalse(PetService.petOnScreen());
        assertTrue(PetService.curScreenW() > 0 && PetService.curScreenH() > 0);
        assertEquals(0, PetService.curX() + PetService.curY() + PetService.curW() + PetService.curH());
        assertEquals(0, PetService.insLeft() + PetService.insTop() + PetService.insRight() + PetService.insBottom());
    }

    @Test
    public void sayPutsThePetOnScreenAndSpeaksInABubble() {
        PetService svc = send(act("SAY").putExtra("text", "今天也要开心"));
        assertTrue(PetService.petOnScreen());
        assertTrue(new Prefs(app).running() && new Prefs(app).wantRunning());
        assertTrue(PetService.curW() > 0);
        assertTrue(windowShows("今天也要开心"));
        assertEquals(1, new PetLog(app).talksAll());
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("摸摸它", String.valueOf(n.actions[0].title));
        assertEquals("专注 25 分钟", String.valueOf(n.actions[1].title));
    }

    @Test
    public void patGrowsTheBondAndTheQuest() {
        app.getSharedPreferences("nova_pet_quest", Context.MODE_PRIVATE).edit()
                .putString("day", new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()))
                .putString("ids", "pat|play|feed").putString("progs", "0|0|0").commit();
        send("PAT");
        assertEquals(1, new Bond(app).totalCount());
        assertEquals(1, Quest.list(app).get(0).prog);
    }

    @Test
    public void voiceSavesTheSwitchAndFocusStarts() {
        send(act("VOICE").putExtra("on", true));
        assertTrue(new Prefs(app).ttsOn());
        send(act("FOCUS").putExtra("min", 25));
        assertTrue(Focus.active(app));
        assertEquals(25, Focus.remainingMin(app));
    }

    @Test
    public void chargerInRecordsThePlug() {
        send("SHOW");
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new Prefs(app).plugAt() > 0);
    }
}
