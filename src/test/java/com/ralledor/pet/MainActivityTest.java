/*
 * Drives MainActivity through the first run, where it hands over to the welcome page, and through
 * later runs, where it lists pages and calls the pet out or puts it away. The last two tests set
 * firstRun to false themselves to skip the welcome step.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunOpensTheWelcomePageAndItsSkipComesBackToTheMainPage() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // On first run the main page stays open beneath the welcome page instead of finishing.
        assertFalse(main.get().isFinishing());
        Activity w = PageDriver.startedActivity();
        assertEquals(WelcomeActivity.class, w.getClass());
        // Skipping clears the first-run flag and finishes the welcome page.
        PageDriver.click(w, "暂不授权，先看看设置");
        assertFalse(new Prefs(app).firstRun());
        assertTrue(w.isFinishing());
        // A pause and resume brings the main page back to the front, where it now shows its page
        // list.
        main.pause().resume();
        assertTrue(PageDriver.shows(main.get(), "所有页面"));
    }

    @Test
    public void laterItListsThePagesAndOpensOneThroughOmni() {
        new Prefs(app).firstRun(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The health-check entry starts CheckActivity.
        PageDriver.click(a, "一键体检");
        assertEquals(CheckActivity.class.getName(), PageDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void thePetRowCallsThePetOutAfterTheOverlayGrantAndPutsItAway() {
        Prefs p = new Prefs(app);
        p.firstRun(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the overlay grant, the row sends the user to the overlay settings and starts no
        // service.
        PageDriver.click(a, "叫噜噜出来");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, PageDriver.nextStarted().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        PageDriver.click(a, "叫噜噜出来");
        assertEquals("com.ralledor.pet.SHOW", shadowOf(app).getNextStartedService().getAction());

        p.running(true);   // as the service writes it once the pet is out
        // Runs a second of main-looper time so work the page posted can finish before the next
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The row now shows the put-away label, and clicking it sends HIDE.
        PageDriver.click(a, "收起噜噜");
        assertEquals("com.ralledor.pet.HIDE", shadowOf(app).getNextStartedService().getAction());
    }
}
