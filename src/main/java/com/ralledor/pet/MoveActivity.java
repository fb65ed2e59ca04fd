/*
 * Keeps track of numbered moving boxes. A summary card shows the move day, how many boxes are
 * opened, gaps in the numbering, search, resetting the move day and clearing everything. Below it
 * comes one row per box from Move.list, then an add button and a reminder shown once. Every action
 * writes through Move and calls draw(), which rebuilds the page from the stored list. Adding a box
 * is a chain of four prompts: number, room, contents and priority.
 */
package com.ralledor.pet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 这批箱子：几号箱在哪个房间、装了什么、先拆哪几个。 */
public class MoveActivity extends BaseActivity {
    /**
     * Index i is saved as priority i + 1 by askNo.
     */
    private static final String[] PRI = {"头三天要用", "这一周用得上", "不急"};
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "这批箱子", "搬家那几天和之后三十天", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
        draw();
    }

    private void draw() {
        box.removeAllViews();
        List<Move.I> all = Move.list(this);
        if (all.isEmpty()) {
            box.addView(Ui.empty(this, "📦", "还没记箱子", "封一箱记一箱：几号、放哪个房间、里头装了什么"));
        } else {
            // The title is "搬家第 N 天" only when dayIndex is above 0.
            int day = Move.dayIndex(this);
            Ui.Card sum = Ui.card(this, day > 0 ? "搬家第 " + day + " 天" : "这一趟",
                    "拆了 " + Move.openedCount(this) + " / " + Move.count(this) + " 箱，还有 " + Move.unopened(this).size()
                            + " 箱没拆，头三天要用的还剩 " + Move.needCount(this) + " 箱");
            String miss = Move.missingText(this);
            // The missing-number row appears only when missingText is not empty.
            if (!miss.isEmpty()) sum.body.addView(Ui.row(this, "❓", Pal.c(0xFFFF6B6B), "没见着的号码", "号码不连着，可能漏记了，也可能丢了", miss + " 号", null));
            sum.body.addView(Ui.row(this, "🔎", Pal.accent(), "找一样东西在哪箱", "写东西或房间，都能找", "找", v -> askFind()));
            sum.body.addView(Ui.row(this, "📅", Pal.c(0xFF8FA3C0), "今天才是搬家那天", "从今天起重数第几天（记的是 " + Move.moveDay(this) + "）", "", v -> {
                Move.setMoveDay(this); toast("从今天算第一天"); draw();
            }));
            sum.body.addView(Ui.row(this, "🏁", Pal.c(0xFF5AC8A8), "搬完了", "箱子的记录全清掉，下次搬家从头来", "", v ->
                    Ui.pickSheet(this, "都清掉？", "箱子和搬家日一起清掉", new String[]{"🏁", "🙅"},
                            new String[]{"清掉", "留着，还没搬完"}, null, i -> {
                                if (i == 0) { Move.finish(this); toast("搬完了，辛苦"); draw(); }
                            }).show()));
            box.addView(sum.root);
            String carton = Move.cartonText(this);
            // A null carton text means no carton card is shown.
            if (carton != null) box.addView(Ui.card(this, "纸箱可以处理了", carton).root);

            Ui.Card k = Ui.card(this, "每一箱", "没拆的在前，要紧的在前；点一下看里头，长按删");
            // Rows follow the order that Move.list returns.
            for (final Move.I p : all) k.body.addView(boxRow(p));
            box.addView(k.root);
        }

        TextView add = Ui.pill(this, "＋ 记一箱", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 14); lp.gravity = Gravity.CENTER_HORIZONTAL; add.setLayoutParams(lp);
        add.setOnClickListener(v -> askNo());
        box.addView(add);

        List<Move.I> need = Move.dueSay(this);
        // markTold runs only when there are boxes to mention. alertText is called either way, and
        // a null result leaves only the tip.
        if (need != null) Move.markTold(this);
        String say = Move.alertText(need);
        String tip = "★每箱三件事：号码、房间、里头装了什么。号码写在箱子上，比写字好找。\n"
                + "★搬家后头一周，傍晚它只提一次「头三天要用」的还没拆的那几箱。";
        box.addView(Ui.tipBlock(this, say == null ? tip : say + "\n\n" + tip));
    }

    private View boxRow(final Move.I p) {
        // Opened boxes are grey, priority P_NOW boxes are pink, and all others are blue.
        View r = Ui.row(this, p.opened ? "📭" : "📦",
                Pal.c(p.opened ? 0xFF93A2B5 : p.pri == Move.P_NOW ? 0xFFFF8FA3 : 0xFF7C9CFF),
                p.no + " 号" + (p.room.isEmpty() ? "" : " · " + p.room), p.headText(), p.stateText(), v -> openSheet(p));
        r.setOnLongClickListener(v -> {
            Ui.pickSheet(this, p.no + " 号箱不要了？", p.headText(), new String[]{"🗑", "🙅"},
                    new String[]{"删掉", "留着，我点错了"}, null, i -> {
                        if (i == 0) { Move.remove(this, p.id); toast("删掉了"); draw(); }
                    }).show();
            return true;
        });
        return r;
    }

    private void openSheet(final Move.I p) {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        for (String it : p.itemList()) body.addView(Ui.row(this, "•", Pal.c(0xFF8FA3C0), it, "", "", null));
        // A box with no items gets a placeholder line so the sheet is never empty.
        if (p.itemCount() == 0) body.addView(Ui.row(this, "•", Pal.c(0xFF8FA3C0), "没写里面装了什么", "", "", null));
        Ui.sheet(this, p.no + " 号箱" + (p.room.isEmpty() ? "" : " · " + p.room), p.priText(), body,
                p.opened ? "其实还没拆" : "拆开了", () -> {
                    // p is the snapshot from drawing, so the toast reads the old state: an
                    // unopened box toggles to opened and shows "又拆了一箱".
                    Move.setOpened(this, p.id, !p.opened); toast(p.opened ? "改回没拆了" : "又拆了一箱"); draw();
                }, "删掉", () -> { Move.remove(this, p.id); toast("删掉了"); draw(); }).show();
    }

    private void askFind() {
        Ui.inputSheet(this, "找什么", "东西、房间，或者箱子号码", "充电器", "", s -> {
            String k = s.trim();
            if (k.isEmpty()) return;
            final List<Move.I> hit = Move.find(this, k);
            if (hit.isEmpty()) { toast("哪一箱都没写「" + k + "」"); return; }
            // Three parallel arrays fill the picker, and the picked index maps straight back to
            // hit.get(i).
            String[] em = new String[hit.size()], la = new String[hit.size()], sb = new String[hit.size()];
            for (int i = 0; i < hit.size(); i++) {
                Move.I p = hit.get(i);
                em[i] = p.opened ? "📭" : "📦"; la[i] = p.no + " 号" + (p.room.isEmpty() ? "" : " · " + p.room); sb[i] = p.headText();
            }
            Ui.pickSheet(this, "在这几箱里", null, em, la, sb, i -> openSheet(hit.get(i))).show();
        }).show();
    }

    private void askNo() {
        // The prompt is prefilled with Move.nextNo so that boxes are numbered in a row by default.
        Ui.inputSheet(this, "几号箱", "写在箱子上的那个号码", "1", String.valueOf(Move.nextNo(this)), n -> {
            final int no;
            // Input that is not a number ends the chain: blank input ends it silently, and any
            // other text toasts first.
            try { no = Integer.parseInt(n.trim()); } catch (Exception e) { if (!n.trim().isEmpty()) toast("号码写个数字"); return; }
            Ui.inputSheet(this, "放哪个房间", "可以不写", "厨房", "", r -> {
                final String room = r.trim();
                Ui.inputSheet(this, "里头装了什么", "用顿号隔开：碗、锅盖、筷子", "碗、锅盖", "", it -> {
                    final String items = it.trim();
                    Ui.pickSheet(this, "什么时候要用", null, new String[]{"🔥", "📅", "🐢"}, PRI, null, i -> {
                        // The 0-based pick becomes priority 1–3.
                        Move.add(this, no, room, items, i + 1);
                        toast(no + " 号箱记下了"); draw();
                    }).show();
                }).show();
            }).show();
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
