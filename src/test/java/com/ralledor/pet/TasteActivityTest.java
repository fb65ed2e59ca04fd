/*
 * Drives the Taste page through PageDriver. One test adds a line in the default section and checks
 * that its kind is Taste.NO. The other opens the taboo section and checks the new Taboo entry's
 * level.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasteActivityTest {

    @Test
    public void pageAddsADontGive() {
        Activity a = PageDriver.open("TasteActivity");
        PageDriver.click(a, "＋ 记一句");
        PageDriver.type("婆婆");
        PageDriver.pick("别给");
        PageDriver.type("榴莲");
        assertTrue(PageDriver.shows(a, "别给榴莲"));
        assertEquals(Taste.NO, Taste.all(a).get(0).kind);
    }

    @Test
    public void tabooSectionAddsAnAllergy() {
        Activity a = PageDriver.open("TasteActivity", "taboo");
        PageDriver.click(a, "＋ 记一条忌口");
        PageDriver.type("小宝");
        PageDriver.type("虾");
        PageDriver.pick("过敏");
        assertTrue(PageDriver.shows(a, "虾 · 过敏"));
        // Picking 过敏 is stored as level 2 on the first Taboo entry.
        assertEquals(2, Taboo.list(a).get(0).level);
    }
}
