/*
 * Builds an emoji picker with a horizontally scrolling row of group tabs above a fixed-height
 * scrolling grid of seven cells per row. Tapping a tab stores its index in a shared one-element
 * array, recolours every tab and redraws the grid. Tapping a cell inserts the emoji into the
 * target EditText and raises its use count. Counts live in Prefs as one serialized string that
 * load() parses and bump() rewrites. Group 0 has no fixed list and is recomputed from those counts
 * each time it is painted, so the most used emojis come first.
 */
package com.ralledor.pet;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 表情面板：顶部分组标签 + 表情格子，点格子插入输入框；
 * 「常用」页按本地使用次数排序。
 */
public final class EmojiPanel {
    private EmojiPanel() {}

    /**
     * COLS sets the cells per grid row; FAV_MAX caps the first tab at three full rows of seven.
     */
    private static final int COLS = 7, FAV_MAX = 21;

    private static final String[] G_SMILE = {
            "😀","😃","😄","😁","😆","😅","😂","🤣","😊","😇","🙂","😉","😍","🥰","😘","😋","😜","🤪","🤗","🤔","😐","😑","😶","🙄","😬"
    };
    private static final String[] G_MOOD = {
            "😴","🤤","😪","😵","🤐","🥴","🤠","😎","🤓","🧐","😕","😟","🙁","😮","😯","😲","😳","🥺","😨","😰","😥","😢","😭","😱","😔"
    };
    private static final String[] G_HAND = {
            "👍","👎","👌","✌️","🤞","🤟","🤘","👏","🙌","🙏","💪","👊","✊","👋","🖐️","🤝","💅","👀","👂","🧠","💫","💥","💬"
    };
    private static final String[] G_PET = {
            "🐶","🐱","🐭","🐹","🐰","🦊","🐻","🐼","🐨","🐯","🦁","🐮","🐷","🐸","🐵","🐤","🐦","🦆","🦉","🐴","🦄","🐝","🦋","🐺"
    };
    private static final String[] G_JOY = {
            "🎉","🎊","🎈","🎁","🎂","🍰","🍬","🍭","❤️","🧡","💛","💚","💙","💜","🖤","🤍","💯","✨","⭐","🌟","🔥","💥","💫","🌸","🌷"
    };
    private static final String[] G_LIFE = {
            "☀️","🌙","⛅","🌈","🌧️","❄️","⛄","🍎","🍊","🍋","🍉","🍇","🍓","🥑","🍜","🍚","🍟","🍕","🍺","🍵","☕","🍵","🏠","🚗","✈️","⏰","📱","💡"
    };

    /**
     * Names are indexed in parallel with GROUPS: the tab loop runs over GROUP_NAME and paintGrid
     * indexes GROUPS with the same index, so both arrays must keep the same length and order.
     */
    private static final String[] GROUP_NAME = {"常用","笑脸","心情","手势","动物","庆祝","日子"};
    // 第 0 组「常用」没有固定内容，由 favorites() 现算。
    private static final String[][] GROUPS = {null, G_SMILE, G_MOOD, G_HAND, G_PET, G_JOY, G_LIFE};

    /** 构造整块表情面板视图；点格子插入到 target。 */
    public static View build(final Context ctx, final EditText target) {
        Pal.apply(ctx);
        final LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.card());
        final int pad = Ui.dp(ctx, 8);
        root.setPadding(pad, pad, pad, pad);

        // 顶部分类条（水平滚动的 chip 按钮）。
        HorizontalScrollView tabScroll = new HorizontalScrollView(ctx);
        tabScroll.setHorizontalScrollBarEnabled(false);
        final LinearLayout tabs = new LinearLayout(ctx);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        tabScroll.addView(tabs);
        root.addView(tabScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 中部表情格子（垂直滚动），分组切换换内容。
        final ScrollView gridScroll = new ScrollView(ctx);
        gridScroll.setVerticalScrollBarEnabled(false);
        final LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        gridScroll.addView(grid);
        // The grid is fixed at 148dp, just under four 38dp rows, so longer groups scroll inside
        // gridScroll.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 148));
        gp.topMargin = Ui.dp(ctx, 6);
        root.addView(gridScroll, gp);

        // A one-element array lets the anonymous listeners change the selected index, because
        // captured locals must be final.
        final int[] sel = {0};
        final List<TextView> tabViews = new ArrayList<TextView>();
        final Runnable paintGrid = new Runnable() {
            public void run() {
                paintGrid(ctx, grid, sel[0], target);
            }
        };

        for (int i = 0; i < GROUP_NAME.length; i++) {
            final int idx = i;
            TextView t = new TextView(ctx);
            t.setText(GROUP_NAME[i]);
            t.setTextSize(12.5f);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            int tp = Ui.dp(ctx, 12), tv = Ui.dp(ctx, 5);
            t.setPadding(tp, tv, tp, tv);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) lp.leftMargin = Ui.dp(ctx, 4);
            tabs.addView(t, lp);
            tabViews.add(t);
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sel[0] = idx;
                    paintTabs(ctx, tabViews, sel[0]);
                    paintGrid.run();
                }
            });
        }

        // The panel opens on group 0, the usage-ranked page, which shows the hint text when
        // nothing has been used yet.
        paintTabs(ctx, tabViews, 0);
        paintGrid.run();
        return root;
    }

    private static void paintTabs(Context ctx, List<TextView> tabs, int sel) {
        for (int i = 0; i < tabs.size(); i++) {
            TextView t = tabs.get(i);
            // A new rounded drawable is built for each tab on every repaint: accent fill with
            // white text for the selected tab, soft fill with the sub colour for the rest.
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(Ui.dp(ctx, 14));
            bg.setColor(i == sel ? Pal.accent() : Pal.soft());
            t.setBackgroundDrawable(bg);
            t.setTextColor(i == sel ? 0xFFFFFFFF : Pal.sub());
        }
    }

    private static void paintGrid(Context ctx, LinearLayout grid, int group, EditText target) {
        // Clearing first makes each repaint replace the previous cells instead of adding to them.
        grid.removeAllViews();
        String[] list = group == 0 ? favorites(ctx) : GROUPS[group];
        if (list == null) list = new String[0];
        // Only group 0 can be empty here, and it shows a hint instead of an empty grid.
        if (group == 0 && list.length == 0) {
            TextView e = new TextView(ctx);
            e.setText("用过的表情会自动跑到这一页来，常用的就在最前面");
            e.setTextSize(12f);
            e.setTextColor(Pal.weak());
            e.setGravity(Gravity.CENTER);
            e.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 24), Ui.dp(ctx, 8), Ui.dp(ctx, 24));
            grid.addView(e);
            return;
        }
        LinearLayout row = null;
        for (int i = 0; i < list.length; i++) {
            // A new row starts every seven cells, e.g. 25 emojis give rows of 7, 7, 7 and 4, and
            // the four cells in the last row share the full width, so they are wider than the
            // others.
            if (i % COLS == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.addView(cell(ctx, list[i], target), new LinearLayout.LayoutParams(
                    0, Ui.dp(ctx, 38), 1f));
        }
    }

    private static View cell(final Context ctx, final String emoji, final EditText target) {
        TextView t = new TextView(ctx);
        t.setText(emoji);
        t.setTextSize(21f);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                int a = e.getActionMasked();
                // Dims the cell while it is pressed and restores it on release or cancel, e.g.
                // when the touch turns into a scroll.
                if (a == MotionEvent.ACTION_DOWN) v.setAlpha(0.45f);
                else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
                return false; // 不消费：滚动/点击照常
            }
        });
        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The grid is not repainted after a tap, so tapping on the favourites page does
                // not reorder it until a tab is tapped again.
                insert(target, emoji);
                bump(ctx, emoji);
            }
        });
        return t;
    }

    /** 在 EditText 光标处插入 emoji（有选区则替换选区）。 */
    private static void insert(EditText et, String emoji) {
        if (et == null) return;
        try {
            Editable ed = et.getText();
            if (ed == null) return;
            int s = et.getSelectionStart(), e = et.getSelectionEnd();
            // A negative selection means there is no cursor, so the emoji goes at the end of the
            // text.
            if (s < 0) s = ed.length();
            if (e < 0) e = ed.length();
            // Ordering the two ends handles backwards selections; when the ends are equal, replace
            // acts as a plain insert.
            int a = Math.min(s, e), b = Math.max(s, e);
            ed.replace(a, b, emoji);
        } catch (Throwable ignored) {}
    }

    /** 「常用」页：按本地使用频次排序取前 FAV_MAX。 */
    private static String[] favorites(Context ctx) {
        LinkedHashMap<String, Integer> m = load(ctx);
        if (m.isEmpty()) return new String[0];
        List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(m.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> x, Map.Entry<String, Integer> y) {
                // Higher counts come first, and because Collections.sort is stable, ties keep
                // their stored order.
                return y.getValue() - x.getValue(); // 高频在前
            }
        });
        int n = Math.min(FAV_MAX, list.size());
        String[] out = new String[n];
        for (int i = 0; i < n; i++) out[i] = list.get(i).getKey();
        return out;
    }

    private static void bump(Context ctx, String emoji) {
        try {
            LinkedHashMap<String, Integer> m = load(ctx);
            Integer c = m.get(emoji);
            m.put(emoji, c == null ? 1 : c + 1);
            // 只保留频次最高的前 60 项。
            List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(m.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                public int compare(Map.Entry<String, Integer> x, Map.Entry<String, Integer> y) {
                    return y.getValue() - x.getValue();
                }
            });
            StringBuilder sb = new StringBuilder();
            // At most the 60 highest counts are written back. A newly added emoji sits after
            // existing entries with the same count, so when 60 others already have at least 1 it
            // is dropped at once.
            int n = Math.min(60, list.size());
            for (int i = 0; i < n; i++) {
                if (i > 0) sb.append('|');
                sb.append(list.get(i).getKey()).append('\t').append(list.get(i).getValue());
            }
            // The whole list is rewritten as one string in the format load() parses, e.g. two
            // entries become emoji, tab, 3, bar, emoji, tab, 1.
            new Prefs(ctx).emojiFav(sb.toString());
        } catch (Throwable ignored) {}
    }

    // 存储格式：表情\t次数，多项以 | 分隔。
    private static LinkedHashMap<String, Integer> load(Context ctx) {
        LinkedHashMap<String, Integer> m = new LinkedHashMap<String, Integer>();
        try {
            String s = new Prefs(ctx).emojiFav();
            if (s == null || s.isEmpty()) return m;
            // The bar is escaped because split takes a regular expression.
            String[] parts = s.split("\\|");
            for (int i = 0; i < parts.length; i++) {
                String[] kv = parts[i].split("\t");
                // Parts without a tab are skipped. A count that fails to parse leaves the loop
                // through the catch, so the entries read so far are returned.
                if (kv.length >= 2) {
                    int c = Integer.parseInt(kv[1]);
                    m.put(kv[0], Integer.valueOf(c));
                }
            }
        } catch (Throwable ignored) {}
        return m;
    }
}
