package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager.ScheduledAlarm armed() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** What the pet says for __alarmnext, the line that compares with Alarm.nextText. */
    private String nextSaid() {
        Actions.run(app, "__alarmnext");
        return shadowOf(app).getNextStartedService().getStringExtra("text");
    }

    @Test
    public void talkSetsAnAlarmClockThatOpensTheRingingScreen() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("没有开着的闹钟，要排一个吗？", nextSaid());

        Talk.Reply r = Talk.reply(app, "7点20叫我起床");
        assertTrue(r.text, r.text.startsWith("排好了，每天 07:20 叫你。离下一次响还有"));
        Alarm.A a = new Alarm(app).all().get(0);
        assertTrue(a.on);
        assertEquals("每天", a.repeatText());

        ShadowAlarmManager.ScheduledAlarm s = armed();
        assertNotNull(s.getAlarmClockInfo());
        Intent ring = shadowOf(s.operation).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(a.id, ring.getLongExtra(Alarm.EXTRA_ID, 0));

        // The text has one full-width colon, after which comes the time (Talk reads that part).
        String next = nextSaid();
        assertTrue(next, next.startsWith("下一次 闹钟：") && next.indexOf("07:20") > next.indexOf("："));
    }

    @Test
    public void thePageAddsAnAlarmThroughItsSheetsAndATimeItCannotReadStoresNothing() {
        AlarmActivity p = PageDriver.open("AlarmActivity");
        PageDriver.click(p, "排一个闹钟");
        PageDriver.type("25:00");
        assertTrue(new Alarm(app).all().isEmpty());

        PageDriver.click(p, "排一个闹钟");
        PageDriver.type("6:45");
        PageDriver.type("吃药");
        PageDriver.pick("工作日");
        List<Alarm.A> all = new Alarm(app).all();
        assertEquals(1, all.size());
        assertEquals("06:45", all.get(0).timeText());
        assertEquals("吃药", all.get(0).label);
        assertEquals(31, all.get(0).days);
        assertTrue(PageDriver.shows(p, "06:45　吃药"));
        assertNotNull(armed());
    }

    @Test
    public void aOneShotRingTurnsItselfOffAndStopEndsIt() {
        Alarm.A a = new Alarm(app).add(6, 0, "赶车", 0);
        Alarm.reschedule(app);
        AlarmActivity r = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(app, AlarmActivity.class).putExtra(Alarm.EXTRA_ID, a.id)).setup().get();
        assertTrue(PageDriver.shows(r, "赶车"));
        assertFalse(new Alarm(app).all().get(0).on);
        assertEquals(Alarm.NONE, Alarm.nextText(app));
        PageDriver.click(r, "停");
        assertTrue(r.isFinishing());
    }

    @Test
    public void talkReadsAnAlarmTimeInChineseNumeralsButNotOtherNumberWords() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(Talk.reply(app, "明天早一点叫醒我").text.startsWith("几点叫你"));
        assertTrue(new Alarm(app).all().isEmpty());
        Talk.Reply r = Talk.reply(app, "七点二十叫我起来");
        assertTrue(r.text, r.text.startsWith("排好了，每天 07:20"));
        r = Talk.reply(app, "周一7点叫醒我");
        assertTrue(r.text, r.text.startsWith("排好了，每天 07:00"));
    }
}
