package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

/** Record pages, each opened as Omni opens it and used through its own rows and sheets. */
@RunWith(RobolectricTestRunner.class)
public class RecordPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Types into the page's own input field (not a sheet's). */
    private static void write(Activity a, String text) {
        field(a.getWindow().getDecorView()).setText(text);
    }

    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void capsuleStaysSealedUntilItsDayThenOpens() {
        Activity a = PageDriver.open("CapsuleActivity");
        write(a, "一年后的你还好吗");
        PageDriver.click(a, "封起来寄走");
        assertEquals(1, Capsule.list(app).size());
        assertFalse(PageDriver.shows(a, "有一封能拆了"));

        // A year goes by: the sealed day is now behind us.
        SharedPreferences sp = app.getSharedPreferences("nova_pet_capsule", Context.MODE_PRIVATE);
        String[] f = sp.getString("list", "").split("\u0001", -1);
        f[2] = String.valueOf(System.currentTimeMillis() - 1000);
        sp.edit().putString("list", String.join("\u0001", f)).commit();
        a = PageDriver.open("CapsuleActivity");
        PageDriver.click(a, "有一封能拆了");
        assertTrue(PageDriver.shows(a, "再看"));
        assertTrue(Capsule.list(app).get(0).read);
    }

    @Test
    public void favorKeepsTheAmountAndSettles() {
        Activity a = PageDriver.open("FavorActivity");
        PageDriver.click(a, "＋ 记一笔人情");
        PageDriver.type("王姨");
        PageDriver.type("婚礼");
        PageDriver.pick("他给过来的");
        PageDriver.type("800");
        List<Favor.I> l = Favor.list(app);
        assertEquals(800, l.get(0).amount);
        assertTrue(PageDriver.shows(a, "王姨"));

        PageDriver.click(a, "王姨");
        PageDriver.click(a, "回过了 / 了结了");
        assertTrue(Favor.list(app).isEmpty());
        assertEquals(1, Favor.doneList(app).size());
    }

    @Test
    public void habitIsAddedAndCheckedInToday() {
        Activity a = PageDriver.open("HabitActivity");
        write(a, "背 20 个词");
        PageDriver.click(a, "就这个，开始坚持");
        PageDriver.click(a, "打卡");
        Habit.H h = Habit.list(app).get(0);
        assertEquals("背 20 个词", h.name);
        assertTrue(h.done);
        assertEquals(1, h.streak);
        assertTrue(PageDriver.shows(a, "今天已打卡"));
    }

    @Test
    public void loopIsStoredRunAndGetsItsAfterNote() {
        Activity a = PageDriver.open("LoopActivity");
        PageDriver.click(a, "＋ 添一套");
        PageDriver.type("报销");
        PageDriver.type("贴好发票");
        PageDriver.click(a, "照着走");
        PageDriver.sheetDanger();
        PageDriver.type("还得找领导签字");
        Loop.L l = Loop.list(app).get(0);
        assertEquals(1, l.runs);
        assertEquals("还得找领导签字", l.note);
        assertTrue(PageDriver.shows(a, "1. 贴好发票"));
    }

    @Test
    public void moodOfTheDayIsSavedWithItsLine() {
        Activity a = PageDriver.open("MoodActivity");
        PageDriver.click(a, "有点低落");
        write(a, "下雨没带伞");
        PageDriver.click(a, "记下来");
        Mood.M m = Mood.today(app);
        assertEquals(Mood.DOWN, m.level);
        assertEquals("下雨没带伞", m.note);
    }

    @Test
    public void noteIsKeptAndPinned() {
        Activity a = PageDriver.open("NoteActivity");
        write(a, "周四交电费");
        PageDriver.click(a, "记下来");
        PageDriver.click(a, "周四交电费");
        assertTrue(Note.list(app).get(0).pin);
        assertTrue(PageDriver.shows(a, "已置顶"));
    }

    @Test
    public void parcelIsWaitingUntilItIsTaken() {
        Activity a = PageDriver.open("ParcelActivity");
        PageDriver.click(a, "＋ 记一件");
        PageDriver.type("一件衬衫");
        PageDriver.type("菜鸟驿站");
        PageDriver.type("8-3-2201");
        assertTrue(PageDriver.shows(a, "8-3-2201"));
        PageDriver.click(a, "一件衬衫");
        PageDriver.sheetOk();
        assertTrue(Parcel.pending(app).isEmpty());
        assertEquals(1, Parcel.taken(app).size());
    }

    @Test
    public void quirkIsPinnedWhereYouStandAndShowsThere() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity a = PageDriver.open("QuirkActivity");
        PageDriver.click(a, "＋ 添一条讲究");
        PageDriver.type("楼下快递点");
        PageDriver.type("九点就下班");
        PageDriver.type("");
        PageDriver.pick("就在这儿");
        assertTrue(Quirk.list(app).get(0).hasPos());
        assertTrue(PageDriver.shows(a, "你现在就在这一带"));
    }

    @Test
    public void sizeIsKeptPerPersonAndCopiedOut() {
        Activity a = PageDriver.open("SizeActivity");
        PageDriver.click(a, "＋ 记一个数");
        PageDriver.type("我妈");
        PageDriver.type("鞋码");
        PageDriver.type("37");
        PageDriver.type("");
        PageDriver.click(a, "鞋码");
        PageDriver.click(a, "抄出去");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()).contains("37"));
        assertEquals("我妈", Size.whos(app).get(0));
    }

    @Test
    public void quickTodoAddsWithItsTimeAndTheListChecksItOff() {
        Actions.run(app, "__todoadd");
        Activity q = PageDriver.startedActivity();
        write(q, "交电费");
        PageDriver.click(q, "明早九点");
        PageDriver.click(q, "加进清单");
        Todo.T t = Todo.list(app).get(0);
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(t.due);
        assertEquals(9, due.get(Calendar.HOUR_OF_DAY));

        Activity a = PageDriver.open("TodoActivity");
        PageDriver.click(a, "交电费");
        assertTrue(Todo.list(app).get(0).done);
    }

    @Test
    public void todoClearsWhatIsDone() {
        Todo.toggle(app, Todo.add(app, "\u4ea4\u7535\u8d39", 0));
        Todo.add(app, "\u4e70\u83dc", 0);
        Activity a = PageDriver.open("TodoActivity");
        PageDriver.click(a, "\u6e05\u6389\u5df2\u5b8c\u6210\u7684");
        assertEquals(1, Todo.list(app).size());
        assertFalse(Todo.list(app).get(0).done);
    }

    @Test
    public void washMovesOnAStationPerTap() {
        Activity a = PageDriver.open("WashActivity");
        PageDriver.click(a, "＋ 添一件进去");
        PageDriver.type("白衬衫");
        PageDriver.pick("洗衣机里");
        PageDriver.click(a, "白衬衫");
        assertEquals(Wash.WAIT, Wash.list(app).get(0).stage);
    }

    @Test
    public void waterCountsACupAgainstAFixedGoal() {
        Activity a = PageDriver.open("WaterActivity");
        PageDriver.click(a, "喝了一杯");
        PageDriver.click(a, "每天的目标");
        PageDriver.pick("钉成 6 杯");
        assertEquals(1, Water.today(app));
        assertTrue(PageDriver.shows(a, "1 / 6"));
    }

    @Test
    public void ledgerTakesASpendAndCountsItAgainstTheBudget() {
        Activity a = PageDriver.open("LedgerActivity");
        PageDriver.click(a, "现在就记");
        PageDriver.startedActivity();
        PageDriver.type("25.5");
        PageDriver.pick("吃饭");
        PageDriver.type("午饭");
        assertEquals(2550, Ledger.list(app).get(0).cents);

        PageDriver.click(a, "每月预算");
        PageDriver.type("1000");
        assertTrue(PageDriver.shows(a, "预算还剩 ¥974.5"));
    }
}
