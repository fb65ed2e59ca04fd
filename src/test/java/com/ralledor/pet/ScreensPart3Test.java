package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Each page opened as Omni opens it, a record added through its own sheets, listed and held by its model. */
@RunWith(RobolectricTestRunner.class)
public class ScreensPart3Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sinceCountsFromTheDayItBegan() {
        Activity a = PageDriver.open("SinceActivity");
        PageDriver.click(a, "＋ 开始数一个");
        PageDriver.type("戒烟");
        PageDriver.pick("坚持");
        PageDriver.type("30");
        PageDriver.type("");
        List<Since.S> l = Since.all(app);
        assertEquals(1, l.size());
        assertEquals(31, l.get(0).days());
        assertTrue(PageDriver.shows(a, "第 31 天"));
    }

    @Test
    public void stopwatchTimesARunAndKeepsIt() throws Exception {
        Activity a = PageDriver.open("StopwatchActivity");
        PageDriver.click(a, "开始");
        PageDriver.type("做饭");
        Thread.sleep(1100);
        PageDriver.click(a, "停下记一笔");
        List<Stopwatch.R> r = Stopwatch.records(app);
        assertEquals(1, r.size());
        assertEquals("做饭", r.get(0).name);
        assertEquals(Stopwatch.OFF, Stopwatch.state(app));
        assertTrue(PageDriver.shows(a, "做饭"));
    }

    @Test
    public void subsRefusesAnAmountThatIsNoNumberThenAddsTheCharge() {
        Activity a = PageDriver.open("SubsActivity");
        PageDriver.click(a, "＋ 记一笔固定的");
        PageDriver.type("宽带");
        PageDriver.type("很多");
        assertTrue(Subs.all(app).isEmpty());
        assertTrue(PageDriver.toast().contains("数字"));

        PageDriver.click(a, "＋ 记一笔固定的");
        PageDriver.type("宽带");
        PageDriver.type("99.5");
        PageDriver.type("15");
        PageDriver.pick("日用");
        List<Subs.S> l = Subs.all(app);
        assertEquals(1, l.size());
        assertEquals(9950, l.get(0).cents);
        assertEquals(15, l.get(0).day);
        assertEquals(Ledger.C_DAILY, l.get(0).cat);
        assertTrue(PageDriver.shows(a, "宽带"));
    }

    @Test
    public void supplyKeepsWhatIsInStock() {
        Activity a = PageDriver.open("SupplyActivity");
        PageDriver.click(a, "＋ 记一样耗材");
        PageDriver.type("滤芯");
        PageDriver.type("个");
        PageDriver.type("2");
        PageDriver.type("");
        List<Supply.S> l = Supply.all(app);
        assertEquals(1, l.size());
        assertEquals(2, l.get(0).stock);
        assertTrue(PageDriver.shows(a, "家里还有 2 个"));
    }

    @Test
    public void ticketAddsACardAndUsesItOnce() {
        Activity a = PageDriver.open("TicketActivity");
        PageDriver.click(a, "＋ 记一张");
        PageDriver.type("游泳卡");
        PageDriver.type("10");
        PageDriver.type("");
        PageDriver.pick("没说哪天到期");
        PageDriver.click(a, "游泳卡");
        PageDriver.sheetOk();
        List<Ticket.I> l = Ticket.list(app);
        assertEquals(1, l.size());
        assertEquals(9, l.get(0).left());
        assertTrue(PageDriver.shows(a, "还剩 9 次"));
    }

    @Test
    public void trashKeepsTheDaysOfAKind() {
        Activity a = PageDriver.open("TrashActivity");
        PageDriver.click(a, "＋ 记一类垃圾");
        PageDriver.type("厨余");
        PageDriver.type("一四");
        PageDriver.type("");
        List<Trash.I> l = Trash.all(app);
        assertEquals(1, l.size());
        assertEquals("周一、周四", l.get(0).daysText());
        assertTrue(PageDriver.shows(a, "周一、周四"));
    }

    @Test
    public void watchKeepsWhereAShowIsUpTo() {
        Activity a = PageDriver.open("WatchActivity");
        PageDriver.click(a, "＋ 开始看一部");
        PageDriver.type("三体");
        PageDriver.pick("剧");
        PageDriver.type("30");
        PageDriver.type("5");
        List<Watch.W> l = Watch.reading(app);
        assertEquals(1, l.size());
        assertEquals(5, l.get(0).cur);
        assertTrue(PageDriver.shows(a, "5 / 30 集"));
    }

    @Test
    public void weightLogsToday() {
        Activity a = PageDriver.open("WeightActivity");
        PageDriver.click(a, "记今天的");
        PageDriver.type("68.5");
        PageDriver.type("");
        PageDriver.type("");
        assertEquals(685, Weight.today(app).tenths);
        assertTrue(PageDriver.shows(a, "今天 68.5 公斤"));
    }

    @Test
    public void wishTakesAPresetAndADeposit() {
        Activity a = PageDriver.open("WishActivity");
        PageDriver.click(a, "＋ 许一个心愿");
        PageDriver.pick("一副好耳机");
        PageDriver.type("1200");
        PageDriver.click(a, "一副好耳机");
        PageDriver.sheetOk();
        PageDriver.type("300");
        Wish.W w = Wish.list(app).get(0);
        assertEquals(120000, w.target);
        assertEquals(30000, w.saved);
        assertTrue(PageDriver.shows(a, "25%"));
    }

    @Test
    public void stopwatchKeepsItsLapsWhenAPausedRunGoesOn() {
        Stopwatch.start(app, "跑步");
        Stopwatch.lap(app);
        Stopwatch.hold(app);
        Stopwatch.start(app, "跑步");
        assertEquals(1, Stopwatch.lapCount(app));
    }

    @Test
    public void subsStaysPaidOnceMarkedAndSaysTomorrowForTomorrow() {
        int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
        long id = Subs.add(app, "会员", 1500, today, Ledger.C_DAILY);
        Subs.markPaid(app, Subs.find(app, id));
        assertTrue(Subs.paidThisMonth(Subs.find(app, id)));

        java.util.Calendar t = java.util.Calendar.getInstance();
        t.add(java.util.Calendar.DAY_OF_MONTH, 1);
        Subs.S s = new Subs.S();
        s.day = t.get(java.util.Calendar.DAY_OF_MONTH);
        assertTrue(Subs.whenText(s), Subs.whenText(s).startsWith("明天"));
    }

    @Test
    public void talkTakesAWeightInJin() {
        Talk.Reply r = Talk.reply(app, "今天称了120斤");
        assertTrue(r.text, r.text.startsWith("记下了，60"));
        assertEquals(600, Weight.today(app).tenths);
    }
}
