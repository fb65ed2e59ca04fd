/*
 * One activity serves three record books, chosen by the "section" intent extra. "cred" shows
 * documents with expiry dates (Cred), "return" shows deliveries still inside their return window
 * (Return), and any other value shows time-limited guarantees (Guard). draw() clears the list
 * container and sends work to the section's draw method. Each of these adds a button, the lists
 * and a tip; when the helper's dueSay() returns an entry, an alert goes above the tip and is
 * marked as told. Detail sheets are built from act() rows. These rows close the sheet through a
 * one-element Dialog array that is filled in only after Ui.sheet() returns. Input flows are chains
 * of sheets that keep earlier answers in final locals.
 */
package com.ralledor.pet;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

/** 还在保的那些：保修、会员、票券的期限；#cred 证件的到期日，#return 网购还能不能退。 */
public class GuardActivity extends BaseActivity {

    private LinearLayout box;
    /** null = 还在保的, "cred" = 证件事, "return" = 还能不能退 */
    private String sec;
    /**
     * Only the cred and return sections have a search box, so in the guarantee section key stays
     * empty.
     */
    private String key = "";

    /**
     * Kept in step with MONTH_LB and with the number labels in pickMonths: index i in each of them
     * means MONTHS[i] months.
     */
    private static final int[] MONTHS = {1, 3, 6, 12, 24, 36, 60};
    private static final String[] MONTH_LB = {"1 个月", "3 个月", "半年", "1 年", "2 年", "3 年", "5 年"};

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        sec = getIntent().getStringExtra("section");
        boolean cred = "cred".equals(sec), ret = "return".equals(sec);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this,
                cred ? "证件事" : ret ? "还能不能退" : "还在保的那些",
                cred ? "有到期日的小本子" : ret ? "七天是从签收那天起算" : "保修、证件、票券这些有失效日的",
                v -> finish()));
        // Only these two sections get a search box, and typing redraws the current section with
        // the new key.
        if (cred || ret) {
            EditText s = Ui.searchBox(this, cred ? "搜：证件、谁的、备注" : "搜：东西、哪买的、备注");
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
            sp.leftMargin = sp.rightMargin = sp.topMargin = Ui.dp(this, 14);
            Ui.onChange(s, t -> { key = t; draw(); });
            root.addView(s, sp);
        }
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        // Cred.trim runs only when the cred section opens, before its first draw.
        if (cred) Cred.trim(this);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        if ("cred".equals(sec)) drawCred();
        else if ("return".equals(sec)) drawReturn();
        else drawGuard();
    }

    /* ================= 还在保的 ================= */

    private void drawGuard() {
        // Unlike the other two sections, this one has no search mode, so the add button is always
        // shown.
        addBtn("＋ 记一份有期限的", this::askGuard);
        List<Guard.G> all = Guard.all(this);
        if (all.isEmpty()) {
            box.addView(Ui.empty(this, "🛡️", "还没记过有期限的东西", "买了带保修的、办了会员、拿到票券，记一笔"));
        } else {
            // The "still covered" card appears only if earliest() returns an entry; the expired
            // card is checked separately.
            Guard.G first = Guard.earliest(this);
            if (first != null) {
                Ui.Card c = Ui.card(this, "还在保的", "最快到期的是「" + first.nameText() + "」，" + first.leftText());
                for (Guard.G g : Guard.live(this)) c.body.addView(guardRow(g));
                box.addView(c.root);
            }
            List<Guard.G> gone = Guard.expired(this);
            if (!gone.isEmpty()) {
                Ui.Card e = Ui.card(this, "已经过了的", "留着核对用，用不着了就长按删掉");
                for (Guard.G g : gone) e.body.addView(guardRow(g));
                box.addView(e.root);
            }
        }
        // This card is always shown, with one row per KIND entry. KIND and KIND_EM share indices,
        // and the index is passed on as the kind.
        Ui.Card l = Ui.card(this, "提前几天提", "进了这个窗口它才开口");
        for (int k = 0; k < Guard.KIND.length; k++) {
            final int kind = k;
            l.body.addView(Ui.row(this, Guard.KIND_EM[k], Pal.c(0xFF7C9CFF), Guard.KIND[k], null,
                    Guard.leadDays(this, k) + " 天", v -> askLead(kind)));
        }
        box.addView(l.root);

        String tip = "★<b>记的是「从哪天起算、保多久」</b>，到期日它自己算——发票上就是这么写的。\n\n"
                + "★进了提醒窗口就提一句，让你趁它还好使的时候去办，不是等过期了才说。";
        Guard.G due = Guard.dueSay(this);
        // Unlike Due and Return, markTold here takes no entry id.
        if (due != null) { Guard.markTold(this); tip = Guard.sayText(this, due) + "\n\n" + tip; }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View guardRow(final Guard.G g) {
        // Example with a 30-day lead for the kind: 20 days left gives orange, 45 days left gives
        // the accent colour, and an expired entry is grey whatever its days.
        boolean near = !g.expired() && g.daysLeft() <= Guard.leadDays(this, g.kind);
        View r = Ui.row(this, Guard.KIND_EM[g.kind],
                g.expired() ? Pal.c(0xFF93A2B5) : near ? Pal.c(0xFFFFA940) : Pal.accent(), g.nameText(),
                g.kindText() + "　" + g.spanText() + (g.note.isEmpty() ? "" : "\n" + g.note), g.leftText(), v -> guardSheet(g));
        longDrop(r, g.nameText(), () -> Guard.remove(this, g.id));
        return r;
    }

    private void guardSheet(final Guard.G g) {
        // act() rows are built before the sheet exists, so their lambdas read d[0] at tap time; it
        // is filled two statements below.
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(act(d, "✏️", Pal.c(0xFF7C9CFF), "期限记错了", "重新挑保多久、从哪天起算", () ->
                pickMonths("一共保多久", m -> pickFrom(from -> {
                    Guard.retune(this, g.id, from, m); toast("改好了。"); draw(); }))));
        d[0] = Ui.sheet(this, g.nameText(), g.kindText() + "　" + g.spanText(), body,
                "续上", () -> pickMonths("再续多久", m -> { Guard.extend(this, g.id, m); toast("续上了。"); draw(); }),
                "删掉", () -> { Guard.remove(this, g.id); toast("删了。"); draw(); });
        d[0].show();
    }

    private void askLead(final int kind) {
        // The picker's number labels and its text labels are both built from ds, so index i always
        // matches ds[i].
        final int[] ds = {3, 7, 14, 30, 60, 90};
        String[] em = new String[ds.length], lb = new String[ds.length];
        for (int i = 0; i < ds.length; i++) { em[i] = String.valueOf(ds[i]); lb[i] = "提前 " + ds[i] + " 天"; }
        Ui.pickSheet(this, Guard.KIND[kind] + "提前几天提", null, em, lb, null, i -> {
            Guard.setLeadDays(this, kind, ds[i]); draw(); }).show();
    }

    /* name → kind → months → from */
    private void askGuard() {
        Ui.inputSheet(this, "是什么", "冰箱的保修、健身卡、电影票", "名字", "", s -> {
            // A blank name ends the flow, and the note is saved as an empty string.
            if (s.trim().isEmpty()) return;
            final String name = s.trim();
            // The picked index into KIND is what gets stored as the kind.
            Ui.pickSheet(this, "算哪一种", "每种提前提醒的天数不一样", Guard.KIND_EM, Guard.KIND, null, kind ->
                    pickMonths("保多久", m -> pickFrom(from -> {
                        Guard.add(this, name, kind, from, m, "");
                        toast("记下了，快到期之前它会提。"); draw(); }))).show();
        }).show();
    }

    private interface OnInt { void val(int v); }

    private void pickMonths(String title, final OnInt cb) {
        // These number labels are literal text, so they must stay in the same order as MONTHS for
        // cb.val(MONTHS[i]) to match what was shown.
        Ui.pickSheet(this, title, null, new String[]{"1", "3", "6", "12", "24", "36", "60"}, MONTH_LB, null,
                i -> cb.val(MONTHS[i])).show();
    }

    private void pickFrom(final Ui.OnDay cb) {
        Ui.pickSheet(this, "从哪天起算", "发票、购买记录上那天", new String[]{"📅", "🗓"},
                new String[]{"今天起算", "挑一天"}, null, i -> {
                    // "Today" passes the current time as it is, not cut to midnight.
                    if (i == 0) { cb.day(System.currentTimeMillis()); return; }
                    int y = Calendar.getInstance().get(Calendar.YEAR);
                    // Only past start days are offered: the current year and the four before it.
                    Ui.pickDay(this, new int[]{y, y - 1, y - 2, y - 3, y - 4}, cb);
                }).show();
    }

    /* ================= 证件事 ================= */

    private void drawCred() {
        // Search works like the Due screen: matches only, with an early return before the add
        // button, the list and the tip.
        if (!key.isEmpty()) {
            List<Cred.I> hit = Cred.find(this, key);
            Ui.Card c = Ui.card(this, "搜「" + key + "」", hit.size() + " 张对得上");
            for (Cred.I p : hit) c.body.addView(credRow(p));
            box.addView(c.root);
            return;
        }
        addBtn("＋ 记一张证件", this::askCred);
        List<Cred.I> l = Cred.list(this);
        if (l.isEmpty()) {
            box.addView(Ui.empty(this, "📄", "还没记过证件", "身份证、护照、驾照，记下到期那天"));
        } else {
            Ui.Card c = Ui.card(this, "证件", l.size() + " 张，该动手的在前，过期的沉底");
            for (Cred.I p : l) c.body.addView(credRow(p));
            box.addView(c.root);
        }
        String tip = "★<b>离得远的时候它不出声。</b>进了办理的窗口（默认提前 " + Cred.LEAD_DEFAULT + " 天）才一天一句叫你去办。\n\n"
                + "★换好了点「换好了」，到期日往后拨一个周期；过期超过 " + Cred.KEEP_DEAD + " 天的自己清掉。";
        Cred.I due = Cred.dueSay(this);
        if (due != null) { Cred.markTold(this); tip = Cred.alertText(due) + "\n\n" + tip; }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View credRow(final Cred.I p) {
        // The note and "last checked" lines are added only when the note isn't empty and lastAt is
        // greater than 0.
        String sub = p.subText() + (p.note.isEmpty() ? "" : "\n要备的：" + p.note)
                + (p.lastAt > 0 ? "\n上回看过：" + dayText(p.lastAt) : "");
        // Colour: red when over() is true, the accent colour when quiet() is true, and orange
        // otherwise.
        View r = Ui.row(this, "📄", p.over() ? Pal.c(0xFFFF6B6B) : p.quiet() ? Pal.accent() : Pal.c(0xFFFFA940),
                p.what, sub, p.valueText(), v -> credSheet(p));
        longDrop(r, p.what, () -> Cred.remove(this, p.id));
        return r;
    }

    private void credSheet(final Cred.I p) {
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(act(d, "👀", Pal.c(0xFF5AC8A8), "看过了，还不用办", "只记一下今天看过", () -> {
            Cred.touch(this, p.id); toast("记下看过了。"); draw(); }));
        body.addView(act(d, "⏰", Pal.c(0xFFFFA940), "提前几天开始叫", "现在是 " + p.lead + " 天", () -> {
            // Index i picks ds[i], but the labels below are fixed text, so the order of ds must
            // match "30/60/90/180".
            final int[] ds = {Cred.LEAD_YEAR, Cred.LEAD_DEFAULT, 90, Cred.LEAD_PASS};
            Ui.pickSheet(this, "提前几天开始叫", "办得慢的（护照）要早些", new String[]{"30", "60", "90", "180"},
                    new String[]{"提前 30 天", "提前 60 天", "提前 90 天", "提前 180 天"}, null, i -> {
                        Cred.setLead(this, p.id, ds[i]); draw(); }).show(); }));
        body.addView(act(d, "📝", Pal.c(0xFF7C9CFF), "要备的 / 去哪办", p.note.isEmpty() ? "没写" : p.note, () ->
                Ui.inputSheet(this, "要备的 / 去哪办", "照片、旧证、哪个窗口", "备注", p.note, s -> {
                    Cred.setNote(this, p.id, s.trim()); draw(); }).show()));
        body.addView(act(d, "📅", Pal.c(0xFF93A2B5), "到期日记错了", p.dateText(), () -> {
            int y = Calendar.getInstance().get(Calendar.YEAR);
            // Expiry years run from two years back to ten years ahead, 13 in all.
            Ui.pickDay(this, years(y - 2, 13), ms -> { Cred.setExpiry(this, p.id, ms); toast("改好了。"); draw(); });
        }));
        d[0] = Ui.sheet(this, p.what, p.subText(), body,
                "换好了", () -> {
                    // renew returns null when the id is gone, and the toast reports that instead
                    // of a new date.
                    Cred.I n = Cred.renew(this, p.id);
                    toast(n == null ? "没找到这张。" : "续上了，下回到 " + n.dateText()); draw(); },
                "删掉", () -> { Cred.remove(this, p.id); toast("删了。"); draw(); });
        d[0].show();
    }

    /* what → owner → expiry → cycle */
    private void askCred() {
        Ui.inputSheet(this, "什么证", "身份证、护照、驾照、居住证", "证件", "", s -> {
            if (s.trim().isEmpty()) return;
            final String what = s.trim();
            Ui.inputSheet(this, "谁的", "空着就是你自己的", "谁的", "", o -> {
                final String owner = o.trim();
                int y = Calendar.getInstance().get(Calendar.YEAR);
                // A new document's expiry can be set from the current year to ten years ahead.
                Ui.pickDay(this, years(y, 11), ms -> {
                    // cy shares its index with the "1/6/10 years" labels.
                    final int[] cy = {Cred.CYCLE_1, Cred.CYCLE_6, Cred.CYCLE_10};
                    Ui.pickSheet(this, "换一次管几年", "换好之后到期日往后拨这么多", new String[]{"1", "6", "10"},
                            new String[]{"1 年", "6 年", "10 年"}, null, i -> {
                                Cred.add(this, what, owner, ms, 0, cy[i], "");
                                toast("记下了，到了该办的时候它会叫你。"); draw();
                            }).show();
                });
            }).show();
        }).show();
    }

    /* ================= 还能不能退 ================= */

    private void drawReturn() {
        if (!key.isEmpty()) {
            List<Return.I> hit = Return.find(this, key);
            Ui.Card c = Ui.card(this, "搜「" + key + "」", hit.size() + " 样对得上");
            for (Return.I r : hit) c.body.addView(returnRow(r));
            box.addView(c.root);
            return;
        }
        addBtn("＋ 记一件刚到的货", this::askReturn);
        List<Return.I> l = Return.list(this);
        if (l.isEmpty()) {
            box.addView(Ui.empty(this, "↩️", "没有等着决定的货", "签收那天记一笔，退不退在窗口关上之前定"));
        } else {
            Ui.Card c = Ui.card(this, "到手的货", "还没定的在上，快关窗的最前");
            for (Return.I r : l) c.body.addView(returnRow(r));
            box.addView(c.root);
        }
        String tip = "★<b>七天是从签收那天起算的</b>，不是下单那天。\n\n"
                + "★剩 " + Return.URGE_DAYS + " 天还没定，它提一句；不到 " + Return.RUN_YUAN + " 块的，它会说专门跑一趟大概不值。\n\n"
                + "★记了保修的，到期前 " + Return.WAR_DAYS + " 天也提一句。";
        Return.Say due = Return.dueSay(this);
        if (due != null) { Return.markTold(this, due.item); tip = Return.alertText(due) + "\n\n" + tip; }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View returnRow(final Return.I r) {
        // Only entries in the S_WAIT state count down; the others show grey.
        boolean wait = r.state == Return.S_WAIT;
        String sub = r.shopText() + "　" + r.agoText() + (r.cents > 0 ? "　" + r.moneyText() : "")
                + (r.war > 0 ? "\n保修到 " + dayText(r.warrantyEnd()) : "");
        // The icon is 📤 when returned, ✅ when kept, ↩️ when waiting and ⌛ otherwise. A waiting
        // entry turns red once daysLeft() is at or below URGE_DAYS.
        View v = Ui.row(this, r.back() ? "📤" : r.keep() ? "✅" : wait ? "↩️" : "⌛",
                wait ? (r.daysLeft() <= Return.URGE_DAYS ? Pal.c(0xFFFF6B6B) : Pal.accent()) : Pal.c(0xFF93A2B5),
                r.name, sub, r.stateText(), x -> returnSheet(r));
        longDrop(v, r.name, () -> Return.remove(this, r.id));
        return v;
    }

    private void returnSheet(final Return.I r) {
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // open means neither kept nor returned. It decides whether the "returned" row appears and
        // what the main button does.
        boolean open = !r.keep() && !r.back();
        if (open) body.addView(act(d, "📤", Pal.c(0xFFFFA940), "退掉了", "寄回去了、钱在路上也算", () -> {
            Return.settle(this, r.id, true); toast("退掉了。"); draw(); }));
        body.addView(act(d, "📅", Pal.c(0xFF7C9CFF), "签收那天记错了", r.agoText(), () -> pickAt(ms -> {
            Return.setAt(this, r.id, ms);
            // The entry is read again after setAt so the toast shows the new state; if it can't be
            // found, only "changed" is shown.
            Return.I n = Return.get(this, r.id);
            toast(n == null ? "改好了。" : "改好了，" + n.stateText()); draw(); })));
        d[0] = Ui.sheet(this, r.name, r.shopText() + "　" + r.stateText(), body,
                open ? "留下了" : "再想想", () -> {
                    if (open) { Return.settle(this, r.id, false); toast("留下了。"); }
                    else { Return.reopen(this, r.id); toast("又摆回来了。"); }
                    draw(); },
                "删掉", () -> { Return.remove(this, r.id); toast("删了。"); draw(); });
        d[0].show();
    }

    /* name → shop → at → window → warranty → price; a price that is not a number stops it */
    private void askReturn() {
        Ui.inputSheet(this, "是什么", "一双鞋、一台吹风机", "东西", "", s -> {
            if (s.trim().isEmpty()) return;
            final String name = s.trim();
            Ui.inputSheet(this, "在哪买的", "可以空着", "哪家", "", h -> {
                final String shop = h.trim();
                pickAt(at -> {
                    // wins and wars share indices with their labels, and a warranty of 0 months
                    // means none.
                    final int[] wins = {7, 15, 30};
                    Ui.pickSheet(this, "能退几天", "从签收那天起算", new String[]{"7", "15", "30"},
                            new String[]{"7 天", "15 天", "30 天"}, null, wi -> {
                                final int[] wars = {0, 3, 6, 12, 24};
                                Ui.pickSheet(this, "保修多久", "没有就选没保修", new String[]{"—", "3", "6", "12", "24"},
                                        new String[]{"没保修", "3 个月", "半年", "1 年", "2 年"}, null, ri ->
                                        Ui.inputSheet(this, "多少钱", "写元；不想记就空着", "元", "", m -> {
                                            // A blank price saves 0. "12.5" gives 1250 cents, and
                                            // a negative number is clamped to 0 when saved. Text
                                            // that won't parse shows a toast and saves nothing.
                                            int cents = 0;
                                            if (!m.trim().isEmpty()) {
                                                try { cents = (int) Math.round(Double.parseDouble(m.trim()) * 100); }
                                                catch (Exception e) { toast("没看懂这个数，这件没记。"); return; }
                                            }
                                            Return.add(this, name, shop, at, wins[wi], wars[ri], Math.max(0, cents), "");
                                            // The price is added to the toast only when it is
                                            // above zero.
                                            toast("记下了" + (cents > 0 ? "，" + Return.fmt(cents) : "") + "。"); draw();
                                        }).show()).show();
                            }).show();
                });
            }).show();
        }).show();
    }

    private void pickAt(final Ui.OnDay cb) {
        Ui.pickSheet(this, "哪天签收的", null, new String[]{"📦", "📦", "🗓"},
                new String[]{"今天签收的", "昨天签收的", "挑一天"}, null, i -> {
                    // Index 0 passes the current time and index 1 passes exactly 24 hours earlier.
                    // The third choice opens a picker limited to the current and previous year.
                    if (i < 2) { cb.day(System.currentTimeMillis() - i * 86400000L); return; }
                    int y = Calendar.getInstance().get(Calendar.YEAR);
                    Ui.pickDay(this, new int[]{y, y - 1}, cb);
                }).show();
    }

    /* ================= 小工具 ================= */

    private static int[] years(int from, int n) {
        // Returns n consecutive years in ascending order; for example, years(y, 3) gives y, y+1,
        // y+2.
        int[] y = new int[n];
        for (int i = 0; i < n; i++) y[i] = from + i;
        return y;
    }

    private static String dayText(long ms) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        // Calendar months start at 0, hence the +1. The parts are not zero-padded, so a date
        // prints like "y/3/7".
        return c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
    }

    private void addBtn(String text, Runnable r) {
        TextView t = Ui.roundBtn(this, text, Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 14);
        t.setOnClickListener(v -> r.run());
        box.addView(t, lp);
    }

    /** 底部卡里的一行动作：先关卡，再做事。 */
    private View act(final Dialog[] d, String emoji, int color, String title, String sub, final Runnable r) {
        // Closes the sheet before running the action, so the redraw or the next sheet isn't left
        // underneath an open sheet.
        return Ui.row(this, emoji, color, title, sub, "", v -> { if (d[0] != null) d[0].dismiss(); r.run(); });
    }

    private void longDrop(View row, final String name, final Runnable drop) {
        // The shared delete confirmation: only the first choice runs drop, then shows the toast
        // and redraws the current section. Returning true keeps the tap from also firing.
        row.setOnLongClickListener(v -> {
            Ui.pickSheet(this, "「" + name + "」删掉？", "删了就找不回来了", new String[]{"🗑", "🙅"},
                    new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        if (i == 0) { drop.run(); toast("删了。"); draw(); }
                    }).show();
            return true;
        });
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
