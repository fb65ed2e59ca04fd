/*
 * Runs one screen that serves three lists, chosen by the "section" extra. "ship" lists things sent
 * out (Ship), "mend" lists broken things (Mend), and any other value or none lists replies being
 * waited for (Await). onCreate builds the header, adds a search box for ship and mend only, adds
 * the box container, and calls draw() once. draw() empties box and rebuilds the chosen list from
 * its store. Every add, edit, delete or state change ends by calling draw() again, so the page
 * always reflects what the store now holds. Shared state is sec, fixed at creation, and key,
 * changed by the search box.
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

/** 还在等回音：发出去等回话的事；#ship 寄出去的东西，#mend 报了修却没下文的地方。 */
public class AwaitActivity extends BaseActivity {

    /**
     * Holds everything below the header and search box. draw() clears it and refills it completely
     * each time.
     */
    private LinearLayout box;
    /** null = 等回音, "ship" = 寄出去了, "mend" = 哪儿坏了 */
    private String sec;
    /**
     * Holds the current search text. Only the ship and mend sections have a search box, so in the
     * await section key stays empty. A non-empty key switches drawShip/drawMend into search-only
     * mode.
     */
    private String key = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        sec = getIntent().getStringExtra("section");
        // Only exact "ship" and "mend" pick those sections. A missing extra (null) or any other
        // string shows the await list.
        boolean ship = "ship".equals(sec), mend = "mend".equals(sec);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this,
                ship ? "寄出去了" : mend ? "哪儿坏了" : "还在等回音",
                ship ? "从我手上出去的那些" : mend ? "报出去了却没了下文的那些" : "发出去了、日子不在自己这边的事",
                v -> finish()));
        if (ship || mend) {
            EditText s = Ui.searchBox(this, ship ? "搜：寄给谁、寄的什么" : "搜：什么坏了、在哪儿、线索");
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
            sp.leftMargin = sp.rightMargin = sp.topMargin = Ui.dp(this, 14);
            // Every text change stores the text and redraws, so results follow each keystroke.
            Ui.onChange(s, t -> { key = t; draw(); });
            root.addView(s, sp);
        }
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        // The trim runs once, before the first draw, so the first list shown is already after the
        // store's trim.
        if (ship) Ship.trim(this);
        if (mend) Mend.trim(this);
        draw();
    }

    private void draw() {
        // The box is cleared first; without this, each redraw would stack a second copy of the
        // whole page under the first.
        box.removeAllViews();
        if ("ship".equals(sec)) drawShip();
        else if ("mend".equals(sec)) drawMend();
        else drawAwait();
    }

    /* ================= 等回音 ================= */

    private void drawAwait() {
        // Builds the page from top to bottom: the add button, the open items, a card of closed
        // items only when there are any, and then the tip.
        addBtn("＋ 记一件在等的", this::askAwait);
        List<Await.W> open = Await.openList(this);
        if (open.isEmpty()) {
            box.addView(Ui.empty(this, "📨", "手上没有悬着的事", "发出去、要等别人回话的，都可以记在这儿"));
        } else {
            Ui.Card c = Ui.card(this, "还在等的", open.size() + " 件，等得最久的在上");
            for (Await.W w : open) c.body.addView(awaitRow(w));
            box.addView(c.root);
        }
        List<Await.W> closed = Await.closed(this);
        if (!closed.isEmpty()) {
            Ui.Card c = Ui.card(this, "了结了的", "等到的、放下的，都留个底");
            for (Await.W w : closed) c.body.addView(awaitRow(w));
            box.addView(c.root);
        }
        // The thresholds in the text come from Await's constants, so the tip changes along with
        // them.
        String tip = "★<b>第三格最要紧：它回来之后你要做什么。</b>没有这一句，等到了也只是知道了。\n\n"
                + "★第 " + Await.ASK_AFTER + " 天起它才开口问一句，第 " + Await.AGAIN + " 天换个说法，过了 "
                + Await.GIVE_UP + " 天就劝你放下——不是催，是那已经不算在等了。";
        Await.W due = Await.dueSay(this);
        // When dueSay returns an item, markTold is called in the same draw and that item's alert
        // is put above the standing tip.
        if (due != null) { Await.markTold(this); tip = Await.alertText(due) + "\n\n" + tip; }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View awaitRow(final Await.W w) {
        String sub, value = "";
        if (w.open()) {
            // The subtitle shows who it went to and how long it has waited, plus a "回来之后" line
            // only when a next step was written.
            sub = "向 " + w.whoVal() + "　" + w.waitedText() + (w.next.isEmpty() ? "" : "\n回来之后：" + w.next);
            int l = w.ladder();
            // A ladder of 3 shows "可以放下了", 1 or 2 shows "该问一句了", and 0 leaves the value column
            // blank.
            value = l == 3 ? "可以放下了" : l > 0 ? "该问一句了" : "";
        } else {
            // A closed item shows "等到了", with the reply added when one was saved; any other closed
            // state shows "放下了".
            sub = w.state == Await.GOT ? "等到了" + (w.result.isEmpty() ? "" : "：" + w.result) : "放下了";
        }
        // Open items use orange once the ladder is above 0 and the accent colour before that;
        // closed items are grey.
        View r = Ui.row(this, w.open() ? "📨" : w.state == Await.GOT ? "✅" : "🍂",
                w.open() ? (w.ladder() > 0 ? Pal.c(0xFFFFA940) : Pal.accent()) : Pal.c(0xFF93A2B5),
                w.whatVal(), sub, value, v -> awaitSheet(w));
        longDrop(r, w.whatVal(), () -> Await.remove(this, w.id));
        return r;
    }

    private void awaitSheet(final Await.W w) {
        // The one-element array lets the action lambdas, built before the sheet exists, reach the
        // dialog; d[0] is filled in afterwards.
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "👤", Pal.c(0xFF7C9CFF), "向谁发出的", w.whoVal(), "", null));
        body.addView(Ui.row(this, "➡️", Pal.c(0xFF5AC8A8), "回来之后要做的",
                w.next.isEmpty() ? "没写" : w.next, "", null));
        // Snooze, edit and drop are offered only while the item is still open. A closed item's
        // sheet has only delete.
        if (w.open()) {
            body.addView(act(d, "⏳", Pal.c(0xFFFFA940), "下次再提", "今天不问了，过 " + Await.ASK_AFTER + " 天再说", () -> {
                Await.snooze(this, w.id); toast("好，过些天再提。"); draw(); }));
            body.addView(act(d, "✏️", Pal.text(), "改一下", "三格都能改，日子照旧算", () -> askAwaitText(w)));
            body.addView(act(d, "🍂", Pal.c(0xFF93A2B5), "算了，放下", "不再等了，留个底", () -> {
                Await.drop(this, w.id); toast("放下了。"); draw(); }));
        }
        // The primary button "等到了" appears only for open items. It opens a one-line input and
        // saves the trimmed reply through Await.got, which closes the item.
        d[0] = Ui.sheet(this, w.whatVal(), w.open() ? w.waitedText() : "已经了结", body,
                w.open() ? "等到了" : null, () -> Ui.inputSheet(this, "回来的是什么话", "一句就够，以后翻得到", "回话", "", s -> {
                    Await.got(this, w.id, s.trim()); toast("等到了，这件了了。"); draw(); }).show(),
                "删掉", () -> { Await.remove(this, w.id); toast("删了。"); draw(); });
        d[0].show();
    }

    /**
     * A null argument means the three-step chain adds a new item instead of editing one.
     */
    private void askAwait() { askAwaitText(null); }

    /** what → who → next；w 不为空时是改 */
    private void askAwaitText(final Await.W w) {
        // The chain asks what, then who, then next, each sheet opening from the previous one's
        // callback. Only a blank "what" stops it; who and next may be left empty. When editing,
        // each sheet starts filled with the item's current field.
        Ui.inputSheet(this, "在等什么", "简历、报价、一个答复", "在等什么", w == null ? "" : w.what, s -> {
            if (s.trim().isEmpty()) return;
            final String what = s.trim();
            Ui.inputSheet(this, "向谁发出的", "人名、单位都行", "谁", w == null ? "" : w.who, o -> {
                final String who = o.trim();
                Ui.inputSheet(this, "它回来之后你要做什么", "★最容易漏的一问，也是最要紧的", "回来之后", w == null ? "" : w.next, n -> {
                    // A new item goes through Await.add. An edit goes through Await.rename with
                    // the same id, so the item's dates are kept.
                    if (w == null) { Await.add(this, what, who, n.trim()); toast("记下了，第 " + Await.ASK_AFTER + " 天它再问。"); }
                    else { Await.rename(this, w.id, what, who, n.trim()); toast("改好了。"); }
                    draw();
                }).show();
            }).show();
        }).show();
    }

    /* ================= 寄出去了 ================= */

    private void drawShip() {
        // In search mode only the matching card is drawn. The add button, the other lists and the
        // tip are skipped by returning early.
        if (!key.isEmpty()) {
            List<Ship.I> hit = Ship.find(this, key);
            Ui.Card c = Ui.card(this, "搜「" + key + "」", hit.size() + " 件对得上");
            for (Ship.I p : hit) c.body.addView(shipRow(p));
            box.addView(c.root);
            return;
        }
        addBtn("＋ 记一件寄出去的", this::askShip);
        List<Ship.I> l = Ship.list(this);
        if (l.isEmpty()) {
            box.addView(Ui.empty(this, "📦", "没有在路上的", "寄出去那天记一笔，到没到由你亲手按"));
        } else {
            Ui.Card c = Ui.card(this, "还在路上的", l.size() + " 件，晚得多的在上");
            for (Ship.I p : l) c.body.addView(shipRow(p));
            box.addView(c.root);
        }
        List<Ship.I> end = Ship.endList(this);
        if (!end.isEmpty()) {
            Ui.Card c = Ui.card(this, "了结了的", "留 " + Ship.KEEP_END + " 天，记错了点开能撤回");
            for (Ship.I p : end) c.body.addView(shipRow(p));
            box.addView(c.root);
        }
        String tip = "★<b>「到了」和「不等了」都得你自己按</b>，它不替你下结论。\n\n"
                + "★过了说好的天数 " + Ship.LATE1 + " 天还没到，它才轻声问一句；一件最多问 " + Ship.MAX_TELL + " 次，越晚隔得越开。\n\n"
                + "★没写几天到的，按 " + Ship.DEFAULT_DAYS + " 天算。";
        // Ship.markTold takes the item id, unlike Await and Mend, whose markTold takes none.
        Ship.I due = Ship.dueSay(this);
        if (due != null) { Ship.markTold(this, due.id); tip = Ship.alertText(due) + "\n\n" + tip; }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View shipRow(final Ship.I p) {
        // For example, an item with days 5 and tracking number "SF1" shows its age, then "说好 5
        // 天到", then a second line "单号 SF1". With days 0 the promise part is left out.
        String sub = p.ageText() + (p.days > 0 ? "　说好 " + p.days + " 天到" : "")
                + (p.no.isEmpty() ? "" : "\n单号 " + p.no);
        // While waiting, over() > 0 gives ⏰ in red and otherwise 📦; a finished item shows ✅ when
        // got > 0 and 🍂 otherwise.
        View r = Ui.row(this, p.waiting() ? (p.over() > 0 ? "⏰" : "📦") : p.got > 0 ? "✅" : "🍂",
                p.waiting() ? (p.over() > 0 ? Pal.c(0xFFFF6B6B) : Pal.accent()) : Pal.c(0xFF93A2B5),
                "寄给" + p.toVal() + "的" + p.whatVal(), sub, p.valueText(), v -> shipSheet(p));
        longDrop(r, p.whatVal(), () -> Ship.remove(this, p.id));
        return r;
    }

    private void shipSheet(final Ship.I p) {
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(Ui.row(this, "🧾", Pal.c(0xFF7C9CFF), "单号", p.no.isEmpty() ? "没记" : p.no, "", null));
        // A waiting item offers "不等了" and "到了". A finished one offers only undo, which puts it
        // back on the way, plus delete.
        if (p.waiting()) {
            body.addView(act(d, "🍂", Pal.c(0xFF93A2B5), "不等了", "查不到、或者不想查了", () -> {
                Ship.giveUp(this, p.id); toast("好，不等了。"); draw(); }));
            d[0] = Ui.sheet(this, p.line(), null, body, "到了", () -> {
                Ship.arrived(this, p.id); toast("到了就好。"); draw();
            }, "删掉", () -> { Ship.remove(this, p.id); toast("删了。"); draw(); });
        } else {
            d[0] = Ui.sheet(this, p.line(), null, body, "记错了，撤回来", () -> {
                Ship.undo(this, p.id); toast("又放回路上了。"); draw();
            }, "删掉", () -> { Ship.remove(this, p.id); toast("删了。"); draw(); });
        }
        d[0].show();
    }

    /* what → to → no → days */
    private void askShip() {
        Ui.inputSheet(this, "寄的什么", "写你自己认得出的", "一箱书", "", s -> {
            if (s.trim().isEmpty()) return;
            final String what = s.trim();
            Ui.inputSheet(this, "寄给谁", "人名、地方都行", "谁", "", t -> {
                final String to = t.trim();
                Ui.inputSheet(this, "单号", "有就写，没有空着——查的时候才用得上", "单号", "", n -> {
                    final String no = n.trim();
                    // The days array lines up with both label arrays. Picking "5 天" gives index 3
                    // and days[3] = 5, while "没说" gives 0, which the tip treats as
                    // Ship.DEFAULT_DAYS.
                    final int[] days = {0, 2, 3, 5, 7, 15};
                    Ui.pickSheet(this, "说好几天能到", "没说就按 " + Ship.DEFAULT_DAYS + " 天算",
                            new String[]{"❔", "2", "3", "5", "7", "15"},
                            new String[]{"没说", "2 天", "3 天", "5 天", "7 天", "15 天"}, null, i -> {
                                // The tracking number and the days come from the earlier sheets
                                // through final locals. The last argument is always passed as an
                                // empty string.
                                Ship.add(this, to, what, no, days[i], "");
                                toast("记下了，到了记得回来按一下。"); draw();
                            }).show();
                }).show();
            }).show();
        }).show();
    }

    /* ================= 哪儿坏了 ================= */

    private void drawMend() {
        if (!key.isEmpty()) {
            List<Mend.I> hit = Mend.find(this, key);
            Ui.Card c = Ui.card(this, "搜「" + key + "」", hit.size() + " 处对得上");
            for (Mend.I p : hit) c.body.addView(mendRow(p));
            box.addView(c.root);
            return;
        }
        addBtn("＋ 记一处坏了的", this::askMend);
        List<Mend.I> l = Mend.list(this);
        if (l.isEmpty()) {
            box.addView(Ui.empty(this, "🛠️", "没有坏着的", "坏了先记下，报出去之后把约的日子也写上"));
        } else {
            Ui.Card c = Ui.card(this, "还坏着的", l.size() + " 处，约了没来的在上");
            for (Mend.I p : l) c.body.addView(mendRow(p));
            box.addView(c.root);
        }
        List<Mend.I> fixed = Mend.fixedList(this);
        if (!fixed.isEmpty()) {
            Ui.Card c = Ui.card(this, "修好了的", "留 " + Mend.KEEP_FIXED + " 天，没修好点开撤回");
            for (Mend.I p : fixed) c.body.addView(mendRow(p));
            box.addView(c.root);
        }
        String tip = "★<b>记下之后还有两步：报出去，再把答应上门的那个日子写下来</b>——那句话最容易蒸发。\n\n"
                + "★约的日子过了还没修，它问一句是来过了没修好，还是压根没来。\n\n"
                + "★报出去 " + Mend.POKE_DAYS + " 天没动静它提醒追一句，一处最多追 " + Mend.POKE_MAX + " 次。";
        Mend.I due = Mend.dueSay(this);
        // The alert is put above the tip in the same way as in drawAwait.
        if (due != null) { Mend.markTold(this); tip = Mend.alertText(due) + "\n\n" + tip; }
        box.addView(Ui.tipBlock(this, tip));
    }

    private View mendRow(final Mend.I p) {
        // The promised-date line appears only while the item is still open (has()) and a date was
        // set (promise > 0).
        String sub = p.agoText() + (p.note.isEmpty() ? "" : "\n" + p.note)
                + (p.has() && p.promise > 0 ? "\n约了 " + dayText(p.promise) + " 上门" : "");
        // The checks go in order: a closed item gives ✅, a missed appointment gives ⚠️ in red, a
        // reported item gives 📞, and anything else gives 🛠️.
        View r = Ui.row(this, !p.has() ? "✅" : p.missed() ? "⚠️" : p.state == Mend.S_REPORTED ? "📞" : "🛠️",
                !p.has() ? Pal.c(0xFF93A2B5) : p.missed() ? Pal.c(0xFFFF6B6B) : Pal.accent(),
                p.whatVal() + (p.where.isEmpty() ? "" : "（" + p.where + "）"), sub, p.valueText(), v -> mendSheet(p));
        longDrop(r, p.whatVal(), () -> Mend.remove(this, p.id));
        return r;
    }

    private void mendSheet(final Mend.I p) {
        final Dialog[] d = new Dialog[1];
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        if (!p.note.isEmpty()) body.addView(Ui.row(this, "📝", Pal.c(0xFF93A2B5), "线索", p.note, "", null));
        // For a closed item the sheet offers only "其实没修好" (undo) and delete, then returns before
        // any open-item actions are added.
        if (!p.has()) {
            d[0] = Ui.sheet(this, p.whatVal(), "修好了", body, "其实没修好", () -> {
                Mend.undo(this, p.id); toast("挂回去了。"); draw();
            }, "删掉", () -> { Mend.remove(this, p.id); toast("删了。"); draw(); });
            d[0].show();
            return;
        }
        // Only reported items get the follow-up counter and the re-report action. Re-reporting
        // goes through askReport again.
        if (p.state == Mend.S_REPORTED) {
            body.addView(act(d, "📣", Pal.c(0xFFFFA940), "追问过一次了", "已经追了 " + p.poked + " 次", () -> {
                Mend.poked(this, p.id); toast("记上了。"); draw(); }));
            body.addView(act(d, "📞", Pal.c(0xFF7C9CFF), "又报了一次", "重新约日子，追问从头数", () -> askReport(p)));
        }
        body.addView(act(d, "✅", Pal.c(0xFF5AC8A8), "修好了 / 不要了", "收进修好了的那一栏", () -> {
            Mend.fix(this, p.id); toast("好，这处了了。"); draw(); }));
        // The "报出去了" primary button appears only in the S_WAIT state; in any other open state the
        // sheet has no primary button.
        boolean wait = p.state == Mend.S_WAIT;
        d[0] = Ui.sheet(this, p.whatVal(), p.valueText(), body, wait ? "报出去了" : null, () -> askReport(p),
                "删掉", () -> { Mend.remove(this, p.id); toast("删了。"); draw(); });
        d[0].show();
    }

    /**
     * Choosing "没约日子" reports with 0 as the date. Choosing "约了一天" opens a day picker limited to
     * this year and the next, and the picked day is passed on in milliseconds.
     */
    private void askReport(final Mend.I p) {
        Ui.pickSheet(this, "约了哪天上门", "★答应的那个日子写下来，过了它会问", new String[]{"❔", "📅"},
                new String[]{"没约日子", "约了一天"}, null, i -> {
                    if (i == 0) { Mend.report(this, p.id, 0); toast("记下报出去了。"); draw(); return; }
                    int y = Calendar.getInstance().get(Calendar.YEAR);
                    Ui.pickDay(this, "约的哪天", "哪个月", new int[]{y, y + 1}, ms -> {
                        Mend.report(this, p.id, ms); toast("约的日子记下了。"); draw(); });
                }).show();
    }

    /* what → where → note */
    private void askMend() {
        Ui.inputSheet(this, "什么坏了", "热水器、门锁、厨房灯", "什么", "", s -> {
            if (s.trim().isEmpty()) return;
            final String what = s.trim();
            Ui.inputSheet(this, "在哪儿", "可以空着", "在哪儿", "", w -> {
                final String where = w.trim();
                Ui.inputSheet(this, "线索", "报给了谁、电话、工单号——空着也行", "线索", "", n -> {
                    Mend.add(this, what, where, n.trim()); toast("记下了，报出去了回来按一下。"); draw();
                }).show();
            }).show();
        }).show();
    }

    /* ================= 小工具 ================= */

    private static String dayText(long ms) {
        // Calendar months count from 0, hence the + 1. The date is read in the phone's default
        // time zone.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        return (c.get(Calendar.MONTH) + 1) + " 月 " + c.get(Calendar.DAY_OF_MONTH) + " 日";
    }

    private void addBtn(String text, Runnable r) {
        TextView t = Ui.roundBtn(this, text, Pal.c(0xFF5C6B7A), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        // The button is centred, with a 14dp gap above it.
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 14);
        t.setOnClickListener(v -> r.run());
        box.addView(t, lp);
    }

    /** 底部卡里的一行动作：先关卡，再做事。 */
    private View act(final Dialog[] d, String emoji, int color, String title, String sub, final Runnable r) {
        // The sheet is dismissed before the action runs, so a follow-up sheet, such as the edit
        // chain or the re-report picker, opens once the current one is closed.
        return Ui.row(this, emoji, color, title, sub, "", v -> { if (d[0] != null) d[0].dismiss(); r.run(); });
    }

    private void longDrop(View row, final String name, final Runnable drop) {
        // The long press asks for confirmation first. Only index 0 ("删掉") deletes and redraws.
        row.setOnLongClickListener(v -> {
            Ui.pickSheet(this, "「" + name + "」删掉？", "删了就找不回来了", new String[]{"🗑", "🙅"},
                    new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        if (i == 0) { drop.run(); toast("删了。"); draw(); }
                    }).show();
            // Returning true consumes the long press, so the row's tap handler does not also open
            // its sheet.
            return true;
        });
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
