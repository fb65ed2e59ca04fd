/*
 * Adds an opened item through the Wane page and checks what the page shows, including that the
 * typed 30 is stored as the first entry's keep.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaneActivityTest {

    @Test
    public void pageAddsAnOpenedThing() {
        Activity a = PageDriver.open("WaneActivity");
        PageDriver.click(a, "＋ 刚开了一样");
        PageDriver.type("蚝油");
        PageDriver.type("30");
        assertTrue(PageDriver.shows(a, "蚝油"));
        assertTrue(PageDriver.shows(a, "还能放 30 天"));
        assertEquals(30, Wane.list(a).get(0).keep);
    }
}
