package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The rules other code relies on: Timer's due list, Scene's built-ins, Breathe's day keys, Places' arrive/leave. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Drains the started services; true if one had this action. */
    private boolean serviceStarted(String action) {
        boolean seen = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (action.equals(i.getAction())) seen = true;
        return seen;
    }

    @Test
    public void takeDueRemovesOnlyDueTimersAndArmsTheNext() throws Exception {
        Timer.T later = Timer.add(app, "晾衣服", 10 * 60_000L);
        Timer.T soon = Timer.add(app, "泡面", 1000L);
        assertEquals(soon.id, Timer.running(app).get(0).id);

        Thread.sleep(1100);
        List<Timer.T> due = Timer.takeDue(app);
        assertEquals(1, due.size());
        assertEquals("泡面", due.get(0).name);
        List<Timer.T> left = Timer.running(app);
        assertEquals(1, left.size());
        assertEquals(later.id, left.get(0).id);

        ShadowAlarmManager.ScheduledAlarm s = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(later.end, s.triggerAtTime);
        assertEquals(TimerReceiver.class.getName(), shadowOf(s.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(Timer.takeDue(app).isEmpty());
    }

    @Test
    public void builtInScenesExistOnFirstUseAndRunTheirSteps() {
        assertEquals("出门", Scene.byId(app, "b3").name);
        assertEquals("到家", Scene.byId(app, "b4").name);
        assertFalse(Scene.run(app, "nope"));

        Talk.Reply r = Talk.reply(app, "我要出门了");
        assertTrue(r.text, r.text.startsWith("切到「出门」"));
        // b3's first step, __weather, asks the pet to say the weather.
        assertTrue(serviceStarted("com.ralledor.pet.WEATHER"));
    }

    @Test
    public void insightSeesBreathingDaysUnderBreathesKeys() {
        Breathe.done(app);
        Breathe.done(app);
        assertEquals(2, app.getSharedPreferences("nova_pet_breathe", Context.MODE_PRIVATE).getInt("n_" + Ui.dayKey(), 0));
        assertEquals("今天跟着它呼吸了 2 轮", Breathe.phrase(app));

        // Six mood days: today and the two before breathed and felt great, the three before that did not.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar cal = Calendar.getInstance();
        StringBuilder mood = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            String day = f.format(cal.getTime());
            if (i == 1 || i == 2) app.getSharedPreferences("nova_pet_breathe", Context.MODE_PRIVATE).edit().putInt("n_" + day, 1).commit();
            mood.append(i > 0 ? "\u0002" : "").append(day).append('\u0001').append(i < 3 ? 0 : 4).append('\u0001');
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        app.getSharedPreferences("nova_pet_mood", Context.MODE_PRIVATE).edit().putString("log", mood.toString()).commit();

        boolean found = false;
        for (Insight.Card k : Insight.all(app)) if (k.title.startsWith("跟着它呼吸过的日子")) found = true;
        assertTrue(found);

        // The same days the other way round: breathing days felt worse, so no card says they were better.
        app.getSharedPreferences("nova_pet_mood", Context.MODE_PRIVATE).edit()
                .putString("log", mood.toString().replace("\u00010\u0001", "\u0001x\u0001").replace("\u00014\u0001", "\u00010\u0001")
                        .replace("\u0001x\u0001", "\u00014\u0001")).commit();
        for (Insight.Card k : Insight.all(app)) assertFalse(k.title, k.title.startsWith("跟着它呼吸过的日子"));
    }

    @Test
    public void placesFireHomeOnArrivalAndLeaveBeyond500m() throws Exception {
        Auto.Rule home = new Auto.Rule();
        home.trig = "home";
        home.act = "__weather";
        Auto.add(app, home);
        Auto.Rule leave = new Auto.Rule();
        leave.trig = "leave";
        leave.act = "__play";
        Auto.add(app, leave);
        Places.save(app, "家", 31.2304, 121.4737);
        Thread.sleep(900);   // Auto takes one event per 800 ms, whatever ran just before

        Places.onFix(app, 31.2310, 121.4740);   // about 70 m away
        assertTrue(serviceStarted("com.ralledor.pet.WEATHER"));
        assertEquals("家", new Prefs(app).lastPlace());

        Places.onFix(app, 31.2334, 121.4737);   // about 330 m: still counted as home
        assertFalse(serviceStarted("com.ralledor.pet.PLAY"));
        Thread.sleep(900);
        Places.onFix(app, 31.2404, 121.4737);   // about 1.1 km
        assertTrue(serviceStarted("com.ralledor.pet.PLAY"));
        assertEquals("", new Prefs(app).lastPlace());
    }
}
