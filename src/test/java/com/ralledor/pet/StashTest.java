/*
 * Tests Stash in two ways under Robolectric. The first drives the Stash page through PageDriver.
 * The second calls Stash.put directly to check that putting the same name twice leaves one live
 * entry and records the earlier place as moved.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StashTest {

    @Test
    public void pagePutsAThingInItsGroup() {
        Activity a = PageDriver.open("StashActivity");
        PageDriver.click(a, "＋ 收一样");
        PageDriver.type("冬被");
        PageDriver.type("衣柜顶上");
        PageDriver.type("入冬");
        // The four values are typed in the same order as the Stash.put arguments in the next test,
        // so the second becomes where and the empty fourth matches put's empty last argument.
        PageDriver.type("");
        assertTrue(PageDriver.shows(a, "冬被"));
        assertTrue(PageDriver.shows(a, "入冬"));
        assertEquals("衣柜顶上", Stash.live(a).get(0).where);
    }

    @Test
    public void puttingAThingAgainKeepsOnePlaceAndTheOldOneAsMoved() {
        Context app = RuntimeEnvironment.getApplication();
        Stash.put(app, "灯串", "柜子", "过年", "");
        // Same name and group but a new place, so live keeps only 床底, moved holds 柜子 and the 过年
        // group still has one thing.
        Stash.put(app, "灯串", "床底", "过年", "");
        assertEquals(1, Stash.live(app).size());
        assertEquals("床底", Stash.live(app).get(0).where);
        assertEquals(1, Stash.moved(app).size());
        assertEquals("柜子", Stash.moved(app).get(0).where);
        assertEquals(1, Stash.groups(app).get("过年").size());
    }
}
