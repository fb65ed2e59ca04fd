package com.ralledor.pet;

import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AwaitActivityTest {

    @Test public void awaitRecordsWhatWhoAndNext() {
        Activity a = PageDriver.open("AwaitActivity");
        PageDriver.click(a, "记一件在等的");
        PageDriver.type("面试结果");
        PageDriver.type("王经理");
        PageDriver.type("回了就定搬家");
        assertEquals(1, Await.openList(a).size());
        assertEquals("回了就定搬家", Await.openList(a).get(0).next);
        assertTrue(PageDriver.shows(a, "面试结果"));
    }

    @Test public void shipSectionRecordsAParcelSent() {
        Activity a = PageDriver.open("AwaitActivity", "ship");
        assertTrue(PageDriver.shows(a, "寄出去了"));
        PageDriver.click(a, "记一件寄出去的");
        PageDriver.type("一箱书");
        PageDriver.type("小李");
        PageDriver.type("");
        PageDriver.pick("3 天");
        assertEquals(1, Ship.list(a).size());
        assertEquals(3, Ship.list(a).get(0).days);
        assertTrue(PageDriver.shows(a, "寄给小李的一箱书"));
    }

    @Test public void mendSectionRecordsABreakage() {
        Activity a = PageDriver.open("AwaitActivity", "mend");
        assertTrue(PageDriver.shows(a, "哪儿坏了"));
        PageDriver.click(a, "记一处坏了的");
        PageDriver.type("热水器");
        PageDriver.type("卫生间");
        PageDriver.type("物业 8801");
        assertEquals(1, Mend.list(a).size());
        assertEquals("卫生间", Mend.list(a).get(0).where);
        assertTrue(PageDriver.shows(a, "热水器"));
    }

    @Test public void mendUndoOfADiscardedUnreportedItemWaitsAgain() {
        Mend.I p = Mend.add(RuntimeEnvironment.getApplication(), "水龙头", "厨房", "");
        Mend.fix(RuntimeEnvironment.getApplication(), p.id);
        Mend.undo(RuntimeEnvironment.getApplication(), p.id);
        assertEquals(Mend.S_WAIT, Mend.list(RuntimeEnvironment.getApplication()).get(0).state);
    }
}
