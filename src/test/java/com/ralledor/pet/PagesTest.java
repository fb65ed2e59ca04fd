/*
 * Each test opens a page as Omni opens it, answers the sheets the page raises, and then checks the
 * record kept by the page's model and the text the page shows. PageDriver's type, pick and sheetOk
 * act on the latest open dialog, so the order of those calls must follow the order in which the
 * page opens its sheets. Some tests call a model directly to pin a rule that is hard to reach
 * through taps. Amounts are read back in the units the models keep: cents, tenths, thousandths or
 * minutes of the day.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Each page opened as Omni opens it, a record added through its own sheets, listed and held by its model. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Every page and model in these tests reads and writes through this Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void limitDrawsALineForALauncherApp() throws Exception {
        // Installs a package whose activity has a MAIN filter with LAUNCHER and DEFAULT
        // categories. This gives the limit's pick sheet an app to offer by its label.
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
        // The first pick chooses the app by label and the second chooses the minutes. The model
        // then holds 45 for the installed package.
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
        // The typed line is stored in Prefs as the only custom line.
        assertEquals(Collections.singletonList("今天也要好好吃饭"), new Prefs(app).customLines());
        assertTrue(PageDriver.shows(a, "今天也要好好吃饭"));
    }

    @Test
    public void medsAddsAMedicine() {
        Activity a = PageDriver.open("MedsActivity");
        // The page asks for three things in order: name, dose, then how often. Picking twice a day
        // comes back as times equal to 2.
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
        // Name, unit, number of decimals and direction make the ruler. Picking lower-is-better
        // leaves higherBetter false.
        PageDriver.type("血糖");
        PageDriver.type("mmol/L");
        PageDriver.pick("一位小数");
        PageDriver.pick("越低越好");
        PageDriver.click(a, "记今天的数");
        PageDriver.type("5.6");
        List<Meter.S> s = Meter.series(app);
        assertEquals(1, s.size());
        assertFalse(s.get(0).higherBetter);
        // The typed 5.6 is held in thousandths: 5.6 × 1000 = 5600.
        assertEquals(5600, Meter.today(app, s.get(0).id).milli);
        assertTrue(PageDriver.shows(a, "5.6 mmol/L"));
    }

    @Test
    public void moveRecordsABox() {
        Activity a = PageDriver.open("MoveActivity");
        PageDriver.click(a, "＋ 记一箱");
        // The page asks for box number, room and contents as text, then a priority pick. The
        // first-three-days choice is held as Move.P_NOW.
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
        // The page asks for the spot and then a note. Park.where returns only the spot.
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
        // The page asks for what was promised, then to whom, then a deadline. The one-week choice
        // leaves daysToDue at 7, and the row shows it next to the person.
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
        // Leaving the second sheet empty still saves the sentence.
        PageDriver.type("");
        assertEquals(1, Quote.count(app));
        assertTrue(PageDriver.shows(a, "慢慢来，比较快"));
    }

    @Test
    public void reachKeepsWhenSomeoneCanBeCalled() {
        Activity a = PageDriver.open("ReachActivity");
        PageDriver.click(a, "＋ 记一个人");
        PageDriver.type("妈妈");
        // Times are typed as HH:MM. 19:30 is held as 19 × 60 + 30 = 1170 minutes of the day, and
        // 21:00 as 1260.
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
        // Front and back are typed. The new card shows up in today's due list right away.
        PageDriver.type("光速");
        PageDriver.type("30 万公里每秒");
        assertEquals(1, Review.todayList(app).size());
        assertTrue(PageDriver.shows(a, "光速"));
    }

    @Test
    public void scoreTakesOneTap() {
        Activity a = PageDriver.open("ScoreActivity");
        // One tap on the score label stores 8 as today's score, with no sheet in between.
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
        // The third sheet is left empty. The next step is kept exactly as typed.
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
        // A price that is not a number stores nothing and raises a toast asking for a number.
        PageDriver.type("很贵");
        assertTrue(Shop.all(app).isEmpty());
        assertTrue(PageDriver.toast().contains("数字"));

        PageDriver.click(a, "＋ 添一样");
        PageDriver.type("牛奶");
        // The second attempt succeeds: 12.5 is held in cents as 1250.
        PageDriver.type("12.5");
        List<Shop.G> todo = Shop.todo(app);
        assertEquals(1, todo.size());
        assertEquals(1250, todo.get(0).cents);
        assertTrue(PageDriver.shows(a, "牛奶"));
    }

    @Test
    public void medsUndoGivesBackOnlyADoseThatWasTaken() {
        // Calls the model directly: adds one medicine, takes two doses, then undoes twice.
        long id = Meds.add(app, "维生素", "一片", 1, "", 1);
        Meds.take(app, Meds.find(app, id));
        Meds.take(app, Meds.find(app, id));
        // The first undo still leaves stock at 0, and only the second brings it back to 1. This
        // pins that undo gives back stock only for a take that lowered it.
        Meds.undo(app, Meds.find(app, id));
        assertEquals(0, Meds.find(app, id).stock);
        Meds.undo(app, Meds.find(app, id));
        assertEquals(1, Meds.find(app, id).stock);
    }

    @Test
    public void sinceCountsFromTheDayItBegan() {
        Activity a = PageDriver.open("SinceActivity");
        PageDriver.click(a, "＋ 开始数一个");
        PageDriver.type("戒烟");
        PageDriver.pick("坚持");
        // 30 is typed in the day sheet, and the count then reads 31 days.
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
        // Lets more than a second of wall clock pass between start and stop.
        Thread.sleep(1100);
        PageDriver.click(a, "停下记一笔");
        List<Stopwatch.R> r = Stopwatch.records(app);
        assertEquals(1, r.size());
        assertEquals("做饭", r.get(0).name);
        // Stopping keeps the run as one record and returns the stopwatch state to OFF.
        assertEquals(Stopwatch.OFF, Stopwatch.state(app));
        assertTrue(PageDriver.shows(a, "做饭"));
    }

    @Test
    public void subsRefusesAnAmountThatIsNoNumberThenAddsTheCharge() {
        Activity a = PageDriver.open("SubsActivity");
        PageDriver.click(a, "＋ 记一笔固定的");
        PageDriver.type("宽带");
        // An amount that is not a number stores nothing and raises a toast.
        PageDriver.type("很多");
        assertTrue(Subs.all(app).isEmpty());
        assertTrue(PageDriver.toast().contains("数字"));

        PageDriver.click(a, "＋ 记一笔固定的");
        PageDriver.type("宽带");
        PageDriver.type("99.5");
        PageDriver.type("15");
        // 99.5 is held as 9950 cents, 15 as the day of month, and the daily-use pick as
        // Ledger.C_DAILY.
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
        // Name, unit and stock are typed, and the fourth sheet is left empty. The row shows the
        // stock with its unit.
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
        // The card gets 10 uses and no end date. Tapping it and confirming uses one, leaving 10 −
        // 1 = 9.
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
        // The two typed day digits come back from daysText as two weekday names joined by a list
        // comma.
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
        // The page asks for title, kind, total episodes, then the current one. The row shows 5 of
        // 30.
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
        // Weight is typed in kilograms, then two sheets are left empty. 68.5 is held in tenths as
        // 685.
        PageDriver.type("");
        assertEquals(685, Weight.today(app).tenths);
        assertTrue(PageDriver.shows(a, "今天 68.5 公斤"));
    }

    @Test
    public void wishTakesAPresetAndADeposit() {
        Activity a = PageDriver.open("WishActivity");
        PageDriver.click(a, "＋ 许一个心愿");
        PageDriver.pick("一副好耳机");
        // A preset is picked and its price typed. Tapping the wish and confirming then asks for a
        // deposit.
        PageDriver.type("1200");
        PageDriver.click(a, "一副好耳机");
        PageDriver.sheetOk();
        PageDriver.type("300");
        Wish.W w = Wish.list(app).get(0);
        // 1200 and 300 are held in cents, and 30000 / 120000 is shown as 25%.
        assertEquals(120000, w.target);
        assertEquals(30000, w.saved);
        assertTrue(PageDriver.shows(a, "25%"));
    }

    @Test
    public void stopwatchKeepsItsLapsWhenAPausedRunGoesOn() {
        // Start, lap, hold, then start again under the same name. The paused run goes on with its
        // one lap kept.
        Stopwatch.start(app, "跑步");
        Stopwatch.lap(app);
        Stopwatch.hold(app);
        Stopwatch.start(app, "跑步");
        assertEquals(1, Stopwatch.lapCount(app));
    }

    @Test
    public void subsStaysPaidOnceMarkedAndSaysTomorrowForTomorrow() {
        int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
        // A charge due on today's day of the month counts as paid this month once it is marked
        // paid.
        long id = Subs.add(app, "会员", 1500, today, Ledger.C_DAILY);
        Subs.markPaid(app, Subs.find(app, id));
        assertTrue(Subs.paidThisMonth(Subs.find(app, id)));

        java.util.Calendar t = java.util.Calendar.getInstance();
        // Calendar.add rolls over the month, so on a month's last day the day set here is 1.
        t.add(java.util.Calendar.DAY_OF_MONTH, 1);
        Subs.S s = new Subs.S();
        s.day = t.get(java.util.Calendar.DAY_OF_MONTH);
        // The when text is also passed as the assertion message, so a failure shows what was said.
        assertTrue(Subs.whenText(s), Subs.whenText(s).startsWith("明天"));
    }

    @Test
    public void talkTakesAWeightInJin() {
        // 120 jin is 60 kg, which is held in tenths as 600.
        Talk.Reply r = Talk.reply(app, "今天称了120斤");
        assertTrue(r.text, r.text.startsWith("记下了，60"));
        assertEquals(600, Weight.today(app).tenths);
    }

    @Test
    public void diaryWritesTodaysEntry() {
        Activity a = PageDriver.open("DiaryActivity");
        PageDriver.click(a, "写下今天");
        PageDriver.type("今天去爬山了");
        assertTrue(Diary.wroteToday(app));
        // Today's entry is stored under Ui.dayKey(), and the day counts as written.
        assertEquals("今天去爬山了", Diary.of(app, Ui.dayKey()).text);
        assertTrue(PageDriver.shows(a, "今天去爬山了"));
    }

    @Test
    public void packListsATripAndTicksAnItem() {
        Activity a = PageDriver.open("PackActivity");
        PageDriver.click(a, "＋ 新的一趟");
        PageDriver.type("周末露营");
        PageDriver.click(a, "加一样");
        // The item is added as something to take, so it is the one item left until tapping it
        // ticks it off.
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
        // The quarter-hour pick gives 15 × 60,000 = 900,000 ms.
        assertEquals(15 * 60_000L, l.get(0).ms);
        assertTrue(PageDriver.shows(a, "泡面"));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next alarm in AlarmManager fires exactly at the timer's end time.
        assertEquals(l.get(0).end, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void spaceShowsAndSamplesFreeSpace() {
        // The data directory gets 1,000,000 blocks, 500,000 of them free and available. At 4096
        // bytes per block that is 2,048,000,000 bytes, about 1.9 GB in 1024-based units.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        Activity a = PageDriver.open("SpaceActivity");
        assertTrue(PageDriver.shows(a, "还剩 1.9 GB"));
        // Opening the page also takes a sample, and Space.recent reads it back.
        assertEquals(500_000L * 4096, Space.recent(app, 1).get(0).free);
    }

    @Test
    public void splitRejectsABadAmountThenRecordsAndSettles() {
        Activity a = PageDriver.open("SplitActivity");
        PageDriver.click(a, "＋ 记一笔");
        PageDriver.type("小王");
        PageDriver.pick("我垫的");
        PageDriver.type("abc");
        // The person and who paid come first. "abc" as the amount is refused with this toast, and
        // nothing is stored.
        assertEquals("写个大于 0 的数", PageDriver.toast());
        assertTrue(new Split(app).all().isEmpty());

        PageDriver.click(a, "＋ 记一笔");
        PageDriver.type("小王");
        PageDriver.pick("我垫的");
        PageDriver.type("36.5");
        PageDriver.type("午饭");
        // 36.5 is held as 3650 cents owed to the user, and the note is typed last.
        assertEquals(3650, Split.oweMe(app));
        assertEquals("午饭", new Split(app).all().get(0).note);
        assertTrue(PageDriver.shows(a, "他还没给"));

        // Tapping the person and confirming settles the debt, after which summary returns null.
        PageDriver.click(a, "小王");
        PageDriver.sheetOk();
        assertNull(Split.summary(app));
    }

    @Test
    public void sceneGetsAStepFromThePickerAndRunsOnTap() {
        Activity a = PageDriver.open("SceneActivity");
        // The page lists this scene before any is added.
        assertTrue(PageDriver.shows(a, "到家"));
        PageDriver.click(a, "＋ 新情景");
        PageDriver.type("看电影");
        PageDriver.pick("🍳");
        // Picking an emoji starts PickerActivity for a result. receiveResult hands back the __play
        // token as if the user chose it there.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("token", "__play"));

        // The new scene is the last one listed.
        Scene.S s = Scene.list(app).get(Scene.list(app).size() - 1);
        assertEquals("看电影", s.name);
        assertEquals("__play", s.steps.get(0));
        assertTrue(PageDriver.shows(a, "1. 逗一下噜噜"));

        // Drains every service start queued so far, so the next one read comes from the tap below.
        while (shadowOf(app).getNextStartedService() != null) { }
        PageDriver.click(a, "看电影");
        // Running the scene's __play step starts a service with the PLAY action.
        assertEquals("com.ralledor.pet.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void inboxStoresASharedTextAndOneTypedIn() {
        Intent send = new Intent(app, InboxActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "一篇好文章 https://example.com/a");
        // Builds the activity directly from a plain-text ACTION_SEND intent, as a share from
        // another app arrives, rather than through Omni.
        Activity a = Robolectric.buildActivity(InboxActivity.class, send).setup().get();
        assertEquals("收进收件盒了", PageDriver.toast());
        assertEquals("一篇好文章 https://example.com/a", Inbox.list(app).get(0).text);
        assertTrue(PageDriver.shows(a, "一篇好文章"));

        // Opened through Omni, the page adds a typed entry beside the shared one, which makes two.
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

        // Tapping the label copies its text to the clipboard and counts one use, which the row
        // then shows.
        PageDriver.click(a, "收货地址");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("幸福路 1 号", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, Clip.top(app).uses);
        assertTrue(PageDriver.shows(a, "贴过 1 回"));
    }

    @Test
    public void breatheCountsAFinishedRound() {
        Activity a = PageDriver.open("BreatheActivity");
        // Runs the main looper past one full in, hold and out cycle, with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Breathe.IN_MS + Breathe.HOLD_MS + Breathe.OUT_MS + 100));
        assertEquals(1, Breathe.today(app));
        assertTrue(PageDriver.shows(a, "今天走完了 1 轮"));
    }
}
