/*
 * Lays out one question on the decide page with two options and two criteria, then scores one
 * option against one criterion and reads the score back from storage.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecideActivityTest {

    @Test public void laysOutAQuestionAndScoresAnOption() {
        Activity a = PageDriver.open("DecideActivity");
        PageDriver.click(a, "摊开一件事");
        PageDriver.type("周末去哪");
        // Options are separated by 、 and criteria by a space, and each answer yields two entries
        // here.
        PageDriver.type("爬山、看展");
        PageDriver.type("花钱 累不累");
        Decide.D d = Decide.all(a).get(0);
        assertEquals(2, d.opts.size());
        assertEquals(2, d.crits.size());
        assertTrue(PageDriver.shows(a, "看展"));

        PageDriver.click(a, "爬山");
        PageDriver.clickInDialog("花钱");
        PageDriver.pick("10 分");
        // The option and the criterion picked are both first in their lists, so the score lands at
        // [0][0].
        assertEquals(10, Decide.get(a, d.id).score[0][0]);
    }
}
