/*
 * Records a last train on its page with an empty second answer and a clock time, then checks the
 * stored count and the minutes.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LastActivityTest {

    @Test public void recordsALastTrainAndItsClock() {
        Activity a = PageDriver.open("LastActivity");
        PageDriver.click(a, "记一趟末班车");
        PageDriver.type("地铁 2 号线");
        PageDriver.type("");
        PageDriver.type("23:10");
        assertEquals(1, Last.all(a).size());
        // when holds minutes after midnight, so 23:10 becomes 23 × 60 + 10 = 1390.
        assertEquals(23 * 60 + 10, Last.all(a).get(0).when);
        assertTrue(PageDriver.shows(a, "地铁 2 号线"));
    }
}
