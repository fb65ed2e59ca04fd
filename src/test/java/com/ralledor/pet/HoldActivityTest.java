/*
 * Takes in one item on the hold page, leaving the third prompt empty and choosing no date, then
 * checks that one entry is stored and listed.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoldActivityTest {

    @Test public void recordsSomethingLeftWithMe() {
        Activity a = PageDriver.open("HoldActivity");
        PageDriver.click(a, "收下一样");
        PageDriver.type("雨伞");
        PageDriver.type("小张");
        PageDriver.type("");
        PageDriver.pick("没说哪天");
        assertEquals(1, Hold.list(a).size());
        // The page joins the person and the item into a single label.
        assertTrue(PageDriver.shows(a, "小张的雨伞"));
    }
}
