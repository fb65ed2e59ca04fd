/*
 * Covers the guard page's three sections, each opened by its own extra: warranties, document
 * expiry and returns. Each record is added through the section's dialogs and read back from its
 * model class. A final test builds a Cred.I by hand to pin down the count of days left to act.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GuardActivityTest {

    @Test public void guardRecordsAWarranty() {
        Activity a = PageDriver.open("GuardActivity");
        PageDriver.click(a, "记一份有期限的");
        PageDriver.type("冰箱");
        PageDriver.pick("保修");
        PageDriver.pick("1 年");
        PageDriver.pick("今天起算");
        assertEquals(1, Guard.all(a).size());
        // Picking one year is stored as 12 months.
        assertEquals(12, Guard.all(a).get(0).months);
        assertTrue(PageDriver.shows(a, "冰箱"));
    }

    @Test public void credSectionRecordsAnExpiryDay() {
        Activity a = PageDriver.open("GuardActivity", "cred");
        assertTrue(PageDriver.shows(a, "证件事"));
        // Three years ahead keeps the chosen date in the future on whatever day the test runs.
        int y = Calendar.getInstance().get(Calendar.YEAR) + 3;
        PageDriver.click(a, "记一张证件");
        PageDriver.type("护照");
        // An empty answer is accepted for the second prompt.
        PageDriver.type("");
        PageDriver.pick("6 月");
        PageDriver.pick("15 日");
        PageDriver.pick(y + " 年");
        PageDriver.pick("10 年");
        Cred.I p = Cred.list(a).get(0);
        assertEquals("护照", p.what);
        // dateText formats year, month and day with no zero padding.
        assertEquals(y + " 年 6 月 15 日", p.dateText());
        assertTrue(PageDriver.shows(a, "护照"));
    }

    @Test public void returnSectionRecordsADelivery() {
        Activity a = PageDriver.open("GuardActivity", "return");
        assertTrue(PageDriver.shows(a, "还能不能退"));
        PageDriver.click(a, "记一件刚到的货");
        PageDriver.type("跑鞋");
        PageDriver.type("网店");
        PageDriver.pick("今天签收的");
        PageDriver.pick("7 天");
        PageDriver.pick("没保修");
        PageDriver.type("299");
        assertEquals(1, Return.all(a).size());
        // The typed price is stored in cents: 299 × 100 = 29900.
        assertEquals(29900, Return.all(a).get(0).cents);
        assertTrue(PageDriver.shows(a, "跑鞋"));
    }

    @Test public void credCountsTheDaysLeftToActInsideTheWindow() {
        Cred.I p = new Cred.I();
        p.lead = 60;
        // With expiry day-aligned 45 days ahead and a 60-day lead, both the value text and the
        // alert report 25 days.
        p.expiry = Cred.dayStart(System.currentTimeMillis() + 45 * 86400000L);
        assertEquals("够办 25 天", p.valueText());
        assertTrue(Cred.alertText(p), Cred.alertText(p).contains("还剩 25 天"));
    }
}
