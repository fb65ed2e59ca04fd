package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.List;

/** Each page opened as Omni opens it, a record added through its own sheets, listed and held by its model. */
@RunWith(RobolectricTestRunner.class)
public class Models2ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void diaryWritesTodaysEntry() {
        Activity a = PageDriver.open("DiaryActivity");
        PageDriver.click(a, "写下今天");
        PageDriver.type("今天去爬山了");
        assertTrue(Diary.wroteToday(app));
        assertEquals("今天去爬山了", Diary.of(app, Ui.dayKey()).text);
        assertTrue(PageDriver.shows(a, "今天去爬山了"));
    }

    @Test
    public void packListsATripAndTicksAnItem() {
        Activity a = PageDriver.open("PackActivity");
        PageDriver.click(a, "＋ 新的一趟");
        PageDriver.type("周末露营");
        PageDriver.click(a, "加一样");
        PageDriver.pick("带走的");
        PageDriver.type("帐篷");
        Pack.T t = Pack.openTrips(app).get(0);
        assertEquals("帐篷", t.items.get(0).text);
        assertEquals(1, Pack.leftCount(app, t));
        assertTrue(PageDriver.shows(a, "周末露营"));

        PageDriver.click(a, "帐篷");
        assertEquals(0, Pack.leftCount(app, Pack.openTrips(app).get(0)));
    }

    @Test
    public void timerStartsACountdownAndArmsTheReceiver() {
        Activity a = PageDriver.open("TimerActivity");
        PageDriver.click(a, "＋ 起一个");
        PageDriver.pick("一刻钟");
        PageDriver.type("泡面");
        List<Timer.T> l = Timer.running(app);
        assertEquals(1, l.size());
        assertEquals("泡面", l.get(0).name);
        assertEquals(15 * 60_000L, l.get(0).ms);
        assertTrue(PageDriver.shows(a, "泡面"));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(l.get(0).end, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void spaceShowsAndSamplesFreeSpace() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        Activity a = PageDriver.open("SpaceActivity");
        assertTrue(PageDriver.shows(a, "还剩 1.9 GB"));
        assertEquals(500_000L * 4096, Space.recent(app, 1).get(0).free);
    }

    @Test
    public void splitRejectsABadAmountThenRecordsAndSettles() {
        Activity a = PageDriver.open("SplitActivity");
        PageDriver.click(a, "＋ 记一笔");
        PageDriver.type("小王");
        PageDriver.pick("我垫的");
        PageDriver.type("abc");
        assertEquals("写个大于 0 的数", PageDriver.toast());
        assertTrue(new Split(app).all().isEmpty());

        PageDriver.click(a, "＋ 记一笔");
        PageDriver.type("小王");
        PageDriver.pick("我垫的");
        PageDriver.type("36.5");
        PageDriver.type("午饭");
        assertEquals(3650, Split.oweMe(app));
        assertEquals("午饭", new Split(app).all().get(0).note);
        assertTrue(PageDriver.shows(a, "他还没给"));

        PageDriver.click(a, "小王");
        PageDriver.sheetOk();
        assertNull(Split.summary(app));
    }

    @Test
    public void sceneGetsAStepFromThePickerAndRunsOnTap() {
        Activity a = PageDriver.open("SceneActivity");
        assertTrue(PageDriver.shows(a, "到家"));
        PageDriver.click(a, "＋ 新情景");
        PageDriver.type("看电影");
        PageDriver.pick("🍳");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("token", "__play"));

        Scene.S s = Scene.list(app).get(Scene.list(app).size() - 1);
        assertEquals("看电影", s.name);
        assertEquals("__play", s.steps.get(0));
        assertTrue(PageDriver.shows(a, "1. 逗一下噜噜"));

        while (shadowOf(app).getNextStartedService() != null) { }
        PageDriver.click(a, "看电影");
        assertEquals("com.ralledor.pet.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void inboxStoresASharedTextAndOneTypedIn() {
        Intent send = new Intent(app, InboxActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "一篇好文章 https://example.com/a");
        Activity a = Robolectric.buildActivity(InboxActivity.class, send).setup().get();
        assertEquals("收进收件盒了", PageDriver.toast());
        assertEquals("一篇好文章 https://example.com/a", Inbox.list(app).get(0).text);
        assertTrue(PageDriver.shows(a, "一篇好文章"));

        Activity b = PageDriver.open("InboxActivity");
        PageDriver.click(b, "＋ 自己记一条");
        PageDriver.type("周六的电影票");
        assertEquals(2, Inbox.list(app).size());
        assertTrue(PageDriver.shows(b, "周六的电影票"));
    }

    @Test
    public void clipStoresALineAndCopiesItOnTap() {
        Activity a = PageDriver.open("ClipActivity");
        PageDriver.click(a, "＋ 存一句");
        PageDriver.type("收货地址");
        PageDriver.type("幸福路 1 号");
        assertEquals(1, Clip.count(app));

        PageDriver.click(a, "收货地址");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("幸福路 1 号", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, Clip.top(app).uses);
        assertTrue(PageDriver.shows(a, "贴过 1 回"));
    }

    @Test
    public void breatheCountsAFinishedRound() {
        Activity a = PageDriver.open("BreatheActivity");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Breathe.IN_MS + Breathe.HOLD_MS + Breathe.OUT_MS + 100));
        assertEquals(1, Breathe.today(app));
        assertTrue(PageDriver.shows(a, "今天走完了 1 轮"));
    }
}
