/*
 * Writes a line through Trace.add on the application context before opening the Trace page, then
 * checks that the page shows it.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TraceActivityTest {

    @Test
    public void todaysLineShowsOnThePage() {
        Trace.add(RuntimeEnvironment.getApplication(), "💧", "喝了一杯水");
        Activity a = PageDriver.open("TraceActivity");
        assertTrue(PageDriver.shows(a, "喝了一杯水"));
    }
}
