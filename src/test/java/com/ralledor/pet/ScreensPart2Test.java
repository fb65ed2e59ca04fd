package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.List;

/** Each page opened as Omni opens it, one record added through its own sheets. */
@RunWith(RobolectricTestRunner.class)
public class ScreensPart2Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void limitDrawsALineForALauncherApp() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.game";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = "小游戏";
        pm.installPackage(pi);
        ComponentName cn = new ComponentName(pi.packageName, pi.packageName + ".Main");
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cn, f);

        Activity a = PageDriver.open("LimitActivity");
        PageDriver.click(a, "＋ 划一条线");
        PageDriver.pick("小游戏");
        PageDriver.pick("45 分钟");

        List<Limit.L> l = Limit.list(app);
        assertEquals(1, l.size());
        assertEquals("com.example.game", l.get(0).pkg);
        assertEquals(45, l.get(0).limit);
        assertTrue(PageDriver.shows(a, "线 45 分钟"));
    }

    @Test
    public void linesKeepsTheOwnersLine() {
        Activity a = PageDriver.open("LinesActivity");
        PageDriver.click(a, "＋ 加一句");
        PageDriver.type("今天也要好好吃饭");
        assertEquals(Collections.singletonList("今天也要好好吃饭"), new Prefs(app).customLines());
        assertTrue(PageDriver.shows(a, "今天也要好好吃饭"));
    }

    @Test
    public void medsAddsAMedicine() {
        Activity a = PageDriver.open("MedsActivity");
        PageDriver.click(a, "＋ 添一种药");
        PageDriver.type("降压药");
        PageDriver.type("一片");
        PageDriver.pick("一天两次");
        List<Meds.M> all = Meds.all(app);
        assertEquals(1, all.size());
        assertEquals(2, all.get(0).times);
        assertTrue(PageDriver.shows(a, "降压药 · 一片"));
    }

    @Test
    public void meterMakesARulerAndTakesTodaysNumber() {
        Activity a = PageDriver.open("MeterActivity");
        PageDriver.click(a, "＋ 立一把尺");
        PageDriver.type("血糖");
        PageDriver.type("mmol/L");
        PageDriver.pick("一位小数");
        PageDriver.pick("越低越好");
        PageDriver.click(a, "记今天的数");
        PageDriver.type("5.6");
        List<Meter.S> s = Meter.series(app);
        assertEquals(1, s.size());
        assertFalse(s.get(0).higherBetter);
        assertEquals(5600, Meter.today(app, s.get(0).id).milli);
        assertTrue(PageDriver.shows(a, "5.6 mmol/L"));
    }

    @Test
    public void moveRecordsABox() {
        Activity a = PageDriver.open("MoveActivity");
        PageDriver.click(a, "＋ 记一箱");
        PageDriver.type("1");
        PageDriver.type("厨房");
        PageDriver.type("碗、锅盖");
        PageDriver.pick("头三天要用");
        List<Move.I> all = Move.all(app);
        assertEquals(1, all.size());
        assertEquals(Move.P_NOW, all.get(0).pri);
        assertTrue(PageDriver.shows(a, "1 号 · 厨房"));
    }

    @Test
    public void parkMarksWhereTheCarIs() {
        Activity a = PageDriver.open("ParkActivity");
        PageDriver.click(a, "车停好了");
        PageDriver.type("B2 层 C 区 17 号");
        PageDriver.type("柱子上有黄条");
        assertTrue(Park.parked(app));
        assertEquals("B2 层 C 区 17 号", Park.where(app));
        assertTrue(PageDriver.shows(a, "B2 层 C 区 17 号"));
    }

    @Test
    public void promiseRecordsWhatIPromised() {
        Activity a = PageDriver.open("PromiseActivity");
        PageDriver.click(a, "我答应别人一件事");
        PageDriver.type("还书");
        PageDriver.type("小王");
        PageDriver.pick("一周内");
        List<Promise.P> mine = Promise.mine(app);
        assertEquals(1, mine.size());
        assertEquals(7, mine.get(0).daysToDue());
        assertTrue(PageDriver.shows(a, "小王 · 还有 7 天"));
    }

    @Test
    public void quoteCopiesASentence() {
        Activity a = PageDriver.open("QuoteActivity");
        PageDriver.click(a, "＋ 抄一句");
        PageDriver.type("慢慢来，比较快");
        PageDriver.type("");
        assertEquals(1, Quote.count(app));
        assertTrue(PageDriver.shows(a, "慢慢来，比较快"));
    }

    @Test
    public void reachKeepsWhenSomeoneCanBeCalled() {
        Activity a = PageDriver.open("ReachActivity");
        PageDriver.click(a, "＋ 记一个人");
        PageDriver.type("妈妈");
        PageDriver.type("19:30");
        PageDriver.type("21:00");
        PageDriver.pick("每天");
        PageDriver.type("0");
        List<Reach.I> all = Reach.all(app);
        assertEquals(1, all.size());
        assertEquals(19 * 60 + 30, all.get(0).from);
        assertEquals(21 * 60, all.get(0).to);
        assertTrue(PageDriver.shows(a, "妈妈"));
    }

    @Test
    public void reviewAddsACardDueToday() {
        Activity a = PageDriver.open("ReviewActivity");
        PageDriver.click(a, "＋ 添一条");
        PageDriver.type("光速");
        PageDriver.type("30 万公里每秒");
        assertEquals(1, Review.todayList(app).size());
        assertTrue(PageDriver.shows(a, "光速"));
    }

    @Test
    public void scoreTakesOneTap() {
        Activity a = PageDriver.open("ScoreActivity");
        PageDriver.click(a, "8 分");
        assertEquals(8, Score.today(app));
        assertTrue(PageDriver.shows(a, "打了 8 分"));
    }

    @Test
    public void shelfKeepsTheNextStep() {
        Activity a = PageDriver.open("ShelfActivity");
        PageDriver.click(a, "＋ 搁下一件");
        PageDriver.type("读《百年孤独》");
        PageDriver.type("从第 7 章开头读");
        PageDriver.type("");
        List<Shelf.P> open = Shelf.openList(app);
        assertEquals(1, open.size());
        assertEquals("从第 7 章开头读", open.get(0).step);
        assertTrue(PageDriver.shows(a, "读《百年孤独》"));
    }

    @Test
    public void shopRefusesAPriceThatIsNoNumberThenAddsTheItem() {
        Activity a = PageDriver.open("ShopActivity");
        PageDriver.click(a, "＋ 添一样");
        PageDriver.type("牛奶");
        PageDriver.type("很贵");
        assertTrue(Shop.all(app).isEmpty());
        assertTrue(PageDriver.toast().contains("数字"));

        PageDriver.click(a, "＋ 添一样");
        PageDriver.type("牛奶");
        PageDriver.type("12.5");
        List<Shop.G> todo = Shop.todo(app);
        assertEquals(1, todo.size());
        assertEquals(1250, todo.get(0).cents);
        assertTrue(PageDriver.shows(a, "牛奶"));
    }

    @Test
    public void medsUndoGivesBackOnlyADoseThatWasTaken() {
        long id = Meds.add(app, "维生素", "一片", 1, "", 1);
        Meds.take(app, Meds.find(app, id));
        Meds.take(app, Meds.find(app, id));
        Meds.undo(app, Meds.find(app, id));
        assertEquals(0, Meds.find(app, id).stock);
        Meds.undo(app, Meds.find(app, id));
        assertEquals(1, Meds.find(app, id).stock);
    }
}
