/*
 * Drives PetService by sending it action intents whose names start with "com.ralledor.pet.", then
 * checks its foreground state, Prefs, on-screen window, log, bond, quest and focus stores. All
 * sends in a test go through one ServiceController, so the service instance and its state carry
 * over from one send to the next. Overlay permission is granted before each test, and the service
 * is destroyed after it.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PetServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PetService> sc;
    /**
     * Raised on every send, so each startCommand gets a new start id, as successive starts do on a
     * device.
     */
    private int startId;

    /**
     * Makes canDrawOverlays report true, so paths that put the pet on screen are not turned away.
     */
    @Before
    public void grantOverlay() { ShadowSettings.setCanDrawOverlays(true); }

    @After
    public void end() { if (sc != null) sc.destroy(); }

    private PetService send(String action) { return send(act(action)); }

    private PetService send(Intent i) {
        // The first send creates the service with its intent; later sends only swap the intent on
        // the same controller.
        if (sc == null) sc = Robolectric.buildService(PetService.class, i).create();
        else sc.withIntent(i);
        sc.startCommand(0, ++startId);
        // Runs the work posted to the main looper, so the assertions see what the command
        // scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        return sc.get();
    }

    private Intent act(String a) {
        return new Intent(app, PetService.class).setAction("com.ralledor.pet." + a);
    }

    @Test
    public void hideGoesForegroundFirstThenPutsThePetAway() {
        Prefs p = new Prefs(app);
        p.running(true);
        p.wantRunning(true);
        ShadowService s = shadowOf(send("HIDE"));
        // A nonzero id shows a foreground notification was posted before the service stopped
        // itself.
        assertNotEquals(0, s.getLastForegroundNotificationId());
        assertTrue(s.isForegroundStopped());
        assertTrue(s.isStoppedBySelf());
        assertFalse(p.running());
        assertFalse(p.wantRunning());
    }

    @Test
    public void sayPutsThePetOnScreenAndSpeaksInABubble() {
        // The text travels in the "text" extra; the assertions check that the same string appears
        // in the pet's window and that one talk was logged.
        send(act("SAY").putExtra("text", "今天也要开心"));
        assertTrue(PetService.petOnScreen());
        assertTrue(new Prefs(app).running() && new Prefs(app).wantRunning());
        assertTrue(PetService.curW() > 0);
        assertTrue(PageDriver.windowShows("今天也要开心"));
        assertEquals(1, new PetLog(app).talksAll());
    }

    @Test
    public void patGrowsTheBondAndTheQuest() {
        // Seeds today's quest set. The date uses the same yyyyMMdd form so it matches today, and
        // ids and progress are pipe-separated lists in the same order.
        app.getSharedPreferences("nova_pet_quest", Context.MODE_PRIVATE).edit()
                .putString("day", new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()))
                .putString("ids", "pat|play|feed").putString("progs", "0|0|0").commit();
        send("PAT");
        assertEquals(1, new Bond(app).totalCount());
        // The first quest id is "pat", so a single PAT moves its progress from 0 to 1.
        assertEquals(1, Quest.list(app).get(0).prog);
    }

    @Test
    public void voiceSavesTheSwitchAndFocusStarts() {
        send(act("VOICE").putExtra("on", true));
        assertTrue(new Prefs(app).ttsOn());
        // The "min" extra of 25 should leave exactly 25 minutes right after the start.
        send(act("FOCUS").putExtra("min", 25));
        assertTrue(Focus.active(app));
        assertEquals(25, Focus.remainingMin(app));
    }
}
