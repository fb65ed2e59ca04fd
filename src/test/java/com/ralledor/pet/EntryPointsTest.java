/*
 * Exercises each way the pet is reached without opening one of its pages: the quick-settings tile,
 * the boot broadcast, a timer alarm, shortcuts and tokens, the assistant session, the share card,
 * the today summary and the accessibility helper. Most tests observe the outcome through
 * Robolectric's records of started services, activities, alarms and notifications on the shared
 * Application. A PetService built in one test is kept in a field so the After hook can destroy it
 * before the next test.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.service.quicksettings.Tile;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** How the pet is reached from outside its pages: the tile, boot, alarms, the assistant, tokens, the share card. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    /**
     * The Robolectric Application every test sends broadcasts to and reads started services from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tile test and null otherwise, which is why end checks it before destroying.
     */
    private ServiceController<PetService> pet;

    @After
    public void end() { if (pet != null) pet.destroy(); }

    /**
     * Pops the next service start Robolectric recorded, or returns null when none is left, so each
     * call consumes one entry.
     */
    private Intent nextService() { return shadowOf(app).getNextStartedService(); }

    @Test
    public void tileShowsThePetAndPutsItAway() {
        NovaTile tile = Robolectric.buildService(NovaTile.class).create().get();
        tile.onStartListening();
        // Before any click the pet is not running, so the tile starts out inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // The first click sends a SHOW start and turns the tile active at once, before any service
        // has run.
        tile.onClick();
        Intent show = nextService();
        assertEquals("com.ralledor.pet.SHOW", show.getAction());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // The overlay grant is set before the SHOW start runs; after that, Prefs reports the pet
        // as running, and the second click reads that state and sends HIDE.
        ShadowSettings.setCanDrawOverlays(true);
        pet = Robolectric.buildService(PetService.class, show).create().startCommand(0, 1);
        assertTrue(new Prefs(app).running());
        tile.onClick();
        assertEquals("com.ralledor.pet.HIDE", nextService().getAction());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void bootBringsThePetBackOnlyWhenAskedTo() {
        // Without the boot preference set, this broadcast must start no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the queued broadcast reach its receiver before the check.
        PageDriver.idle();
        assertEquals(null, nextService());
        new Prefs(app).boot(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PageDriver.idle();
        assertEquals("com.ralledor.pet.SHOW", nextService().getAction());
    }

    @Test
    public void timerAlarmPostsTheNoticeAndThePetSaysIt() throws Exception {
        Timer.add(app, "泡面", 1000);   // the shortest timer there is
        // Sleeping past the one-second end makes the timer due by the wall clock when the alarm
        // fires.
        Thread.sleep(1100);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        // Sending the alarm's PendingIntent delivers it the way the system would at trigger time.
        alarm.operation.send();
        PageDriver.idle();
        // The notice is looked up by its fixed id. Its text and its tap target, the timer page,
        // are checked, and the same text then arrives as a SAY start for the pet.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(70810);
        assertEquals("泡面 到点了", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(TimerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent say = nextService();
        assertEquals("com.ralledor.pet.SAY", say.getAction());
        assertEquals("泡面 到点了", say.getStringExtra("text"));
    }

    @Test
    public void screenshotShortcutAsksForCaptureAndHandsItToShotService() {
        // Saves one screenshot shortcut under id s_1 and runs it, which starts an activity that
        // asks another activity for a result.
        List<Shortcut> l = new ArrayList<>();
        l.add(new Shortcut("s_1", "screenshot", "截图", ""));
        Actions.save(app, l);
        Actions.run(app, "s_1");
        Activity shot = PageDriver.startedActivity();
        ShadowActivity.IntentForResult ask = shadowOf(shot).getNextStartedActivityForResult();
        assertNotNull(ask);
        // Returning RESULT_OK with a marked Intent lets the test see that Intent come back as the
        // data extra of the ShotService start.
        shadowOf(shot).receiveResult(ask.intent, Activity.RESULT_OK, new Intent("capture"));
        Intent svc = nextService();
        assertEquals(ShotService.class.getName(), svc.getComponent().getClassName());
        assertEquals("capture", ((Intent) svc.getParcelableExtra("data")).getAction());

        // The system call: MediaProjectionManager hands out no projection here, so the service ends itself.
        ServiceController<ShotService> s = Robolectric.buildService(ShotService.class, svc).create().startCommand(0, 1);
        // ShotService posts its foreground notification before it stops itself.
        assertEquals(9922, shadowOf(s.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test
    public void assistantSessionOpensTheTalkPage() {
        // Builds the assistant session service directly and shows a new session, which is expected
        // to start the talk page.
        NovaAssist.SessSvc svc = Robolectric.buildService(NovaAssist.SessSvc.class).create().get();
        android.service.voice.VoiceInteractionSession s = svc.onNewSession(new Bundle());
        s.onShow(new Bundle(), 0);
        assertEquals(TalkActivity.class.getName(), PageDriver.nextStarted().getComponent().getClassName());
    }

    /** LauncherApps that records the shortcut it was asked to start (Robolectric's refuses the call). */
    @Implements(LauncherApps.class)
    public static class Launcher extends ShadowLauncherApps {
        /**
         * Holds pkg/id of the last shortcut asked for. It is static because Robolectric creates
         * the shadow instance, so the test reads the value through the class.
         */
        static String started;

        @Implementation
        @Override
        protected void startShortcut(String pkg, String id, Rect bounds, Bundle opts, UserHandle user) {
            // Joins package and id with a slash, the same shape as the part of the token after
            // sc:, so the test can compare the two strings directly.
            started = pkg + "/" + id;
        }
    }

    @Test
    @Config(shadows = Launcher.class)
    public void shortcutTokenStartsThatShortcut() {
        // The sc: token names a package and a shortcut id separated by a slash.
        Actions.runToken(app, "sc:com.example.map/nav_home");
        assertEquals("com.example.map/nav_home", Launcher.started);
    }

    @Test
    public void widgetPickedInThePickerIsPinnedByItsToken() throws Exception {
        // Builds a minimal installed provider with a label, so the picker has one entry it can
        // show by name.
        AppWidgetProviderInfo w = new AppWidgetProviderInfo();
        w.provider = new ComponentName("com.example.map", "com.example.map.Traffic");
        w.providerInfo = new ActivityInfo();
        w.providerInfo.packageName = "com.example.map";
        w.providerInfo.name = "com.example.map.Traffic";
        w.providerInfo.nonLocalizedLabel = "路况";
        w.providerInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        shadowOf(awm).addInstalledProvider(w);
        // Pin support is switched on so that running the token can pin a widget.
        shadowOf(awm).setRequestPinAppWidgetSupported(true);
        // Called after the provider is installed, so AppWidgets does not answer from what it held
        // before.
        AppWidgets.invalidate();

        // The picker is opened with the mode and target extras this flow uses, and its result
        // Intent carries the token.
        Intent i = new Intent(app, PickerActivity.class).putExtra("mode", 1).putExtra("target", "auto");
        PickerActivity p = Robolectric.buildActivity(PickerActivity.class, i).setup().get();
        // The picker's list fills in later, so the test waits until the label appears before
        // clicking it.
        PageDriver.until(() -> PageDriver.shows(p, "路况"));
        PageDriver.click(p, "路况");
        String token = shadowOf(p).getResultIntent().getStringExtra("token");
        Actions.runToken(app, token);
        // Running the token pins exactly one widget for that provider.
        assertEquals(1, awm.getAppWidgetIds(w.provider).length);
    }

    @Test
    public void shareCardIsRenderedSavedAndOffered() throws Exception {
        // The gallery: Robolectric's resolver numbers the first insert 1 and takes the picture here.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // Registering an output stream for the expected URI lets the test measure the PNG bytes
        // the card writes.
        shadowOf(app.getContentResolver()).registerOutputStream(saved, png);
        Actions.run(app, "__card");
        Intent[] got = new Intent[1];
        // Polls until an activity start shows up; the one-element array lets the lambda keep the
        // first one it sees.
        PageDriver.until(() -> got[0] != null || (got[0] = PageDriver.nextStarted()) != null);
        assertTrue(png.size() > 0);
        // The card is offered through a chooser that wraps an image/png send, whose stream is the
        // saved gallery URI and whose text contains the days-together phrase.
        assertEquals(Intent.ACTION_CHOOSER, got[0].getAction());
        Intent send = got[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("一起的第"));
    }

    @Test
    public void todayTellsWhatIsWaitingToday() {
        Mood.put(app, Mood.DOWN, "");
        Todo.add(app, "交电费", System.currentTimeMillis() - 60_000L);
        // The summary arrives as the text extra of a service start.
        Actions.run(app, "__today");
        String t = nextService().getStringExtra("text");
        assertTrue(t, t.contains("过了点的「交电费」还没办"));
        assertTrue(t, t.contains("「有点低落」"));
    }

    @Test
    public void accessibilityHelperRevivesThePetThatShouldBeOut() {
        // Prefs says the pet should be out, although nothing has started it.
        new Prefs(app).wantRunning(true);
        AliveService s = Robolectric.buildService(AliveService.class).create().get();
        s.onServiceConnected();
        // Any accessibility event, even an empty one, is enough to prompt a REVIVE start.
        s.onAccessibilityEvent(AccessibilityEvent.obtain());
        assertEquals("com.ralledor.pet.REVIVE", nextService().getAction());
    }
}
