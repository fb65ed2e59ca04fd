package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChoresTest {

    private static final long DAY = 86_400_000L;

    @Test
    public void pageAddsAChoreButNotWithABadPeriod() {
        Activity a = PageDriver.open("ChoresActivity");
        PageDriver.click(a, "＋ 添一件家务");
        PageDriver.type("通下水道");
        PageDriver.type("abc");
        assertEquals("写个大于 0 的天数呀", PageDriver.toast());
        assertTrue(Chores.list(a).isEmpty());

        PageDriver.click(a, "＋ 添一件家务");
        PageDriver.type("擦窗户");
        PageDriver.type("14");
        PageDriver.pick("今天刚做过");
        assertTrue(PageDriver.shows(a, "擦窗户"));
        assertTrue(PageDriver.shows(a, "再过 14 天"));
        assertEquals(14, Chores.list(a).get(0).every);
    }

    @Test
    public void tendSectionAddsAPlant() {
        Activity a = PageDriver.open("ChoresActivity", "tend");
        PageDriver.click(a, "＋ 添一样要养的");
        PageDriver.type("文竹");
        PageDriver.type("书桌");
        PageDriver.type("5");
        assertTrue(PageDriver.shows(a, "文竹"));
        Tend.I t = Tend.list(a).get(0);
        assertEquals("书桌", t.where);
        assertEquals(5, t.every);
    }

    @Test
    public void pushingALateItemMakesItDueThatManyDaysAhead() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("nova_pet_tend", Context.MODE_PRIVATE).edit()
                .putString("list", "1\u0002文竹\u0002\u00027\u0002" + (Tend.todayStart() - 10 * DAY)).commit();
        Activity a = PageDriver.open("ChoresActivity", "tend");
        PageDriver.click(a, "文竹");
        PageDriver.clickInDialog("推一推");
        PageDriver.pick("挪 3 天");
        assertTrue(PageDriver.shows(a, "还有 3 天"));
    }

    @Test
    public void balanceIsDaysSinceLessPeriodAndWorstIsOnlyDue() {
        Context app = RuntimeEnvironment.getApplication();
        long today = Tend.todayStart();
        Chores.C late = Chores.add(app, "换滤芯", 3, today - 5 * DAY);
        Chores.C early = Chores.add(app, "洗车", 7, today - DAY);
        Chores.C never = Chores.add(app, "除霜", 5, 0);
        assertEquals(2, Chores.balance(late));
        assertEquals(-6, Chores.balance(early));
        assertEquals(0, Chores.balance(never));
        assertEquals(late.id, Chores.worst(app).id);
        assertEquals(2, Chores.dueList(app).size());

        Chores.done(app, late);
        Chores.done(app, never);
        assertNull(Chores.worst(app));
        assertEquals(-3, Chores.balance(Chores.list(app).get(0)));
    }

    @Test
    public void aQuestionAboutPackingMarksNoChoreDone() {
        Context app = RuntimeEnvironment.getApplication();
        Chores.add(app, "擦窗", 3, System.currentTimeMillis() - 5 * DAY);
        Talk.reply(app, "行李收拾好了吗");
        assertEquals(1, Chores.dueList(app).size());
    }
}
