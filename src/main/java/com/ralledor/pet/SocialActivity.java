package com.ralledor.pet;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** 噜噜好友：登录注册、好友和申请、加人、关系、黑名单、资料、快捷短语。 */
public class SocialActivity extends BaseActivity {

    private LinearLayout content;
    private TextView status;
    /** The last friend list and requests from the server; null until loaded. */
    private JSONArray friends, applies;
    private String email = "";
    private final Runnable ear = this::load;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        p.setPadding(pad, pad, pad, pad);
        p.addView(Ui.pageHeader(this, "噜噜好友", "加别的噜噜主人，互相发消息", v -> finish()));
        status = new TextView(this);
        status.setTextSize(12);
        status.setTextColor(Pal.sub());
        status.setVisibility(View.GONE);
        p.addView(status);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        p.addView(content);
        p.addView(Ui.tipBlock(this,
                "★点一个好友就能聊天，长按可以改关系或者删掉。\n"
                + "★加好友要对方点了接受才算；想加你的人会出现在最上面。\n"
                + "★这个账号也是「数据与备份」里存到服务器用的那个。"));
        sv.addView(p);
        setContentView(sv);
    }

    @Override protected void onResume() {
        super.onResume();
        NovaPush.cancelUnread(this);
        NovaPush.cancelApply(this);
        NovaMsg.onChange(ear);
        draw();
        load();
    }

    @Override protected void onPause() {
        super.onPause();
        NovaMsg.offChange(ear);
    }

    private void say(String s) {
        status.setText(s);
        status.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    private String token() { return new Prefs(this).npToken(); }

    /** A failed call: the reason on the error line and in a toast. */
    private boolean failed(boolean ok, String what, String msg) {
        if (ok) return false;
        say(what + msg);
        toast(msg);
        return true;
    }

    private void load() {
        final Prefs p = new Prefs(this);
        if (!p.npLoggedIn()) return;
        NovaNet.friendList(p.npToken(), (ok, msg, d) -> {
            if (!ok) {
                say("没拉到好友：" + msg);
                if (d.optBoolean("authExpired")) { p.npClear(); draw(); }
                return;
            }
            friends = d.optJSONArray("friends");
            if (friends == null) friends = new JSONArray();
            applies = d.optJSONArray("applies");
            int u = 0;
            for (int i = 0; i < friends.length(); i++) u += friends.optJSONObject(i).optInt("unread");
            p.npUnread(u);
            draw();
        });
        NovaNet.me(p.npToken(), (ok, msg, d) -> {
            if (!ok) { say("没拉到资料：" + msg); return; }
            email = d.optString("email");
            if (!d.optString("nick").isEmpty()) p.npNick(d.optString("nick"));
            draw();
        });
    }

    private void draw() {
        content.removeAllViews();
        Prefs p = new Prefs(this);
        if (!p.npLoggedIn()) { loginForm(); return; }

        Ui.Card me = Ui.card(this, "我", null);
        me.body.addView(Ui.row(this, "🐾", Pal.c(0xFF4BB3FD), p.npNick(),
                "噜噜号 " + p.npUid() + (email.isEmpty() ? "" : " · " + email), "改资料", v -> editProfile()));
        content.addView(me.root);

        if (applies != null && applies.length() > 0) {
            Ui.Card ap = Ui.card(this, "想加你的人", "点一下接受或者拒绝");
            for (int i = 0; i < applies.length(); i++) {
                JSONObject o = applies.optJSONObject(i);
                final int uid = o.optInt("uid");
                final String nick = o.optString("nick");
                ap.body.addView(Ui.row(this, "👋", Pal.c(0xFFFFA940), nick, "噜噜号 " + uid, "看看",
                        v -> askApply(uid, nick)));
            }
            content.addView(ap.root);
        }

        Ui.Card fc = Ui.card(this, "好友", friends == null ? "正在拉好友列表…" : "点一下聊天，长按改关系或删掉");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            JSONObject o = friends.optJSONObject(i);
            final int uid = o.optInt("uid"), rel = o.optInt("rel"), unread = o.optInt("unread");
            final String nick = o.optString("nick");
            View row = Ui.row(this, NovaMsg.relEmoji(rel), Pal.c(0xFF5AC8A8), nick, NovaMsg.relName(rel),
                    unread > 0 ? unread + " 条未读" : "", v -> NovaMsg.openChat(this, uid, nick, rel));
            row.setOnLongClickListener(v -> { friendMenu(uid, nick); return true; });
            fc.body.addView(row);
        }
        if (friends != null && friends.length() == 0)
            fc.body.addView(Ui.empty(this, "🤝", "还没有好友", "下面搜个昵称，或者随便看看"));
        content.addView(fc.root);

        Ui.Card add = Ui.card(this, "加好友", null);
        add.body.addView(Ui.row(this, "🔍", Pal.c(0xFF4BB3FD), "搜一个人", "昵称或者噜噜号", null, v -> search()));
        add.body.addView(Ui.row(this, "🎲", Pal.c(0xFF9B7BFF), "随便看看", "遇见几个也在养噜噜的人", null, v -> rand()));
        content.addView(add.root);

        Ui.Card more = Ui.card(this, "更多", null);
        more.body.addView(Ui.row(this, "🚫", Pal.c(0xFFFF6B6B), "黑名单", "拉黑的人发不来消息，点一个放出来", null, v -> blacks()));
        more.body.addView(Ui.row(this, "💬", Pal.c(0xFF5AC8A8), "快捷短语", String.join("、", NovaReply.quicks(this)),
                null, v -> editQuicks()));
        more.body.addView(Ui.row(this, "🚪", Pal.c(0xFF8FA3C0), "退出登录", "这台手机上不再收消息", null, v -> askLogout()));
        content.addView(more.root);
    }

    // ===== 登录 / 注册 =====

    private void loginForm() {
        Ui.Card c = Ui.card(this, "噜噜号", "有号就直接进；没有就起个昵称、设个密码，注册一个");
        final EditText name = field(c.body, "昵称", false);
        final EditText pw = field(c.body, "密码", true);
        LinearLayout btns = new LinearLayout(this);
        btns.setPadding(0, Ui.dp(this, 12), 0, 0);
        TextView in = Ui.roundBtn(this, "登录", Pal.accent(), false);
        in.setOnClickListener(v -> sign(name, pw, false));
        btns.addView(in, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView reg = Ui.roundBtn(this, "注册新号", Pal.accent(), true);
        reg.setOnClickListener(v -> sign(name, pw, true));
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(0, -2, 1f);
        rl.leftMargin = Ui.dp(this, 10);
        btns.addView(reg, rl);
        c.body.addView(btns);
        content.addView(c.root);
    }

    private EditText field(LinearLayout box, String hint, boolean secret) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        if (secret) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Ui.styleField(e);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 8);
        box.addView(e, lp);
        return e;
    }

    private void sign(EditText name, EditText pw, final boolean reg) {
        final String n = String.valueOf(name.getText()).trim(), w = String.valueOf(pw.getText());
        if (n.isEmpty() || w.isEmpty()) { toast("昵称和密码都要填"); return; }
        final String dev = new Prefs(this).npDev();
        final String what = reg ? "没注册上：" : "没登上：";
        say(reg ? "正在注册…" : "正在登录…");
        final NovaNet.Cb done = (ok, msg, d) -> { if (!failed(ok, what, msg)) signedIn(d, n); };
        if (!reg) { NovaNet.login(n, w, dev, done); return; }
        NovaNet.check(n, (ok, msg, d) -> { if (!failed(ok, what, msg)) NovaNet.register(n, w, dev, done); });
    }

    private void signedIn(JSONObject d, String n) {
        String token = d.optString("token");
        int uid = d.optInt("uid");
        if (token.isEmpty() || uid <= 0) { say("服务器没给登录凭证，再试一次"); return; }
        Prefs p = new Prefs(this);
        p.npClear();
        p.npToken(token);
        p.npUid(uid);
        p.npNick(d.optString("nick", n));
        NovaMsg.boot(this);
        say("");
        toast("登上了");
        friends = applies = null;
        email = "";
        draw();
        load();
    }

    private void askLogout() {
        Ui.pickSheet(this, "退出登录？", "好友和消息都还在服务器上，再登就回来了",
                new String[]{"🚪", "🙅"}, new String[]{"退出登录", "留着，我点错了"}, null, i -> {
                    if (i != 0) return;
                    NovaNet.logout(token(), (ok, msg, d) -> { if (!ok) say("服务器那边没退成：" + msg); });
                    new Prefs(this).npClear();
                    NovaMsg.stop();
                    NovaPush.cancelAll(this);
                    friends = applies = null;
                    email = "";
                    toast("退出了");
                    draw();
                }).show();
    }

    // ===== 好友 =====

    private void askApply(final int uid, String nick) {
        Ui.sheet(this, nick + " 想加你", "噜噜号 " + uid, null,
                "接受", () -> NovaNet.friendAccept(token(), uid, (ok, msg, d) -> {
                    if (!failed(ok, "没接受成：", msg)) { toast("加上了"); load(); }
                }),
                "拒绝", () -> NovaNet.friendReject(token(), uid, (ok, msg, d) -> {
                    if (!failed(ok, "没拒绝成：", msg)) { toast("拒绝了"); load(); }
                })).show();
    }

    private void friendMenu(final int uid, final String nick) {
        Ui.pickSheet(this, nick, "噜噜号 " + uid, new String[]{"💞", "🗑", "🙅"},
                new String[]{"改关系", "删掉这个好友", "留着，我点错了"}, null, i -> {
                    if (i == 0) pickRel(uid, nick);
                    else if (i == 1) NovaNet.friendDel(token(), uid, (ok, msg, d) -> {
                        if (!failed(ok, "没删掉：", msg)) { toast("删掉了"); load(); }
                    });
                }).show();
    }

    private void pickRel(final int uid, String nick) {
        String[] names = NovaMsg.relNames();
        String[] emo = new String[names.length];
        for (int i = 0; i < names.length; i++) emo[i] = NovaMsg.relEmoji(i);
        Ui.pickSheet(this, "你和 " + nick + " 是", "通知和气泡上会带着它", emo, names, null, i ->
                NovaNet.setRel(token(), uid, i, (ok, msg, d) -> {
                    if (!failed(ok, "没改成：", msg)) { toast("改成" + NovaMsg.relName(i) + "了"); load(); }
                })).show();
    }

    private void search() {
        Ui.inputSheet(this, "搜一个人", "昵称或者噜噜号", "昵称 / 噜噜号", "", s -> {
            String q = s.trim();
            if (q.isEmpty()) return;
            NovaNet.search(q, token(), (ok, msg, d) -> {
                if (!failed(ok, "没搜成：", msg)) offer("搜到的人", d.optJSONArray("list"));
            });
        }).show();
    }

    private void rand() {
        StringBuilder skip = new StringBuilder();
        for (int i = 0; friends != null && i < friends.length(); i++) {
            if (skip.length() > 0) skip.append(',');
            skip.append(friends.optJSONObject(i).optInt("uid"));
        }
        NovaNet.randUsers(token(), 8, skip.toString(), (ok, msg, d) -> {
            if (!failed(ok, "没找到人：", msg)) offer("随便看看", d.optJSONArray("list"));
        });
    }

    /** People to add: tap one to send a friend request. */
    private void offer(String title, JSONArray list) {
        if (list == null || list.length() == 0) { toast("没找到人"); return; }
        String[][] t = new String[3][list.length()];
        final int[] ids = users(list, t);
        Ui.pickSheet(this, title, "点一个，发好友申请", t[0], t[1], t[2], i ->
                NovaNet.friendAdd(token(), ids[i], (ok, msg, d) -> {
                    if (!failed(ok, "没加成：", msg)) toast(msg.isEmpty() ? "申请发出去了，等他点接受" : msg);
                })).show();
    }

    /** Fills emoji, nick and "噜噜号" rows for a user list; returns the uids. */
    private int[] users(JSONArray list, String[][] t) {
        int[] ids = new int[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            ids[i] = o.optInt("uid");
            t[0][i] = "🐾";
            t[1][i] = o.optString("nick");
            t[2][i] = "噜噜号 " + ids[i];
        }
        return ids;
    }

    private void blacks() {
        NovaNet.blackList(token(), (ok, msg, d) -> {
            if (failed(ok, "没拉到黑名单：", msg)) return;
            JSONArray list = d.optJSONArray("list");
            if (list == null || list.length() == 0) { toast("黑名单是空的"); return; }
            String[][] t = new String[3][list.length()];
            final int[] ids = users(list, t);
            Ui.pickSheet(this, "黑名单", "点一个放出来", t[0], t[1], t[2], i ->
                    NovaNet.blackDel(token(), ids[i], (ok2, msg2, d2) -> {
                        if (!failed(ok2, "没放出来：", msg2)) { toast("放出来了"); load(); }
                    })).show();
        });
    }

    // ===== 资料 / 短语 =====

    private void editProfile() {
        final Prefs p = new Prefs(this);
        Ui.inputSheet(this, "昵称", "别人搜你、看到你都是这个名字", "昵称", p.npNick(), s1 -> {
            final String n = s1.trim();
            if (n.isEmpty()) return;
            Ui.inputSheet(this, "邮箱", "可以不填", "邮箱", email, s2 -> {
                final String m = s2.trim();
                Ui.inputSheet(this, "要改密码吗", "不改就空着点「好」；要改先填现在的密码", "现在的密码", "", s3 -> {
                    final String old = s3.trim();
                    if (old.isEmpty()) { profile(n, m, null, null); return; }
                    Ui.inputSheet(this, "新密码", null, "新密码", "", s4 -> {
                        if (!s4.trim().isEmpty()) profile(n, m, old, s4.trim());
                    }).show();
                }).show();
            }).show();
        }).show();
    }

    private void profile(final String n, final String m, String old, String nw) {
        NovaNet.profile(token(), n, m, old, nw, (ok, msg, d) -> {
            if (failed(ok, "没改成：", msg)) return;
            new Prefs(this).npNick(n);
            email = m;
            toast("改好了");
            draw();
        });
    }

    private void editQuicks() {
        Ui.inputSheet(this, "快捷短语", "一行一句，消息通知上点一下就发出去（用前三句）；空着就换回默认的",
                "一行一句", String.join("\n", NovaReply.quicks(this)), s -> {
                    NovaReply.saveQuicks(this, Arrays.asList(s.split("\n")));
                    toast("存好了");
                    draw();
                }).show();
    }
}
