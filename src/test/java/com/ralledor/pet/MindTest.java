/*
 * Checks Mind.isQuiet against quiet windows built around the current minute of the day, so the
 * test holds whenever it runs.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MindTest {

    @Test
    public void isQuietOnlyInsideTheWindowAndWhenOn() {
        Context app = RuntimeEnvironment.getApplication();
        Prefs p = new Prefs(app);
        Calendar cal = Calendar.getInstance();
        // Minute of the day, from 0 to 1439.
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        p.quietOn(true);
        // Windows are taken modulo a day, so these also cover a window past midnight.
        p.quietFrom((now + 1439) % 1440);
        // The window runs from one minute before now to three after, and it wraps at midnight near
        // the day's end: now 1438 gives from 1437 and to 1.
        p.quietTo((now + 3) % 1440);
        assertTrue(Mind.isQuiet(app));
        p.quietOn(false);
        assertFalse(Mind.isQuiet(app));
        p.quietOn(true);
        // A window 10 to 20 minutes ahead does not contain now, so quiet is false even while
        // switched on.
        p.quietFrom((now + 10) % 1440);
        p.quietTo((now + 20) % 1440);
        assertFalse(Mind.isQuiet(app));
    }
}
