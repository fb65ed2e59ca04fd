package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcheActivityTest {

    @Test public void recordsAnAcheThroughItsSheets() {
        Activity a = PageDriver.open("AcheActivity");
        PageDriver.click(a, "记一处不舒服");
        PageDriver.type("左膝盖");
        PageDriver.type("上楼刺痛");
        PageDriver.pick("3 影响做事");
        PageDriver.type("上楼梯");
        PageDriver.type("");
        List<Ache.A> all = Ache.ongoing(a);
        assertEquals(1, all.size());
        assertEquals("左膝盖", all.get(0).where);
        assertEquals(3, all.get(0).level);
        assertTrue(PageDriver.shows(a, "左膝盖"));
    }
}
