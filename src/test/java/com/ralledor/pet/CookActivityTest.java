/*
 * Drives the cook page through its add-a-dish flow under Robolectric, then checks both the
 * rendered list and the stored dish record.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookActivityTest {

    @Test
    public void pageLogsADish() {
        Activity a = PageDriver.open("CookActivity");
        PageDriver.click(a, "＋ 记一趟菜");
        PageDriver.type("鱼香肉丝");
        PageDriver.type("多放醋");
        PageDriver.type("少放糖");
        assertTrue(PageDriver.shows(a, "鱼香肉丝"));
        assertTrue(PageDriver.shows(a, "做过 1 趟"));
        // The third typed answer is stored as the dish's twist, so this check depends on the order
        // in which the page asks its questions.
        assertEquals("少放糖", Cook.dishes(a).get(0).twist);
    }
}
