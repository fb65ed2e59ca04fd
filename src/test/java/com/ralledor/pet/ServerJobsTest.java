/*
 * Runs the app's networked jobs end to end: sign-up and log-in, friend requests, chat messages
 * with notifications and inline replies, recall and blacklist, cloud backup, the update check,
 * crash upload, weather, and place names. Users are usually made with direct NovaNet calls through
 * call(), then signed in by writing their token, uid and nick into Prefs with signIn. Pages are
 * driven with PageDriver. Because server answers arrive asynchronously, most checks wait with
 * PageDriver.until, and steps that only work once an answer is back are retried through tryIt.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** The jobs that talk to servers, end to end against the stand-ins in stubs/ (run under stubs/with-stubs). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A pet-server answer. */
    private record R(boolean ok, String msg, JSONObject d) {
        /**
         * optString gives an empty string when the reply carries no token.
         */
        String token() { return d.optString("token"); }
        /**
         * The uid is read as an int and turned into a string because call() takes string key/value
         * pairs; a missing uid reads as 0.
         */
        String uid() { return String.valueOf(d.optInt("uid")); }
        String nick() { return d.optString("nick"); }
    }

    @Test
    public void signUpLogOutWrongPasswordAndLogIn() throws Exception {
        Activity a = PageDriver.open("SocialActivity");
        // The nick gets a time-based suffix, so repeated runs do not register the same name.
        String nick = nick("注册");
        fill(a, nick, "pw123456");
        PageDriver.click(a, "注册新号");
        Prefs p = new Prefs(a);
        // Waits until the server's answer has been saved as a logged-in session.
        PageDriver.until(p::npLoggedIn);
        int uid = p.npUid();
        PageDriver.until(() -> PageDriver.shows(a, "噜噜号 " + uid));
        PageDriver.click(a, "退出登录");
        // The second "退出登录" confirms the logout in the sheet.
        PageDriver.pick("退出登录");
        assertFalse(p.npLoggedIn());
        // A wrong password must leave the user logged out and show the error line.
        fill(a, nick, "wrong-pw");
        PageDriver.click(a, "登录");
        PageDriver.until(() -> PageDriver.shows(a, "没登上：昵称或密码不对"));
        fill(a, nick, "pw123456");
        PageDriver.click(a, "登录");
        PageDriver.until(p::npLoggedIn);
        // Logging back in with the right password gives the same uid that sign-up gave.
        assertEquals(uid, p.npUid());
        assertEquals(nick, p.npNick());
    }

    @Test
    public void addAFriendWhoAccepts() throws Exception {
        R asker = user("甲"), friend = user("乙");
        signIn(asker);
        Activity a = PageDriver.open("SocialActivity");
        PageDriver.click(a, "搜一个人");
        PageDriver.type(friend.nick());
        // The search result only appears once the server answers, so the pick is retried until it
        // succeeds.
        PageDriver.until(() -> tryIt(() -> PageDriver.pick(friend.nick())));
        PageDriver.until(() -> String.valueOf(PageDriver.toast()).contains("申请发出去了"));

        // signIn replaces the asker's session with the friend's, so the same app now acts as the
        // other user.
        signIn(friend);
        Activity b = PageDriver.open("SocialActivity");
        PageDriver.until(() -> PageDriver.shows(b, "点一下接受或者拒绝") && PageDriver.shows(b, asker.nick()));
        PageDriver.click(b, asker.nick());
        PageDriver.sheetOk();
        PageDriver.until(() -> "加上了".equals(PageDriver.toast()));
        PageDriver.until(() -> !PageDriver.shows(b, "点一下接受或者拒绝"));
        // Confirms on the server, using the asker's token, that the friendship took.
        assertTrue(call("np.friend.list", asker.token()).d().toString().contains(friend.nick()));
    }

    @Test
    public void messageSentThenReceivedByPollWithNotificationAndInlineReply() throws Exception {
        R friend = user("丙"), me = user("丁");
        // The two users are made friends directly through the server, so the chat can start
        // without the UI.
        befriend(friend, me);
        signIn(me);
        ActivityController<ChatActivity> c = chat(friend);
        say(c.get(), "你好呀");
        // Polls from the friend's side to prove the message reached the server.
        assertTrue(call("np.msg.poll", friend.token(), "after", "0").d().toString().contains("你好呀"));
        // The check after sending primed the watermark; from now on new messages are told.
        PageDriver.until(() -> new Prefs(app).npPrimed());
        // Pauses the chat before the incoming message, because the check below looks for a posted
        // notification.
        c.pause();

        call("np.msg.send", friend.token(), "uid", me.uid(), "content", "晚上吃什么");
        // Forces a check now instead of waiting for the next poll.
        NovaMsg.checkNow(app, true);
        PageDriver.until(() -> note("晚上吃什么") != null);
        Notification n = note("晚上吃什么");
        assertEquals(friend.nick(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The typed reply is put under the RemoteInput key "nova_reply_text" and sent through the
        // action's PendingIntent, as if the user had typed it in the notification.
        Notification.Action reply = n.actions[0];
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("nova_reply_text", "火锅吧");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        reply.actionIntent.send(app, 0, typed);
        // After the reply is sent, the notification is expected to show it prefixed with "✓ ".
        PageDriver.until(() -> note("✓ 火锅吧") != null);
        // Reads the thread from the friend's side to confirm the reply reached the server.
        R thread = call("np.msg.thread", friend.token(), "uid", me.uid(), "before", "0", "limit", "30");
        assertTrue(thread.d().toString().contains("火锅吧"));
    }

    @Test
    public void recallOneThenBlacklistAndLetOut() throws Exception {
        R friend = user("戊"), me = user("己");
        befriend(friend, me);
        signIn(me);
        ActivityController<ChatActivity> c = chat(friend);
        say(c.get(), "说错了");
        // A long click on the sent line opens its menu, where "撤回" is picked.
        PageDriver.longClick(c.get(), "说错了");
        PageDriver.pick("撤回");
        PageDriver.until(() -> PageDriver.shows(c.get(), "你撤回了一条消息"));
        // The thread JSON from the friend's side marks the message with "recalled":true.
        assertTrue(call("np.msg.thread", friend.token(), "uid", me.uid(), "before", "0").d().toString().contains("\"recalled\":true"));

        PageDriver.click(c.get(), "拉黑");
        PageDriver.pick("拉黑");
        PageDriver.until(() -> "已拉黑".equals(PageDriver.toast()));
        // Once the friend is blacklisted, the server refuses the friend's message with this msg.
        R refused = call("np.msg.send", friend.token(), "uid", me.uid(), "content", "在吗");
        assertEquals("对方不收你的消息了", refused.msg());

        Activity s = PageDriver.open("SocialActivity");
        PageDriver.click(s, "黑名单");
        // The blacklist row only appears once the list has loaded, so the pick is retried.
        PageDriver.until(() -> tryIt(() -> PageDriver.pick(friend.nick())));
        PageDriver.until(() -> "放出来了".equals(PageDriver.toast()));
        // After release, the same send from the friend goes through.
        assertTrue(call("np.msg.send", friend.token(), "uid", me.uid(), "content", "在吗").ok());
    }

    @Test
    public void cloudBackupUpListDownRestoreAndAutoBackup() throws Exception {
        signIn(user("庚"));
        // Quick replies are changed after the upload, so a successful restore must bring back the
        // earlier list.
        NovaReply.saveQuicks(app, List.of("备份前的话"));
        Activity b = PageDriver.open("BackupActivity");
        PageDriver.click(b, "上传");
        PageDriver.until(() -> PageDriver.shows(b, "已传到服务器上的 Lulu 文件夹"));
        NovaReply.saveQuicks(app, List.of("备份后的话"));
        PageDriver.click(b, "查看");
        // Backups are listed by names starting with "Lulu备份-", and the list comes from the server,
        // so the pick is retried until a row exists.
        PageDriver.until(() -> tryIt(() -> PageDriver.pick("Lulu备份-")));
        PageDriver.sheetOk();                                // 恢复这份
        PageDriver.until(() -> tryIt(PageDriver::sheetOk));             // 确定恢复, once it came down
        PageDriver.until(() -> PageDriver.shows(b, "已用 服务器上的"));
        assertEquals(List.of("备份前的话"), NovaReply.quicks(app));

        // With the target set to the network and auto-backup on, maybeRun should start a run;
        // lastAt turns positive when it finishes, and no failure time is recorded.
        AutoBackup.target(app, AutoBackup.TO_NET);
        AutoBackup.on(app, true);
        assertTrue(AutoBackup.maybeRun(app));
        PageDriver.until(() -> AutoBackup.lastAt(app) > 0);
        assertEquals(0, new Prefs(app).autoBackupFailAt());
    }

    @Test
    public void checkForUpdatesThenOpenTheUpdate() throws Exception {
        Activity s = PageDriver.open("SettingsActivity");
        PageDriver.click(s, "检查更新");
        Prefs p = new Prefs(app);
        // npNewCode turns positive once the update check has been answered and saved.
        PageDriver.until(() -> p.npNewCode() > 0);
        assertTrue(PageDriver.shows(s, "有新版 " + p.npNewName()));

        // Clears the first-run flag before opening MainActivity with "open_update", the path where
        // the update sheet is expected.
        p.firstRun(false);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("open_update", true)).setup();
        PageDriver.sheetOk();                                // 去下载
        // The sheet's button should launch a VIEW intent for the saved download URL.
        Intent view = PageDriver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(p.npNewUrl(), view.getDataString());
    }

    @Test
    public void crashReportIsUploaded() throws Exception {
        // The nanoTime marker makes this upload's entry unique in the server's state file.
        String mark = "marker" + System.nanoTime();
        Crash.soft(app, "测试", new IllegalStateException(mark));
        // The path is resolved against the working directory of the test run.
        Path state = Path.of("target/stubs/pet-server.tsv");
        // readString throws while the file is missing, and tryIt turns that into another wait
        // instead of a failure.
        PageDriver.until(() -> tryIt(() -> assertTrue(Files.readString(state).contains(mark))));
    }

    @Test
    public void weatherPageForATypedCity() throws Exception {
        Activity w = PageDriver.open("WeatherActivity");
        PageDriver.until(() -> PageDriver.shows(w, "刷新"));             // the first fetch, for the default place, is back
        PageDriver.click(w, "写一个城市");
        PageDriver.type("杭州");
        PageDriver.until(() -> PageDriver.shows(w, "📍杭州"));
        // The typed city's coordinates should be saved to within 0.01 degrees of 30.274.
        assertEquals(30.274, new Prefs(w).lat(), 0.01);
        assertTrue(PageDriver.shows(w, "明天") && PageDriver.shows(w, "AQI") && PageDriver.shows(w, "穿衣服"));
    }

    @Test
    public void petSaysTheWeatherOfWhereItIs() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // No location permission: Weather takes the saved coordinates (the Bund) and names the place itself.
        new Prefs(app).setLatLon(31.2400f, 121.4900f);
        // SHOW puts the pet up first; WEATHER then goes to the same service instance, and the
        // finally block destroys it even if the wait fails.
        ServiceController<PetService> sc = Robolectric.buildService(PetService.class, act("SHOW")).create();
        try {
            sc.startCommand(0, 1);
            sc.withIntent(act("WEATHER")).startCommand(0, 2);
            // The window must show both the place name worked out from the saved coordinates and a
            // temperature in °C.
            PageDriver.until(() -> PageDriver.windowShows("外滩街道外滩") && PageDriver.windowShows("°C"));
        } finally {
            sc.destroy();
        }
    }

    @Test
    public void placeNameOfALocation() {
        Loc.Place pl = Loc.geoPlaceCached(app, 30.2296, 120.1259);
        assertEquals("浙江省 · 杭州市 · 西湖街道 · 龙井村", pl.full());
        // The place's src must name every lookup source listed here.
        for (String src : new String[]{"OpenStreetMap", "Photon", "OSM 原始村名", "BigDataCloud"}) assertTrue(pl.src.contains(src));
        // cachedPlace returns the last place looked up; fine is its most specific part.
        assertEquals("龙井村", Loc.cachedPlace(app).fine);
        // arrive returns the first-visit line for a place not seen before.
        assertEquals("第一次带噜噜来 西湖街道龙井村，噜噜把这个地方记住了", new Footprint(app).arrive(pl.line(), 30.2296, 120.1259));
    }

    // ───── helpers ─────

    private interface Step { void run() throws Exception; }

    /** True when the step went through; for a sheet that opens once an answer is back. */
    private static boolean tryIt(Step s) {
        try { s.run(); return true; } catch (Exception | AssertionError e) { return false; }
    }

    /** One pet-server call as some user, waited for. */
    private static R call(String act, String token, String... kv) throws InterruptedException {
        // The callback fills a one-element array, because the lambda can only capture effectively
        // final locals.
        R[] got = new R[1];
        NovaNet.call(act, NovaNet.p(kv), token, (ok, msg, d) -> got[0] = new R(ok, msg, d));
        // Blocks until the callback has run, so call() returns the finished answer.
        PageDriver.until(() -> got[0] != null);
        return got[0];
    }

    /**
     * 60466176 is 36^5, so the suffix has at most five base-36 digits.
     */
    private static String nick(String tag) { return tag + Long.toString(System.nanoTime() % 60466176L, 36); }

    private static R user(String tag) throws InterruptedException {
        // Registration is sent with no token and an empty email.
        R r = call("np.register", null, "nickname", nick(tag), "password", "pw123456", "device", "test", "email", "");
        // The server's msg is used as the failure message if registration fails.
        assertTrue(r.msg(), r.ok());
        return r;
    }

    private static void befriend(R a, R b) throws InterruptedException {
        // a sends the request and b accepts it with b's own token, so both steps are checked on
        // the server.
        assertTrue(call("np.friend.add", a.token(), "uid", b.uid()).ok());
        assertTrue(call("np.friend.accept", b.token(), "uid", a.uid()).ok());
    }

    private void signIn(R u) {
        Prefs p = new Prefs(app);
        // Clears the old session first, so no field from an earlier signIn remains.
        p.npClear();
        p.npToken(u.token());
        p.npUid(u.d().optInt("uid"));
        p.npNick(u.nick());
    }

    private ActivityController<ChatActivity> chat(R with) {
        // openChat starts ChatActivity; its intent is taken with nextStarted and used to build the
        // activity under test.
        NovaMsg.openChat(app, with.d().optInt("uid"), with.nick(), 0);
        return Robolectric.buildActivity(ChatActivity.class, PageDriver.nextStarted()).setup();
    }

    /** Types into the chat's box and sends; waits until the sent line is on the page. */
    private static void say(Activity chat, String text) throws InterruptedException {
        // The chat box is taken to be the first EditText in the view tree.
        fields(chat.getWindow().getDecorView(), new ArrayList<>()).get(0).setText(text);
        PageDriver.click(chat, "发送");
        PageDriver.until(() -> PageDriver.shows(chat, text));
    }

    private static void fill(Activity a, String nick, String pw) {
        // The nick goes into the first EditText and the password into the second, in tree order.
        List<EditText> f = fields(a.getWindow().getDecorView(), new ArrayList<>());
        f.get(0).setText(nick);
        f.get(1).setText(pw);
    }

    /**
     * Walks the view tree depth-first, adding EditTexts in the order they are found.
     */
    private static List<EditText> fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The posted notification whose text contains s, or null. */
    private Notification note(String s) {
        // Returns the first posted notification whose EXTRA_TEXT contains s; a notification with
        // no text is skipped.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (t != null && t.toString().contains(s)) return n;
        }
        return null;
    }

    /**
     * Uses the same action prefix as the intents PetService is sent elsewhere in these tests.
     */
    private Intent act(String a) { return new Intent(app, PetService.class).setAction("com.ralledor.pet." + a); }

}
