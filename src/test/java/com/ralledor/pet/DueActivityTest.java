/*
 * Records one payment out on the due page, answering each prompt in turn, then checks that one
 * entry is stored with the proof text as its handle and appears on the page.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DueActivityTest {

    @Test public void recordsMoneyOutWithItsProof() {
        Activity a = PageDriver.open("DueActivity");
        PageDriver.click(a, "记一笔付出去的");
        PageDriver.type("房租押金");
        PageDriver.type("2000");
        PageDriver.type("房东");
        PageDriver.type("转账截图");
        // Choosing no date still saves the entry.
        PageDriver.pick("没给日子");
        assertEquals(1, Due.list(a).size());
        // The fourth typed answer, the proof, is kept in the handle field.
        assertEquals("转账截图", Due.list(a).get(0).handle);
        assertTrue(PageDriver.shows(a, "房租押金"));
    }
}
