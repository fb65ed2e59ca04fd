/*
 * Starts PetService with the SHOW action and drives it as a phone would: broadcasts sent through
 * the application, readings pushed through the shadow SensorManager, and the minute tick reached
 * by advancing the main looper 61 seconds. clockAt sets the hour by replacing the default time
 * zone, so end restores the zone. setUp clears Auto's static last-fire stamp so an earlier test
 * cannot swallow the first event of the next. What the pet says is checked by scanning the text of
 * the overlay windows.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The pet's day as a phone drives it: system broadcasts, sensor events and the minute tick. */
@RunWith(RobolectricTestRunner.class)
public class PetDayTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Prefs p = new Prefs(app);
    /**
     * Restored after each test because clockAt replaces the default zone for the whole JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by show so that end can destroy the service. It stays null when a test never shows the
     * pet.
     */
    private ServiceController<PetService> sc;

    @Before
    public void setUp() throws Exception {
        // Reports the overlay permission as granted, since the pet and its bubble live in overlay
        // windows.
        ShadowSettings.setCanDrawOverlays(true);
        p.weatherOn(false); // no network from the tick
        // Auto.fire drops any event within 800 ms of the last one, and that stamp outlives a test.
        Field f = Auto.class.getDeclaredField("lastFire");
        f.setAccessible(true);
        // lastFire is static, so the reflective write takes a null target.
        f.setLong(null, 0L);
    }

    @After
    public void end() {
        if (sc != null) sc.destroy();
        TimeZone.setDefault(zone);
    }

    /** Moves the wall clock the app reads through Calendar to h:m today, by picking the time zone. */
    private static void clockAt(int h, int m) {
        // utc is the current UTC minute of the day.
        long utc = System.currentTimeMillis() / 60_000L % 1440;
        // off is the target minute minus utc, folded into −720..719. For 23:30 at 10:00 UTC: 1410
        // − 600 = 810, then (810 + 1440 + 720) % 1440 − 720 = −630, which is GMT-10:30.
        long off = ((h * 60L + m - utc) % 1440 + 1440 + 720) % 1440 - 720;
        // Builds a custom GMT zone ID from the sign, the hours and the minutes.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
    }

    private PetService show() {
        // Creates the service, delivers one SHOW start command, then idles so its posted work runs
        // before the test goes on.
        sc = Robolectric.buildService(PetService.class,
                new Intent(app, PetService.class).setAction("com.ralledor.pet.SHOW")).create().startCommand(0, 1);
        idle();
        return sc.get();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The next minute tick. */
    private static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); }

    /**
     * Idles after sending, so receivers have run by the time this returns.
     */
    private void broadcast(Intent i) { app.sendBroadcast(i); idle(); }

    private static void rule(String trig, String act) {
        Auto.Rule r = new Auto.Rule();
        r.trig = trig;
        r.act = act;
        Auto.add(RuntimeEnvironment.getApplication(), r);
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Tests call this before show, so the sensor is registered when the service starts.
     */
    private Sensor sensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        sensors().addSensor(s);
        return s;
    }

    /**
     * Sends one reading with the given values to every registered listener.
     */
    private void send(Sensor s, float... v) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, v).build());
    }

    @Test
    public void screenOffThenOnRecordsANight() {
        clockAt(23, 30);
        show();
        // The off time is stored under off_at in the sleep prefs. The rewind below moves it two
        // hours earlier, so screen-on records one night.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        long off = app.getSharedPreferences("nova_pet_sleep", Context.MODE_PRIVATE).getLong("off_at", 0);
        assertTrue(off > 0);
        // The screen went off two hours ago, at 21:30.
        app.getSharedPreferences("nova_pet_sleep", Context.MODE_PRIVATE).edit().putLong("off_at", off - 7_200_000L).commit();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(1, Sleep.list(app).size());
        assertEquals(Sleep.KIND_NIGHT, Sleep.list(app).get(0).kind);
    }

    @Test
    public void unlockRunsTheUnlockRuleAndGreetsOnce() {
        clockAt(8, 10);
        rule("unlock", "__sit");
        show();
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(p.sitOn());
        // The greeting is stamped with today's key plus "m", so the second unlock adds no talk.
        assertEquals(p.todayKey() + "m", p.lastGreet());
        assertEquals(1, new PetLog(app).talksAll());
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(1, new PetLog(app).talksAll());
    }

    @Test
    public void chargerOutRunsTheUnchargeRule() {
        rule("uncharge", "__sit");
        // Unplugging ten minutes (600,000 ms) after plugging in runs the rule and counts one
        // charge.
        p.plugAt(System.currentTimeMillis() - 600_000L);
        show();
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(p.sitOn());
        assertEquals(1, p.battCnt());
    }

    @Test
    public void batteryLowAndFullAreSaidOnceEach() {
        rule("battery_low", "__sit");
        show();
        Intent low = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Sent sticky, the way the system sends battery state. Level 10 of 100 while discharging
        // triggers the low message and the rule.
        app.sendStickyBroadcast(low);
        idle();
        assertTrue(PageDriver.windowShows("还剩 10%"));
        assertTrue(p.sitOn());
        // The same intent is copied with level 95 and status charging, which brings the full
        // message.
        app.sendStickyBroadcast(new Intent(low).putExtra(BatteryManager.EXTRA_LEVEL, 95)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertTrue(PageDriver.windowShows("充满了，95%"));
    }

    @Test
    public void aShakeRunsTheShakeToken() throws Exception {
        p.shakeOn(true);
        p.shakeToken("__sit");
        Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER);
        show();
        // Readings of 0, then 50, then −50 on every axis give large swings from one reading to the
        // next.
        for (float v : new float[]{0f, 50f, -50f}) {
            send(acc, v, v, v);
            Thread.sleep(120); // Shake drops readings closer than 90 ms
        }
        idle();
        assertTrue(p.sitOn());
    }

    @Test
    public void stepsGoToTheLog() {
        p.stepsOn(true);
        Sensor counter = sensor(Sensor.TYPE_STEP_COUNTER);
        show();
        send(counter, 1000f);
        // The counter reports a running total, and the log keeps the difference: 1600 − 1000 = 600
        // steps.
        send(counter, 1600f);
        assertEquals(600, new PetLog(app).stepsAll());
    }

    @Test
    public void theTickSaysTheMorningRitual() {
        clockAt(10, 30);
        p.morningOn(true);
        p.morningHour(10);
        show();
        // At 10:30 with the ritual hour set to 10, the first tick greets and stamps the day with
        // an "m" suffix.
        tick();
        assertEquals(Mood.todayKey() + "m", p.ritualDay());
        assertTrue(PageDriver.windowShows("早上好呀"));
    }

    @Test
    public void theTickNagsAfterSitMinutesOfScreenOn() throws Exception {
        clockAt(16, 30);
        p.sitOn(true);
        p.sitMin(60);
        PetService svc = show();
        tick();
        // Right after show the screen counts as just on, so no nag yet.
        assertFalse(PageDriver.windowShows("已经连着坐了"));
        Field f = PetService.class.getDeclaredField("screenOnAt");
        f.setAccessible(true);
        f.setLong(svc, System.currentTimeMillis() - 61 * 60_000L); // the screen came on 61 minutes ago
        tick();
        // 61 minutes of screen-on against a 60-minute limit reads as 1 hour 1 minute.
        assertTrue(PageDriver.windowShows("已经连着坐了 1 小时 1 分钟"));
    }

    @Test
    public void theTickChimesOnTheHour() {
        clockAt(16, 1);
        p.chimeOn(true);
        show();
        // At 16:01 the first tick chimes for hour 16.
        tick();
        assertTrue(PageDriver.windowShows("16 点整啦"));
    }

    @Test
    public void quietHoursHushThePetThenPutItAway() {
        clockAt(23, 1);
        p.quietOn(true);
        p.chimeOn(true);
        p.chimeTo(23);
        show();
        tick();
        assertEquals(0, new PetLog(app).talksAll()); // quiet hours without hiding: it only keeps its mouth shut
        p.quietHide(true);
        // With quietHide set, the next tick takes the pet off screen and marks today as hidden.
        tick();
        assertFalse(PetService.petOnScreen());
        assertTrue(Quiet.hiddenToday(app));
    }

    @Test
    public void aFocusEndingIsLoggedAndSaid() throws Exception {
        clockAt(16, 30); // Water is due too: the end of the focus must not be talked over
        show();
        p.setFocusEnd(System.currentTimeMillis() + 300); // started elsewhere (Talk), about to end
        tick();
        // The first tick comes before the end. After 400 ms the end, set 300 ms out, has passed,
        // and the second tick logs it and says it.
        Thread.sleep(400);
        tick();
        assertEquals(1, FocusLog.todayCount(app));
        assertTrue(PageDriver.windowShows("分钟专注完成"));
    }

    @Test
    public void theTickSaysADayThreeDaysAway() {
        clockAt(16, 30);
        Water.setGapMin(app, 0);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 3);
        // Calendar.MONTH is zero-based, hence the + 1. The date is three days ahead of today.
        Days.add(app, "🎂", "生日", 0, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        show();
        tick();
        assertTrue(PageDriver.windowShows("离「生日」还有 3 天"));
    }

    @Test
    public void theTickKeepsAFootprintOfANewPlaceAndSaysIt() throws Exception {
        clockAt(16, 30);
        // Grants fine location and sets a GPS last-known fix stamped with the current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2296);
        here.setLongitude(120.1259);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        show();
        tick();
        // Keeps idling the main looper, for at most 20 s, until a bubble names the place.
        PageDriver.until(() -> PageDriver.windowShows("第一次带噜噜来 西湖街道龙井村"));
        assertEquals("西湖街道龙井村", new Footprint(app).list().get(0).name);
    }

    @Test
    public void theTickSaysAParcelToFetchOnce() {
        clockAt(19, 10);
        Parcel.add(app, "快递", "8-2-1234", "");
        show();
        tick();
        // At 19:10 the tick says the stored parcel's pickup code and marks it told for today.
        assertTrue(PageDriver.windowShows("取件码 8-2-1234"));
        assertTrue(Parcel.toldToday(app));
    }
}
