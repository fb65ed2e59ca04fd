package com.ralledor.pet;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BargainActivityTest {

    @Test public void recordsAPriceAndRefusesOneThatIsNotANumber() {
        Activity a = PageDriver.open("BargainActivity");
        PageDriver.click(a, "记一笔价钱");
        PageDriver.type("鸡蛋");
        PageDriver.type("好像十几块");
        assertTrue(Bargain.all(a).isEmpty());

        PageDriver.click(a, "记一笔价钱");
        PageDriver.type("鸡蛋");
        PageDriver.type("12.5");
        PageDriver.type("30个");
        PageDriver.type("物美");
        assertEquals(1, Bargain.all(a).size());
        assertEquals(1250, Bargain.all(a).get(0).price);
        assertTrue(PageDriver.shows(a, "鸡蛋（30个）"));
    }

    @Test public void aLaterCheaperPriceIsNoRise() {
        Context app = RuntimeEnvironment.getApplication();
        Bargain.add(app, "鸡蛋", "物美", 15, "30个", "");
        Bargain.add(app, "鸡蛋", "物美", 10, "30个", "");
        assertNull(Bargain.riseSay(app));
    }
}
