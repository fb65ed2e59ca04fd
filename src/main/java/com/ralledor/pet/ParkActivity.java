/*
 * Lets the user record where the car is parked as a short place text plus an optional note, then
 * shows how long it has stood there and an estimated fee, and clears the record when the car
 * leaves. All the stored values live in Park. draw() rebuilds the whole content box from them, and
 * every edit calls draw() again so the page follows what was saved. Marking a spot runs askWhere,
 * then typeWhere with two input sheets, then Park.mark with a cached location fix when one is
 * valid.
 */
package com.ralledor.pet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/** 车停哪儿了：楼层区号那几个字，停了多久、大概多少钱。 */
public class ParkActivity extends BaseActivity {
    /**
     * Free-period choices in minutes for pickMin, 0 included.
     */
    private static final int[] FREE = {0, 15, 30, 60, 120};
    /**
     * Choices in minutes for how early the warning comes before the free period ends.
     */
    private static final int[] WARN = {10, 20, 30, 60};
    /**
     * Emptied and refilled by every draw(); the page header sits outside it, so onCreate builds
     * the header only once.
     */
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14); page.setPadding(pad, pad, pad, pad);
        sv.addView(page); setContentView(sv);
        page.addView(Ui.pageHeader(this, "车停哪儿了", "楼层区号那几个字，比地图靠得住", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); page.addView(box);
    }

    // Talk can mark or clear the parking while the page is in the background.
    @Override protected void onResume() {
        super.onResume();
        draw();
    }

    /**
     * Rebuilds three parts in this order: the parking card, the fee settings card, and the tip
     * block.
     */
    private void draw() {
        box.removeAllViews();
        if (Park.parked(this)) {
            Ui.Card k = Ui.card(this, "车停在这儿", "停了 " + Park.durText(Park.minutes(this)));
            // A record with empty place text shows a red prompt row instead of the place; tapping
            // 改 opens edit mode either way.
            boolean blank = Park.where(this).isEmpty();
            k.body.addView(Ui.row(this, "📍", Pal.c(blank ? 0xFFFF6B6B : 0xFF7C9CFF), blank ? "还没写在哪" : Park.where(this),
                    blank ? "在哪一层、靠着什么，现在补几个字" : Park.note(this), "改", v -> askWhere(true)));
            // Locale.US keeps the decimal separator a dot whatever the phone's language.
            if (Park.hasFix(this)) {
                k.body.addView(Ui.row(this, "🧭", Pal.c(0xFF5AC8A8), "停车时的位置",
                        String.format(Locale.US, "%.5f, %.5f", Park.lat(this), Park.lon(this)), "地图", v -> openMap()));
            }
            if (Park.costOn(this)) {
                int left = Park.freeLeft(this);
                long fee = Park.feeCents(this);
                // Subtitle choice, for example: left 12 gives the free-minutes-left text; left 0
                // with fee 0 gives the no-price text; the right-hand amount stays empty while fee
                // is 0.
                k.body.addView(Ui.row(this, "💰", Pal.c(0xFFFFB86C), "停车费",
                        left > 0 ? "免费还剩 " + left + " 分钟" : fee > 0 ? "照你定的价算" : "还没填价钱",
                        fee > 0 ? Ledger.fmt(fee) + " 元" : "", null));
            }
            k.body.addView(Ui.row(this, "🚙", Pal.c(0xFF5AC8A8), "车开走了", "清掉这一回，记下停了多久", "", v -> {
                // Duration and fee are read before Park.clear, because after clearing there is
                // nothing left to compute them from.
                String dur = Park.durText(Park.minutes(this));
                long fee = Park.feeCents(this);
                Park.clear(this);
                try { Bus.good(this, "park_out", 0); } catch (Exception ignored) {}
                toast("这一趟 " + dur + (fee > 0 ? "，大概 " + Ledger.fmt(fee) + " 元" : ""));
                draw();
            }));
            box.addView(k.root);
        } else {
            String ph = Park.phrase(this);
            Ui.Card k = Ui.card(this, "车不在外头", ph == null ? "停下了在这儿记一笔，位置它替你记着" : ph);
            k.body.addView(Ui.row(this, "🅿️", Pal.accent(), "车停好了", "写下在哪一层、靠着什么", "记", v -> askWhere(false)));
            box.addView(k.root);
        }

        Ui.Card fee = Ui.card(this, "停车费", "按你自己填的免费时长和价钱估，不联网");
        // Flipping the switch redraws, so the three price rows below appear or disappear at once.
        fee.body.addView(Ui.switchRow(this, "💰", Pal.c(0xFFFFB86C), "算停车费", "关着就只记位置和时长", Park.costOn(this),
                (v, on) -> { Park.setCostOn(this, on); draw(); }));
        if (Park.costOn(this)) {
            fee.body.addView(Ui.row(this, "🆓", Pal.c(0xFF5AC8A8), "免费多久", "进场后这段时间不收钱",
                    Park.freeMin(this) + " 分钟", v -> pickMin("免费多久", FREE, m -> Park.setFreeMin(this, m))));
            fee.body.addView(Ui.row(this, "🏷", Pal.c(0xFF7C9CFF), "一小时多少钱", "超出免费的部分按小时往上取整",
                    Park.rateCents(this) > 0 ? Ledger.fmt(Park.rateCents(this)) + " 元" : "没填", v -> askRate()));
            fee.body.addView(Ui.row(this, "⏰", Pal.c(0xFF9B7BFF), "免费快到时提前说", "免费还剩这么多分钟时提醒一次",
                    Park.warnMin(this) + " 分钟", v -> pickMin("提前多久说", WARN, m -> Park.setWarnMin(this, m))));
        }
        box.addView(fee.root);

        // Showing the due line here counts as telling it, so markTold is called just as the pet's
        // minute tick does when it speaks the same line.
        String say = Park.dueSay(this);
        if (say != null) Park.markTold(this);
        String tip = "★到了电梯口那一下，靠的是你自己写的那句话：「B2 层 C 区 17 号，柱子上有黄条」。\n"
                + "★常停的地方它记着最近六个，下回点一下就行。";
        box.addView(Ui.tipBlock(this, say == null ? tip : say + "\n\n" + tip));
    }

    /**
     * Edit mode, or no history, goes straight to typing, prefilled only when editing. Otherwise
     * the sheet lists history and then a last 写个新的 entry: with 2 saved places, indices 0 and 1
     * pick a place and index 2 starts blank.
     */
    private void askWhere(final boolean edit) {
        final List<String> hist = Park.history(this);
        if (edit || hist.isEmpty()) { typeWhere(edit, edit ? Park.where(this) : ""); return; }
        String[] em = new String[hist.size() + 1], la = new String[hist.size() + 1];
        for (int i = 0; i < hist.size(); i++) { em[i] = "📍"; la[i] = hist.get(i); }
        em[hist.size()] = "✏️"; la[hist.size()] = "写个新的";
        Ui.pickSheet(this, "停在哪儿", "常停的地方", em, la, null, i -> {
            if (i < hist.size()) typeWhere(false, hist.get(i)); else typeWhere(false, "");
        }).show();
    }

    private void typeWhere(final boolean edit, String init) {
        Ui.inputSheet(this, "停在哪儿", "在哪一层、哪个区、几号", "B2 层 C 区 17 号", init, w -> {
            final String where = w.trim();
            // An empty trimmed place stops here, before the note sheet opens.
            if (where.isEmpty()) return;
            Ui.inputSheet(this, "再补一句", "靠着什么、从哪个电梯口出来；可以不写", "柱子上有黄条", edit ? Park.note(this) : "", n -> {
                // An edit only passes the new texts to Park.editNote; no location fix is read.
                if (edit) { Park.editNote(this, where, n.trim()); toast("改好了"); draw(); return; }
                // NaN marks "no fix" when the cache is empty, invalid, or throws.
                double lat = Double.NaN, lon = Double.NaN;
                try {
                    Loc.Fix f = Loc.cached(this);
                    if (f != null && f.valid()) { lat = f.lat; lon = f.lon; }
                } catch (Exception ignored) {}
                Park.mark(this, where, n.trim(), lat, lon);
                try { Bus.good(this, "park_in", 0); } catch (Exception ignored) {}
                toast("记下了，回来时看这儿"); draw();
            }).show();
        }).show();
    }

    private void openMap() {
        try {
            // The stored coordinates fill both the centre and the query, at 6 decimals; if no app
            // handles the geo URI, the catch shows a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f",
                    Park.lat(this), Park.lon(this), Park.lat(this), Park.lon(this)))));
        } catch (Exception e) { toast("手机上没有能打开位置的地图"); }
    }

    private void askRate() {
        int r = Park.rateCents(this);
        Ui.inputSheet(this, "一小时多少钱", "单位是元；清空就是不填", "5", r > 0 ? Ledger.fmt(r) : "", s -> {
            int cents = 0;
            if (!s.trim().isEmpty()) {
                // Yuan becomes cents with rounding: 5.5 gives 550. A blank field saves 0, shown as
                // 没填. A non-number toasts and keeps the old rate.
                try { cents = (int) Math.round(Double.parseDouble(s.trim()) * 100); } catch (Exception e) { toast("写个数字，比如 5"); return; }
            }
            Park.setRateCents(this, cents); toast("记下了"); draw();
        }).show();
    }

    private interface OnMin { void got(int m); }

    /**
     * The picked index maps back to vals[i], so the callback gets the minute value itself, and the
     * page redraws afterwards.
     */
    private void pickMin(String title, final int[] vals, final OnMin then) {
        String[] em = new String[vals.length], la = new String[vals.length];
        for (int i = 0; i < vals.length; i++) { em[i] = "⏱"; la[i] = vals[i] + " 分钟"; }
        Ui.pickSheet(this, title, null, em, la, null, i -> { then.got(vals[i]); draw(); }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
