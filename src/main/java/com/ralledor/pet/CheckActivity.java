/*
 * Shows the checklist from Check.scan as a scrolling page with a summary line and one row per
 * item. It rebuilds the list on every resume, so coming back from a settings page updates the
 * status. Pending items come first, grouped by level, and finished ones are collected below a
 * divider.
 */
package com.ralledor.pet;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 一张清单，点一项跳一项 */
public class CheckActivity extends BaseActivity {

    private LinearLayout listBox;
    private TextView head;
    private List<Check.Item> items = new ArrayList<Check.Item>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        page.setPadding(pad, pad, pad, pad);

        page.addView(Ui.pageHeader(this, "一键体检", "噜噜能不能好好干活，就看这几项", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }));

        Ui.Card status = Ui.card(this, "总览", "");
        head = new TextView(this);
        head.setTextSize(13f); head.setTextColor(Pal.c(0xFF3E7CB1));
        head.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        status.body.addView(head);
        page.addView(status.root);

        Ui.Card L = Ui.card(this, "一项一项来", "点一下就跳到能对的地方");
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        L.body.addView(listBox);
        page.addView(L.root);

        page.addView(Ui.tipBlock(this, "「必修」缺了噜噜就跑不起来；"
                + "「推荐」缺了会少掉一半本事；「可选」随你要不要。\n"
                + "有些机型把「自启动」放在手机管家 → 应用管理里，找不到就按上面的品牌提示走。"));

        sv.addView(page);
        setContentView(sv);
        rescan();
    }

    @Override
    protected void onResume() { super.onResume(); rescan(); }

    /**
     * Rebuilds the list from scratch each time, and the null check skips any call made before
     * onCreate has built listBox. Example: with overlay and dnd both missing, bad is 2 and badMust
     * is 1 because only overlay is 必修, so the header reads 还有 2 项待处理（其中 1 项是必修）.
     */
    private void rescan() {
        if (listBox == null) return;
        items = Check.scan(this);
        listBox.removeAllViews();
        int bad = 0, badMust = 0;
        for (Check.Item it : items) { if (!it.ok) { bad++; if ("必修".equals(it.level)) badMust++; } }
        head.setText(bad == 0
            ? "全部搞定 ✅ 噜噜现在的状态是最好的"
            : "还有 " + bad + " 项待处理" + (badMust > 0 ? "（其中 " + badMust + " 项是必修）" : ""));

        // 按必修→推荐→可选 排，做完的沉底
        String[] order = new String[]{"必修", "推荐", "可选"};
        // When nothing is pending, every item is shown here in level order. Otherwise ok items are
        // skipped here and added after the divider in scan order rather than level order.
        for (int li = 0; li < order.length; li++) {
            String want = order[li];
            for (Check.Item it : items) {
                if (!want.equals(it.level)) continue;
                if (it.ok && bad > 0) continue; // 有待办时，已好的折叠到最后
                listBox.addView(row(it));
            }
        }
        if (bad > 0) {
            TextView hd = new TextView(this);
            hd.setText("—— 下面这些已经好了 ——");
            hd.setTextSize(12f); hd.setTextColor(Pal.c(0xFF93A2B5));
            hd.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 4));
            listBox.addView(hd);
            for (Check.Item it : items) if (it.ok) listBox.addView(row(it));
        }
    }

    private View row(Check.Item it) {
        // Done rows get a fixed check icon and no click listener; pending rows prefix the level
        // and attach the item's fix.
        if (it.ok) return Ui.row(this, "✅", Pal.c(0xFF5AC8A8), it.title, it.sub, "已好", null);
        return Ui.row(this, it.emoji, it.color, it.title, it.level + " · " + it.sub, "去处理", it.fix);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
