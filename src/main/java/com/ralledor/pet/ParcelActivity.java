/*
 * Shows the parcels still waiting for pickup and the ones already collected, and lets the user
 * record a new parcel, view its pickup code, mark it taken or delete it. It also sets the stale
 * threshold and how long taken entries are kept. onCreate builds the fixed layout once. draw()
 * then rebuilds the pending and taken cards from Parcel and calls drawSetup to append the settings
 * card. Every action that changes stored data or settings ends with draw(), so the screen always
 * rereads the store.
 */
package com.ralledor.pet;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ParcelActivity extends BaseActivity {

  /**
   * box holds pendBox, doneBox, the add pill, the tip block and finally the settings card; only
   * pendBox, doneBox and the settings card are rebuilt on redraw.
   */
  private LinearLayout box, pendBox, doneBox;
  /**
   * When false, only the first three taken entries are listed. The "more" pill sets it true and
   * nothing here sets it back, so later redraws keep the full list.
   */
  private boolean showAllTaken = false;
  // 设置卡片每次重绘时先撤下旧的，避免重复堆叠
  private View setupCard;

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Pal.bg());
    ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);

    root.addView(Ui.pageHeader(this, "还搁在那儿的",
        "柜子里、驿站上，还没拿回来的那些",
        new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { ParcelActivity.this.finish(); } }));

    box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,40));
    box.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); root.addView(box);

    pendBox = new LinearLayout(this); pendBox.setOrientation(LinearLayout.VERTICAL); box.addView(pendBox);
    doneBox = new LinearLayout(this); doneBox.setOrientation(LinearLayout.VERTICAL); box.addView(doneBox);

    TextView add = Ui.pill(this, "＋ 记一件", true);
    LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-2, -2);
    alp.topMargin = Ui.dp(this, 14); alp.gravity = Gravity.CENTER_HORIZONTAL; add.setLayoutParams(alp);
    box.addView(add);
    add.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { askDesc(); } });

    box.addView(Ui.tipBlock(this,
        "★<b>取了的不删</b>：往下滑还看得见这个月一共收了几件、哪一件放得最久。下次那个搁了三天的快递，你会想起自己素来就是这个脾气。\n"
      + "★提醒只在<b>傍晚六点到九点</b>来一次，那是回路上会经过柜子的时间；别的时段提没有意义。"));

    // Pruning runs only here, before the first draw; later redraws do not call it.
    Parcel.prune(this); draw();
  }

  private void draw() {
    // Clearing both containers first lets draw be called any number of times without stacking
    // duplicate cards.
    pendBox.removeAllViews(); doneBox.removeAllViews();

    List<Parcel.P> pend = Parcel.pending(this);
    if (pend.isEmpty()) {
      pendBox.addView(Ui.card(this, "柜子清了", "没有等着你的东西。收到了就在这儿记一笔，出门前看一眼").root);
    } else {
      Ui.Card k = Ui.card(this, "还没取", "点一下看取件码");
      for (final Parcel.P p : pend) {
        int h = p.hours();
        // The threshold is inclusive: with 24, a parcel at 24 hours gets the warning icon and red
        // colour, while one at 23 does not.
        boolean stale = h >= Parcel.staleHours(this);
        // The pickup place and its separator are prefixed only when non-empty. An empty code shows
        // a placeholder in the value column.
        View r = Ui.row(this, stale ? "⚠️" : "📦", stale ? Pal.c(0xFFFF6B6B) : Pal.accent(),
            p.nameText(),
            (p.who.isEmpty() ? "" : p.who + " · ") + "放了 " + h + " 小时",
            p.code.isEmpty() ? "没写码" : p.code,
            new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { openSheet(p); } });
        k.body.addView(r);
      }
      pendBox.addView(k.root);
    }

    List<Parcel.P> tk = Parcel.taken(this);
    if (!tk.isEmpty()) {
      Ui.Card k = Ui.card(this, "已经取回来的", tk.size() + " 件，记着是给自己看性子的");
      // For example, with 5 taken and the list collapsed, 3 rows show and the pill offers the
      // other 2; once expanded, all 5 show.
      int show = showAllTaken ? tk.size() : Math.min(3, tk.size());
      for (int i = 0; i < show; i++) {
        final Parcel.P p = tk.get(i);
        k.body.addView(Ui.row(this, "✅", Pal.c(0xFF8FA3C0), p.nameText(),
            "搁了 " + p.hours() + " 小时才去拿", "", null));
      }
      // The pill appears only when collapsed and more than three exist; exactly three shows none.
      if (!showAllTaken && tk.size() > 3) {
        TextView more = Ui.pill(this, "把剩下 " + (tk.size() - 3) + " 件也铺开", false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 8); lp.gravity = Gravity.CENTER_HORIZONTAL; more.setLayoutParams(lp);
        k.body.addView(more);
        more.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) {
          showAllTaken = true; draw();
        } });
      }
      doneBox.addView(k.root);
    }

    // Called last so the settings card is appended after everything else in box.
    drawSetup();
  }

  /* ---------- 取件码 底部弹出 ---------- */

  private void openSheet(final Parcel.P p) {
    // Holds the sheet returned by Ui.sheet so it can be shown; if that returns null, nothing is
    // shown.
    final Dialog[] ref = new Dialog[1];
    LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
    // The code block and place row appear only when those fields are set; the hours row is always
    // added.
    if (!p.code.isEmpty()) body.addView(codeLine(p));
    if (!p.who.isEmpty()) body.addView(Ui.row(this, "🏪", Pal.c(0xFF5AC8A8), "在哪儿取", p.who, "", null));
    int h = p.hours();
    // Uses the same inclusive stale rule as the list, reading the threshold at the time the sheet
    // opens.
    body.addView(Ui.row(this, "⏳", h >= Parcel.staleHours(this) ? Pal.c(0xFFFF6B6B) : Pal.accent(),
        "放了 " + h + " 小时", h >= Parcel.staleHours(this) ? "已经过了你定的那条线" : "还在那里面呢", "", null));

    // The first action marks the parcel taken and reports value 1; the second deletes the record
    // outright. Both redraw so the lists reflect the store.
    ref[0] = Ui.sheet(this, p.nameText(), "取件码在这儿，到机器跟前再看也不迟",
        body,
        "取回来了", new Runnable() { @Override public void run() {
          Parcel.take(ParcelActivity.this, p.id);
          Bus.good(ParcelActivity.this, "parcel_got", 1);
          Toast.makeText(ParcelActivity.this, "好，回来了一件。", Toast.LENGTH_SHORT).show();
          draw();
        } },
        "删掉这笔", new Runnable() { @Override public void run() { Parcel.remove(ParcelActivity.this, p.id); draw(); } });
    if (ref[0] != null) ref[0].show();
  }

  private View codeLine(final Parcel.P p) {
    LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
    b.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
    bg.setCornerRadius(Ui.dp(this,14)); bg.setColor(Pal.bg()); b.setBackground(bg);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = Ui.dp(this, 8);
    b.setLayoutParams(lp);
    TextView cap = new TextView(this); cap.setText("取件码"); cap.setTextSize(11.5f);
    cap.setTextColor(Pal.c(0xFF93A2B5)); b.addView(cap);
    TextView big = new TextView(this); big.setText(p.code); big.setTextSize(24);
    big.setTextColor(Pal.text()); big.setTypeface(null, Typeface.BOLD);
    big.setPadding(0, Ui.dp(this, 4), 0, 0); b.addView(big);
    // Tapping anywhere on the code block copies the code.
    b.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { copy(p.code); } });
    return b;
  }

  private void copy(String s) {
    try {
      android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      // Without a clipboard service it returns silently, with no toast.
      if (cm == null) return;
      cm.setPrimaryClip(android.content.ClipData.newPlainText("取件码", s));
      Toast.makeText(this, "取件码贴上去了，到机器上直接粘", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      // Any exception from the clipboard calls falls back to asking the user to type the code.
      Toast.makeText(this, "这台机器不让复制，你自己手打一下吧", Toast.LENGTH_SHORT).show();
    }
  }

  private void askDesc() {
    // Three input sheets chain in order: description, place, code. Each opens only from the
    // previous one's ok callback, and Parcel.add runs only inside the third, so nothing is saved
    // before all three are answered. Every answer is trimmed.
    Ui.inputSheet(this, "是什么", "写得你自己认得出就行", "一件衬衫", "", new Ui.OnText() {
      @Override public void ok(String d) {
        final String de = d.trim();
        Ui.inputSheet(ParcelActivity.this, "在哪儿取", "驿站、快递柜、门房——随便写", "菜鸟驿站", "", new Ui.OnText() {
          @Override public void ok(String w) {
            final String wh = w.trim();
            Ui.inputSheet(ParcelActivity.this, "取件码", "通知里那一串；没有就空着往下走", "8-3-2201", "", new Ui.OnText() {
              @Override public void ok(String c) {
                // The arguments go in the order place, code, description, which differs from the
                // order the prompts ask for them.
                Parcel.add(ParcelActivity.this, wh, c.trim(), de);
                // Recording reports the event with value 0, whereas marking taken reports 1.
                Bus.good(ParcelActivity.this, "parcel_got", 0);
                Toast.makeText(ParcelActivity.this, "记下了，别忘了去拿。", Toast.LENGTH_SHORT).show();
                draw();
              }
            }).show();
          }
        }).show();
      }
    }).show();
  }

  /* ---------- 多久算太久 / 留多久 ---------- */

  private void drawSetup() {
    Ui.Card k = Ui.card(this, "多久算太久", "有的柜子过夜就开始收费，有的三天后往回退");
    k.body.addView(Ui.row(this, "⏰", Pal.accent(), "放多久算放太久了", "超过了它会把话说得重一点",
        Parcel.staleHours(this) + " 小时",
        new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { askStale(); } }));
    // A keep value of zero or less reads as keeping entries forever, while the value column still
    // prints the raw number of days.
    k.body.addView(Ui.row(this, "📝", Pal.c(0xFF8FA3C0), "取走之后留多久",
        Parcel.keepDays(this) <= 0 ? "一直留着" : "留 " + Parcel.keepDays(this) + " 天就擦掉",
        Parcel.keepDays(this) + " 天",
        new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { askKeep(); } }));
    // Removes the previous settings card before appending the new one; without this, each redraw
    // would add another card below the tip.
    if (setupCard != null) box.removeView(setupCard);
    setupCard = k.root;
    box.addView(setupCard);
  }

  private void askStale() {
    // la and va are parallel by index: picking "48 小时" (index 2) stores 48.
    final String[] la = {"12 小时", "24 小时", "48 小时", "72 小时"};
    final int[] va = {12, 24, 48, 72};
    String[] em = {"🌚", "1", "2", "3"};
    String[] sb = {"过夜就该去拿了", "一天为界", "两整天，多数驿站是这条线", "三天，有的场子要开始收"};
    Ui.pickSheet(this, "放多久算太久", "各地的规矩不一样，按你常去的那个填", em, la, sb, new Ui.OnPick() {
      @Override public void pick(int which) { Parcel.setStaleHours(ParcelActivity.this, va[which]); draw(); }
    }).show();
  }

  private void askKeep() {
    final String[] la = {"一直留着", "7 天", "30 天", "90 天"};
    // 0 is the keep-forever choice, matching the "<= 0" test in drawSetup.
    final int[] va = {0, 7, 30, 90};
    String[] em = {"♻", "7", "30", "90"};
    Ui.pickSheet(this, "取走之后留多久", "留着是为了回头看自己有多能拖", em, la, null, new Ui.OnPick() {
      @Override public void pick(int which) { Parcel.setKeepDays(ParcelActivity.this, va[which]); draw(); }
    }).show();
  }
}
