/*
 * Follows each setup page to the part of the system it hands on to: the package manager, activity
 * results, started services, content providers, and the accessibility and notification callbacks.
 * Before each test a launchable app labelled 地图 is installed, so the pickers, avoid list, notify
 * list and quick talk all have one known app to find. Tests that start PetService keep its
 * controller in pet, and end() destroys it afterwards. Docs and Cal are ContentProviders in this
 * file. Docs serves a temp folder on disk as a document tree, and Cal serves one calendar
 * instance.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Setting-up pages followed to the part of the system they hand on to. */
@RunWith(RobolectricTestRunner.class)
public class SetupPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String MAP = "com.example.map";
    /**
     * Stays null unless a test starts PetService; end() destroys only a controller that was set,
     * so the service does not outlive its test.
     */
    private ServiceController<PetService> pet;

    @After
    public void end() { if (pet != null) pet.destroy(); }

    @Before
    public void installAMapApp() {
        // Registers both the package and its Main activity under the label 地图, so any list built
        // from either one shows that name.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = MAP;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = MAP;
        pi.applicationInfo.nonLocalizedLabel = "地图";
        pm.installPackage(pi);
        ComponentName cn = new ComponentName(MAP, MAP + ".Main");
        pm.addActivityIfNotPresent(cn).nonLocalizedLabel = "地图";
        // A MAIN/LAUNCHER filter makes the activity answer launcher queries, the kind used to find
        // launchable apps.
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, f);
        // Runs after the install, so AppFind does not answer from what it held before this package
        // existed.
        AppFind.invalidate();
    }

    @Test
    public void appPickPutsAnAppOnThePanel() throws Exception {
        Activity manage = PageDriver.open("ActionsActivity");
        PageDriver.click(manage, "添加");
        Activity a = PageDriver.startedActivity();
        ListView list = PageDriver.find(a.getWindow().getDecorView(), ListView.class);
        // The list fills in later, so the test waits until the row is there before it takes its
        // position.
        PageDriver.until(() -> rowOf(list, "地图") >= 0);
        int i = rowOf(list, "地图");
        // Passes the row's position as both the position and the id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // The picked app is expected as the last entry of the saved shortcut list.
        Shortcut s = Actions.load(app).get(Actions.load(app).size() - 1);
        assertEquals("app", s.type);
        assertEquals(MAP, s.pkg);
        assertTrue(a.isFinishing());
    }

    /**
     * Returns the first adapter position whose row is a ViewGroup whose second child is a TextView
     * containing text, or -1. Each row is inflated fresh with no convertView, so every call of
     * this method builds the whole list of rows again.
     */
    private static int rowOf(ListView l, String text) {
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            if (v instanceof ViewGroup && String.valueOf(((TextView) ((ViewGroup) v).getChildAt(1)).getText()).contains(text)) return i;
        }
        return -1;
    }

    @Test
    public void autoRuleGetsItsActionFromThePickerAndFires() {
        Activity a = PageDriver.open("AutoActivity");
        PageDriver.click(a, "添加规则");
        // Picking the charger trigger makes the page ask PickerActivity for an action through
        // startActivityForResult, and the picker is then built from that same intent.
        PageDriver.pick("插上充电器");
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(PickerActivity.class, ask.intent).setup().get();
        // The picker lists tokens by their labels, so the click finds the weather token through
        // Actions.tokenLabel.
        PageDriver.click(picker, Actions.tokenLabel(app, "__weather"));
        // Robolectric does not pass results between activities, so the picker's code and intent
        // are handed back to the rule page here.
        shadowOf(a).receiveResult(ask.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Auto.Rule r = Auto.list(app).get(0);
        assertEquals("charge", r.trig);
        assertEquals("__weather", r.act);

        // Firing the charge trigger runs the rule's action; for __weather that starts a service
        // with the WEATHER action.
        Auto.fire(app, "charge");
        assertEquals("com.ralledor.pet.WEATHER", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void avoidListReachesThePetThroughTheAccessibilityHelper() throws Exception {
        Activity a = PageDriver.open("AvoidActivity");
        // Turning the switch on loads the app list, and the test waits for the map app to appear
        // before it taps it.
        PageDriver.click(a, "智能避让");
        PageDriver.until(() -> PageDriver.shows(a, "地图"));
        PageDriver.click(a, "地图");
        assertTrue(Avoid.shouldDodge(app, MAP));

        // An accessibility event from a package on the dodge list is what makes AliveService start
        // the AVOID intent.
        AliveService alive = Robolectric.buildService(AliveService.class).create().get();
        android.view.accessibility.AccessibilityEvent e = android.view.accessibility.AccessibilityEvent.obtain();
        e.setPackageName(MAP);
        alive.onAccessibilityEvent(e);
        Intent avoid = shadowOf(app).getNextStartedService();
        assertEquals("com.ralledor.pet.AVOID", avoid.getAction());

        // The pet service needs the overlay permission and wantRunning before it comes up; started
        // with AVOID, it stays alive but keeps the pet off the screen.
        ShadowSettings.setCanDrawOverlays(true);
        new Prefs(app).wantRunning(true);
        pet = Robolectric.buildService(PetService.class, avoid).create().startCommand(0, 1);
        assertTrue(PetService.isAlive());
        assertFalse(PetService.petOnScreen());
        assertTrue(Avoid.hiding(app));
    }

    @Test
    public void backupGoesIntoTheFolderAndComesBack() throws Exception {
        // A temp folder under target with a Documents folder inside it; the tree Uri later handed
        // to the page names that Documents folder.
        File root = Files.createTempDirectory(new File("target").toPath(), "docs").toFile();
        new File(root, "Documents").mkdirs();
        // root is static and is read by every Docs call, so it is set before the provider is
        // registered.
        Docs.root = root;
        Robolectric.setupContentProvider(Docs.class, "com.example.docs");
        Note.add(app, "备份前的一条");

        Activity a = PageDriver.open("BackupActivity");
        PageDriver.click(a, "现在备份到手机");
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        // Answers the folder picker with the Documents tree. The %3A is a URL-escaped colon, so
        // the id becomes primary:Documents. The page then creates a Lulu folder inside it through
        // Docs.call.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.docs/tree/primary%3ADocuments")));
        assertTrue(new File(root, "Documents/Lulu").isDirectory());
        // Now that the folder is known, the second tap writes the backup, and exactly one file
        // must appear in Lulu.
        PageDriver.click(a, "现在备份到手机");
        PageDriver.until(() -> PageDriver.shows(a, "已存到 Lulu 文件夹"));
        assertEquals(1, new File(root, "Documents/Lulu").list().length);

        // Deletes the only note, so the restore has to be what brings it back.
        Note.remove(app, Note.list(app).get(0).id);
        PageDriver.click(a, "从手机上的备份恢复");
        // Picks the backup file by its .lu name, then confirms the sheet.
        PageDriver.pick(".lu");
        PageDriver.sheetOk();
        PageDriver.until(() -> PageDriver.shows(a, "恢复。重新打开噜噜主界面就生效了"));
        assertEquals("备份前的一条", Note.list(app).get(0).text);
    }

    /**
     * A folder served the way DocumentsContract asks for it (ids are "primary:" + the path under root). A plain
     * ContentProvider, as Robolectric's resolver queries in the pre-O form that DocumentsProvider refuses; file
     * contents go through the resolver's stream suppliers, as closing a real ParcelFileDescriptor needs
     * java.base/java.io opened to Robolectric.
     */
    public static class Docs extends android.content.ContentProvider {
        /**
         * Every document id maps to a path under this folder.
         */
        static File root;

        /**
         * Drops the 8-character "primary:" prefix from the id, so primary:Documents/Lulu maps to
         * root/Documents/Lulu.
         */
        private static File file(Uri u) { return new File(root, DocumentsContract.getDocumentId(u).substring(8)); }

        /** Adds f's row and hands the resolver f's streams under its document Uri in tree. */
        private static void row(MatrixCursor c, Uri tree, File f) {
            // Ids are "primary:" followed by the path relative to root, for example
            // primary:Documents/Lulu.
            String id = "primary:" + root.toPath().relativize(f.toPath());
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, id);
            ShadowContentResolver r = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
            // Streams are registered each time a document is listed or created, so any Uri the app
            // gets from Docs can be read or written. Open failures are rethrown unchecked, because
            // the supplier lambdas cannot throw IOException.
            r.registerInputStreamSupplier(doc, () -> { try { return new FileInputStream(f); } catch (IOException e) { throw new RuntimeException(e); } });
            r.registerOutputStreamSupplier(doc, () -> { try { return new FileOutputStream(f); } catch (IOException e) { throw new RuntimeException(e); } });
            // call() passes a null cursor when it only needs the streams registered.
            if (c != null) c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length());
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // MatrixCursor takes its columns from the projection and ignores values added for
            // columns outside it.
            MatrixCursor c = new MatrixCursor(p);
            // A Uri ending in children lists the folder's files; any other Uri gives one row if
            // the file exists and an empty cursor if it does not.
            if ("children".equals(u.getLastPathSegment())) for (File f : file(u).listFiles()) row(c, u, f);
            else if (file(u).exists()) row(c, u, file(u));
            return c;
        }

        @Override public Bundle call(String method, String arg, Bundle in) {
            // The target arrives under "uri"; for createDocument it is the parent folder.
            Uri doc = in.getParcelable("uri");
            if (!"android:createDocument".equals(method)) {   // android:deleteDocument
                file(doc).delete();
                return null;
            }
            File f = new File(file(doc), in.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // Makes a folder or an empty file, depending on the MIME type. A name that already
                // exists, or an I/O error, returns null instead of a Uri.
                if (Document.MIME_TYPE_DIR.equals(in.getString(Document.COLUMN_MIME_TYPE)) ? !f.mkdir() : !f.createNewFile()) return null;
            } catch (IOException e) {
                return null;
            }
            // Registers the new file's streams before the caller starts writing to it.
            row(null, doc, f);
            Bundle out = new Bundle();
            // The new document's Uri is built on the same tree as the parent, with the new file's
            // relative-path id.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(doc, "primary:" + root.toPath().relativize(f.toPath())));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void checkSendsToTheSettingsPageAndBackToTheList() {
        // Gives the overlay-permission intent a settings activity to resolve to, so the gate has a
        // page to send the user to.
        Intent overlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(overlay, new android.content.pm.ResolveInfo() {{
            activityInfo = new android.content.pm.ActivityInfo();
            activityInfo.packageName = "com.android.settings";
            activityInfo.name = "Overlay";
        }});
        Activity a = PageDriver.open("CheckActivity");
        assertTrue(PageDriver.shows(a, "还有"));
        PageDriver.click(a, "悬浮窗权限");
        // The check list first starts PermGateActivity, and the gate in turn starts the real
        // settings intent.
        Intent gate = PageDriver.nextStarted();
        ActivityController<PermGateActivity> g = Robolectric.buildActivity(PermGateActivity.class, gate).setup();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, PageDriver.nextStarted().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming the gate stands for coming back from settings; with the permission
        // now granted, the gate sends the user on to CheckActivity.
        g.pause().resume();
        assertEquals(CheckActivity.class.getName(), PageDriver.nextStarted().getComponent().getClassName());
        // The overlay item is first in the scan and now reports ok.
        assertTrue(Check.scan(a).get(0).ok);
    }

    @Test
    public void focusLedgerOpensFromItsTokenWithTheDaysRecords() {
        // One 25-minute session, which the ledger page should count as 1 段.
        FocusLog.add(app, 25);
        Actions.run(app, "__focuslog");
        Activity a = PageDriver.startedActivity();
        assertEquals(FocusActivity.class, a.getClass());
        assertTrue(PageDriver.shows(a, "1 段"));
    }

    @Test
    public void notificationOfAChosenAppReachesThePetAsNotice() throws Exception {
        Activity a = PageDriver.open("NotifyActivity");
        PageDriver.click(a, "通知陪伴");
        PageDriver.until(() -> PageDriver.shows(a, "地图"));
        PageDriver.click(a, "地图");
        assertTrue(Notify.contains(app, MAP));

        android.app.Notification n = new android.app.Notification.Builder(app, "x")
                .setContentTitle("导航").setContentText("前方 300 米右转").build();
        android.service.notification.StatusBarNotification sbn = new android.service.notification.StatusBarNotification(
                MAP, MAP, 1, null, 0, 0, 0, n, android.os.Process.myUserHandle(), System.currentTimeMillis());
        // A notification posted by a watched package makes NotifyService start a NOTICE with the
        // app's label and the notification's text.
        Robolectric.buildService(NotifyService.class).create().get().onNotificationPosted(sbn);
        Intent notice = shadowOf(app).getNextStartedService();
        assertEquals("com.ralledor.pet.NOTICE", notice.getAction());
        assertEquals("地图", notice.getStringExtra("app"));
        assertTrue(notice.getStringExtra("line").contains("前方 300 米右转"));
    }

    @Test
    public void importantNoticeCallsThePetOutWhenItIsAwayOrHiding() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent notice = new Intent(app, PetService.class).setAction("com.ralledor.pet.NOTICE")
                .putExtra("app", "快递").putExtra("line", "取件码 8-3-2201");
        // A plain notice leaves the pet off the screen.
        pet = Robolectric.buildService(PetService.class, notice).create().startCommand(0, 1);
        assertFalse(PetService.petOnScreen());
        // putExtra changes notice in place, so this start and every later start with notice carry
        // hot.
        pet.withIntent(notice.putExtra("hot", true)).startCommand(0, 2);
        assertTrue(PetService.petOnScreen());

        Avoid.on(app, true);
        Avoid.add(app, MAP);
        // AVOID for a package on the avoid list hides the pet; the hot notice that follows calls
        // it out again.
        pet.withIntent(new Intent(app, PetService.class).setAction("com.ralledor.pet.AVOID").putExtra("pkg", MAP)).startCommand(0, 3);
        assertFalse(PetService.petOnScreen());
        pet.withIntent(notice).startCommand(0, 4);
        assertTrue(PetService.petOnScreen());
    }

    @Test
    public void sayHandsTheLineToThePet() {
        Actions.run(app, "__say");
        Activity a = PageDriver.startedActivity();
        PageDriver.find(a.getWindow().getDecorView(), EditText.class).setText("饭做好啦");
        PageDriver.click(a, "就这句，让它去说");
        Intent say = shadowOf(app).getNextStartedService();
        assertEquals(PetService.class.getName(), say.getComponent().getClassName());
        assertEquals("com.ralledor.pet.SAY", say.getAction());
        assertEquals("饭做好啦", say.getStringExtra("text"));
        assertEquals("饭做好啦", new Prefs(app).lastSaid());
    }

    @Test
    public void schedAsksForTheCalendarThenListsItsEvents() {
        // Puts the single instance one hour ahead; Cal reads this value when the page queries it.
        Cal.begin = System.currentTimeMillis() + 3600_000L;
        Robolectric.setupContentProvider(Cal.class, CalendarContract.AUTHORITY);
        Activity a = PageDriver.open("SchedActivity");
        PageDriver.click(a, "去授权");
        // On the first visit, without the permission, the page only asks for READ_CALENDAR.
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Once the permission is granted, the page is opened again so it queries the calendar.
        a = PageDriver.open("SchedActivity");
        assertTrue(PageDriver.shows(a, "组会"));
        assertEquals("组会", Sched.today(app).get(0).title);
    }

    /** The calendar's instances: one event an hour from now. */
    public static class Cal extends android.content.ContentProvider {
        /**
         * Set before the provider is registered; each instance row begins here and ends one hour
         * later.
         */
        static long begin;

        @Override public boolean onCreate() { return true; }

        /**
         * Ignores the Uri and the selection and returns the same single row for every query.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.newRow().add(CalendarContract.Instances.EVENT_ID, 7L).add(CalendarContract.Instances.TITLE, "组会")
                    .add(CalendarContract.Instances.BEGIN, begin).add(CalendarContract.Instances.END, begin + 3600_000L)
                    .add(CalendarContract.Instances.ALL_DAY, "0").add(CalendarContract.Instances.EVENT_LOCATION, "三楼");
            return c;
        }

        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void quickTalkOpensTheAppItIsToldToAndThePetSaysSo() {
        Actions.run(app, "__talkquick");
        Activity a = PageDriver.startedActivity();
        EditText said = PageDriver.find(a.getWindow().getDecorView(), EditText.class);
        said.setText("帮我打开地图");
        // Sends through the keyboard's send action instead of a button.
        said.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(PageDriver.shows(a, "「地图」给你打开了"));
        // The next started activity must belong to the map package.
        assertEquals(MAP, PageDriver.nextStarted().getComponent().getPackageName());
        Intent say = shadowOf(app).getNextStartedService();
        assertEquals("com.ralledor.pet.SAY", say.getAction());
        assertTrue(say.getStringExtra("text").contains("「地图」给你打开了"));
    }
}
