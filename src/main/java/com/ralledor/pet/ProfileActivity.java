/*
 * Builds a scrolling page once in onCreate, then on each resume draw empties box and refills it
 * with an insights card and a card of tool rows. A tool gets a row only when its Line returns
 * non-empty text. Tapping a row sends a "page:" token to Omni.run. When no tool has a line, an
 * empty-state view shows instead.
 */
package com.ralledor.pet;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** 它的档案：所有数据一页看完——每个小本子各说一句，点一下去那一页。 */
public class ProfileActivity extends BaseActivity {

    /** One tool's line; null when that tool has nothing worth saying yet. */
    private interface Line { String of(Context c); }

    /** {emoji, page title, page class[#section], its line}. */
    private static final Object[][] TOOLS = {
            {"📍", "什么时候开始", "AcheActivity", (Line) c -> Ache.stats(c, 30)},
            {"📨", "还在等回音", "AwaitActivity", (Line) c -> Await.stats(c, 30)},
            {"📦", "寄出去了", "AwaitActivity#ship", (Line) c -> Ship.stats(c)},
            {"🛠️", "哪儿坏了", "AwaitActivity#mend", (Line) c -> Mend.stats(c)},
            {"🏷️", "上次买成多少", "BargainActivity", (Line) c -> Bargain.stats(c)},
            {"🧳", "借出去的", "BorrowActivity", (Line) c -> Borrow.stats(c, 30)},
            {"👑", "拿不定主意的时候", "DecideActivity", (Line) c -> Decide.stats(c)},
            {"💰", "还没回来的钱", "DueActivity", (Line) c -> Due.stats(c)},
            {"🧧", "人情往来", "FavorActivity", (Line) c -> Favor.stats(c)},
            {"🛡️", "还在保的那些", "GuardActivity", (Line) c -> Guard.stats(c)},
            {"📄", "证件事", "GuardActivity#cred", (Line) c -> Cred.stats(c)},
            {"↩️", "还能不能退", "GuardActivity#return", (Line) c -> Return.stats(c)},
            {"📦", "搁我这儿的", "HoldActivity", (Line) c -> Hold.stats(c)},
            {"🚆", "末班车几点", "LastActivity", (Line) c -> Last.stats(c)},
            {"🔧", "每次这一套", "LoopActivity", (Line) c -> Loop.stats(c)},
            {"📏", "还在变的那些数", "MeterActivity", (Line) c -> Meter.stats(c)},
            {"📦", "这批箱子", "MoveActivity", (Line) c -> Move.stats(c)},
            {"📦", "还搁在那儿的", "ParcelActivity", (Line) c -> Parcel.stats(c, 30)},
            {"🚗", "车停哪儿了", "ParkActivity", (Line) c -> Park.stats(c)},
            {"🤝", "答应了的事", "PromiseActivity", (Line) c -> Promise.stats(c, 30)},
            {"📍", "那边的讲究", "QuirkActivity", (Line) c -> Quirk.stats(c)},
            {"📞", "什么时候能打给他", "ReachActivity", (Line) c -> Reach.stats(c)},
            {"🧠", "还没记住的那些", "ReviewActivity", (Line) c -> Review.stats(c)},
            {"🧰", "撂下的那些", "ShelfActivity", (Line) c -> Shelf.stats(c)},
            {"📅", "从那天起", "SinceActivity", (Line) c -> Since.stats(c)},
            {"📏", "这是个多少", "SizeActivity", (Line) c -> Size.stats(c)},
            {"⏱️", "掐表", "StopwatchActivity", (Line) c -> Stopwatch.stats(c, 30)},
            {"🧴", "用完了才想起的", "SupplyActivity", (Line) c -> Supply.stats(c)},
            {"🍰", "他会不会喜欢", "TasteActivity", (Line) c -> Taste.stats(c)},
            {"🌿", "该养护了", "ChoresActivity#tend", (Line) c -> Tend.stats(c)},
            {"🎫", "还剩几次", "TicketActivity", (Line) c -> Ticket.stats(c)},
            {"🗑️", "今晚扔什么", "TrashActivity", (Line) c -> Trash.stats(c)},
            {"🧺", "洗到一半", "WashActivity", (Line) c -> Wash.stats(c)},
            {"📺", "看到哪儿了", "WatchActivity", (Line) c -> Watch.stats(c, 30)},
            {"⚖️", "这几斤", "WeightActivity", (Line) c -> Weight.stats(c)},
    };

    /**
     * Holds everything draw builds; the header above it is built once and never cleared.
     */
    private LinearLayout box;

    /**
     * Only the fixed frame is built here. The content waits for onResume, which always runs after
     * onCreate, so box is set by then.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        root.setPadding(p, p, p, p);
        sv.addView(root);
        setContentView(sv);
        // The header's back action just finishes this page.
        root.addView(Ui.pageHeader(this, "它的档案", "所有数据一页看完", v -> finish()));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        root.addView(box);
    }

    /**
     * Redrawing on every resume makes changes made in a tool's page show up on return.
     */
    @Override protected void onResume() {
        super.onResume();
        draw();
    }

    private void draw() {
        // Cleared first, or each resume would add another copy of both cards.
        box.removeAllViews();
        java.util.List<Insight.Card> found = Insight.all(this);
        // The insights card is left out entirely when Insight.all finds nothing.
        if (!found.isEmpty()) {
            Ui.Card ins = Ui.card(this, "它看出来的", "心情和这些事凑在一起时");
            box.addView(ins.root);
            for (Insight.Card c : found) ins.body.addView(Ui.row(this, c.emoji, Pal.c(c.color), c.title, c.detail, "", null));
        }
        Ui.Card all = Ui.card(this, "每个小本子", "点一下去那一页");
        box.addView(all.root);
        // Counts the tool rows added, so the empty-state line appears only when no tool gave text.
        int shown = 0;
        for (Object[] t : TOOLS) {
            String line;
            // A tool whose stats call throws is treated as having nothing, so one failing tool
            // drops its own row without breaking the page.
            try { line = ((Line) t[3]).of(this); } catch (Exception e) { line = null; }
            if (line == null || line.isEmpty()) continue;
            // The third entry is appended as it stands, section included: "AwaitActivity#ship"
            // gives "page:com.ralledor.pet.AwaitActivity#ship".
            String token = "page:com.ralledor.pet." + t[2];
            all.body.addView(Ui.row(this, (String) t[0], Pal.c(0xFF4BB3FD), (String) t[1], line, "",
                    v -> Omni.run(this, new Omni.Hit("", "", "", token, 0))));
            shown++;
        }
        if (shown == 0) all.body.addView(Ui.empty(this, "🗂", "还没攒下什么", "各个小本子记上几笔，这里就一页看完"));
    }
}
