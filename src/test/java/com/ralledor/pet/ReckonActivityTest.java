/*
 * Opens the Reckon page, pins a saying through the add flow with the "一个月后" choice, and checks
 * that the saying is shown and stored with a span of 30.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReckonActivityTest {

    @Test
    public void pagePinsASaying() {
        Activity a = PageDriver.open("ReckonActivity");
        PageDriver.click(a, "＋ 钉一句");
        PageDriver.type("房价还会涨");
        PageDriver.pick("一个月后");
        assertTrue(PageDriver.shows(a, "房价还会涨"));
        assertEquals(30, Reckon.all(a).get(0).span);
    }
}
