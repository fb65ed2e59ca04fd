/*
 * Builds a scrollable page that lists saved places and offers buttons to save the current position
 * as "家", "公司" or a typed name. refresh() rebuilds the list from Places.list each time a place is
 * saved or removed. saveHere uses the coordinates cached in Prefs. When both are zero it asks
 * Loc.fresh for a new fix and saves from its callback, posting the redraw and toast through
 * runOnUiThread.
 */
package com.ralledor.pet;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * 「我的常驻地」：把当前位置存成「家」「公司」或自定义名字的常驻地，已存的可以在列表里删掉。
 */
public class PlacesActivity extends BaseActivity {

    /**
     * Container whose rows refresh() rebuilds. It is null until onCreate assigns it, which is why
     * refresh() checks for null first.
     */
    private LinearLayout listBox;
    private Prefs prefs;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        prefs = new Prefs(this);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        box.setPadding(p, p, p, p);

        box.addView(Ui.pageHeader(this, "我的常驻地",
                "存下你常待的地方，到了噜噜会轻声打招呼", v -> finish()));

        Ui.Card places = Ui.card(this, "已存的地方", "点一下就能删掉");
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        places.body.addView(listBox);
        box.addView(places.root);

        box.addView(saveCard());
        box.addView(Ui.tipBlock(this,
                "噜噜用的是天气已经定位好的坐标，不额外费流量。你走到某个常驻地 250 米内，它会说「回到家啦」；走出 500 米外，它会说「出门啦注意安全」。想让它认得家，先去天气页点一次「重新定位」把坐标定准。"));
        sv.addView(box);
        setContentView(sv);
        // Runs only after listBox is attached, so the page opens with the saved places already
        // shown.
        refresh();
    }

    private void refresh() {
        if (listBox == null) return;
        // Clears the old rows first; without this, every save or delete would append a second copy
        // of the list.
        listBox.removeAllViews();
        List<Places.P> all = Places.list(this);
        // With no saved places, a single hint line replaces the rows.
        if (all.isEmpty()) {
            TextView t = new TextView(this);
            t.setText("还没存任何地方。下面把「家」或「公司」存一个吧～");
            t.setTextSize(12.5f);
            t.setTextColor(Pal.c(-7101771));
            t.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            listBox.addView(t);
            return;
        }
        for (final Places.P p : all) {
            // Coordinates are shown to four decimals, so 31.230416 becomes "31.2304". Locale.CHINA
            // keeps '.' as the decimal separator.
            listBox.addView(Ui.row(this, "📍", Pal.c(-11815939), p.name,
                    String.format(Locale.CHINA, "%.4f, %.4f", p.la, p.lo), "删除",
                    new View.OnClickListener() { public void onClick(View v) {
                        // Deletion waits for confirmation. Only the last Runnable, behind the "删除"
                        // button, removes the place. It is removed by name, not by position.
                        Ui.sheet(PlacesActivity.this, "删掉「" + p.name + "」？",
                                "删掉之后，噜噜就不在你到 / 离开这里时说话了。",
                                null, "取消", null, "删除",
                                new Runnable() { public void run() {
                                    Places.remove(PlacesActivity.this, p.name);
                                    // Redraws from storage so the deleted row disappears.
                                    refresh();
                                    Toast.makeText(PlacesActivity.this, "删掉啦", Toast.LENGTH_SHORT).show();
                                }}).show();
                    }}));
        }
    }

    private View saveCard() {
        Ui.Card c = Ui.card(this, "存下当前位置", "把现在站着的地方存成一个常驻地");
        c.body.addView(Ui.row(this, "🏠", Pal.c(-10827608), "存为「家」",
                "以后回到家它会说「回到家啦」", "存", v -> saveHere("家")));
        c.body.addView(Ui.row(this, "💼", Pal.c(-10827608), "存为「公司」",
                "到了公司它会给你打气", "存", v -> saveHere("公司")));
        c.body.addView(Ui.row(this, "✏️", Pal.c(-8610561), "存为别的名字",
                "学校、健身房、爸妈家… 随便起", "自定义", v -> inputName()));
        return c.root;
    }

    private void inputName() {
        Ui.inputSheet(this, "给这个地方起个名",
                "比如：学校 / 健身房 / 外婆家", "写点什么吧", "",
                new Ui.OnText() { public void ok(String text) {
                    // A null entry counts as empty. Trimming happens before the 1–12 length check,
                    // so " 学校 " passes as two characters.
                    String n = text == null ? "" : text.trim();
                    if (n.isEmpty() || n.length() > 12) {
                        Toast.makeText(PlacesActivity.this, "名字 1~12 个字", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    saveHere(n);
                }}).show();
    }

    // 存当前位置：先用已缓存的坐标，没有就强刷一次再存
    private void saveHere(final String name) {
        double la = prefs.locLat(), lo = prefs.locLon();
        // Both coordinates being zero is read as "no cached fix", which triggers a fresh request
        // instead of saving (0, 0).
        if (la == 0 && lo == 0) {
            Toast.makeText(this, "正在定位你现在的位…", Toast.LENGTH_SHORT).show();
            // The callback receives the fix. Toasts and view changes inside it go through
            // runOnUiThread rather than touching the UI directly.
            Loc.fresh(this, 16000, f -> {
                if (f == null || !f.valid()) {
                    runOnUiThread(() -> Toast.makeText(PlacesActivity.this,
                            "定位没成功，先去天气页点一次「重新定位」", Toast.LENGTH_LONG).show());
                    return;
                }
                // The save runs in the callback before the UI work is posted, so refresh() already
                // sees the new place.
                Places.save(PlacesActivity.this, name, f.lat, f.lon);
                runOnUiThread(() -> {
                    refresh();
                    Toast.makeText(PlacesActivity.this, "已把这里存为「" + name + "」", Toast.LENGTH_SHORT).show();
                });
            });
            return;
        }
        // Cached path: saves and redraws at once, with no waiting.
        Places.save(this, name, la, lo);
        refresh();
        Toast.makeText(this, "已把这里存为「" + name + "」", Toast.LENGTH_SHORT).show();
    }
}
