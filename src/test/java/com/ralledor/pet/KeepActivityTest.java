/*
 * Adds a person on the keep page through three prompts, then checks the stored interval and note.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepActivityTest {

    @Test
    public void pageAddsAPerson() {
        Activity a = PageDriver.open("KeepActivity");
        PageDriver.click(a, "＋ 记一个人");
        PageDriver.type("老周");
        PageDriver.type("10");
        PageDriver.type("周末打电话");
        assertTrue(PageDriver.shows(a, "老周"));
        Keep.P p = Keep.all(a).get(0);
        // The typed 10 is parsed into the int field every.
        assertEquals(10, p.every);
        assertEquals("周末打电话", p.note);
    }
}
