/*
 * Shows the places stored by Footprint as a dot map and as a list, or an empty state when there
 * are none. draw() creates a fresh Footprint, reads list() once, and gives that list to both the
 * map and the rows. Clearing asks for confirmation, calls clear() on that same instance and
 * redraws. MapView fits every place into the bounding box of their coordinates and draws one
 * circle per place, sized by visit count.
 */
package com.ralledor.pet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

/** 去过哪儿：足迹地图和去过的地方，到了新地方噜噜自己记一笔。 */
public class FootprintActivity extends BaseActivity {

    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this, "去过哪儿", "足迹地图和去过的地方", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        draw();
    }

    private void draw() {
        box.removeAllViews();
        // A fresh instance on each draw(); the clear lambda below holds on to this one.
        Footprint f = new Footprint(this);
        List<Footprint.Place> all = f.list();
        if (all.isEmpty()) {
            box.addView(Ui.empty(this, "👣", "还没有足迹", "带着噜噜出门，到了新地方它会自己记一笔"));
        } else {
            Ui.Card m = Ui.card(this, "足迹地图", "去过 " + f.count() + " 个地方，一共到过 " + f.totalTimes()
                    + " 次，走了大约 " + Math.round(f.km()) + " 公里");
            m.body.addView(new MapView(this, all), new LinearLayout.LayoutParams(-1, Ui.dp(this, 200)));
            box.addView(m.root);

            Ui.Card c = Ui.card(this, "去过的地方", "最近去的在上");
            for (Footprint.Place p : all)
                c.body.addView(Ui.row(this, p.times > 1 ? "📍" : "🆕", p.times > 1 ? Pal.accent() : Pal.c(0xFF5AC8A8),
                        p.name, "头一回 " + Footprint.ago(p.first) + "　最近 " + Footprint.ago(p.last),
                        p.times + " 次", null));
            c.body.addView(Ui.row(this, "🧽", Pal.c(0xFF93A2B5), "全部擦掉", "地方、次数和里程一起清空", "", v ->
                    Ui.pickSheet(this, "足迹全部擦掉？", "擦了就从头记起", new String[]{"🗑", "🙅"},
                            new String[]{"擦掉", "留着，我点错了"}, null, i -> {
                                // Only the first choice clears; the redraw then shows the empty
                                // state.
                                if (i == 0) { f.clear(); Toast.makeText(this, "擦干净了。", Toast.LENGTH_SHORT).show(); draw(); }
                            }).show()));
            box.addView(c.root);
        }
        box.addView(Ui.tipBlock(this,
                "★<b>定位开着、噜噜醒着的时候，到了一个地方它才记。</b>同一个地方一天只记一次。\n\n"
                + "★名字一样、或者离得不到 25 公里的，算同一个地方；换了地方才往里程上加。\n\n"
                + "★地图只按经纬度摆点，圈越大去得越多；最近去的那个点颜色深一些。"));
    }

    /** Dots placed by longitude and latitude inside the bounding box of all places. */
    private static final class MapView extends View {
        private final List<Footprint.Place> ps;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context c, List<Footprint.Place> ps) { super(c); this.ps = ps; }

        @Override protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // Nothing is drawn before layout has given the view a size, or when there are no
            // places.
            if (w <= 0 || h <= 0 || ps.isEmpty()) return;
            // The starting values are the opposite ends of the valid ranges, so the first place
            // sets both the minimum and the maximum.
            double lat0 = 90, lat1 = -90, lon0 = 180, lon1 = -180;
            for (Footprint.Place q : ps) {
                lat0 = Math.min(lat0, q.lat); lat1 = Math.max(lat1, q.lat);
                lon0 = Math.min(lon0, q.lon); lon1 = Math.max(lon1, q.lon);
            }
            float pad = Ui.dp(getContext(), 18);
            // The span has a floor of 1e-6 so the division below never divides by zero. When all
            // places share a latitude, each one gets y = h - pad, the bottom edge of the padded
            // area.
            double spanLat = Math.max(lat1 - lat0, 1e-6), spanLon = Math.max(lon1 - lon0, 1e-6);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1); p.setColor(Pal.line());
            cv.drawRect(1, 1, w - 1, h - 1, p);
            p.setStyle(Paint.Style.FILL);
            // list() is newest first; draw oldest first so the newest dot ends on top.
            for (int i = ps.size() - 1; i >= 0; i--) {
                Footprint.Place q = ps.get(i);
                // A single place is centred. Otherwise longitude maps linearly, with lon0 at x =
                // pad and lon1 at x = w - pad. Latitude is flipped so that lat0 sits at the bottom
                // (h - pad) and lat1 at the top (pad).
                float x = ps.size() == 1 ? w / 2f : (float) (pad + (q.lon - lon0) / spanLon * (w - 2 * pad));
                float y = ps.size() == 1 ? h / 2f : (float) (h - pad - (q.lat - lat0) / spanLat * (h - 2 * pad));
                // The radius is 4dp plus 0.8dp per visit, capped at 10 visits: 1 visit gives
                // 4.8dp, and 10 or more give 12dp.
                float r = Ui.dp(getContext(), 4 + Math.min(q.times, 10) * 0.8f);
                // Index 0 is the newest place; it is drawn last, in the accent colour and fully
                // opaque, while the others are at alpha 150.
                p.setColor(i == 0 ? Pal.accent() : Pal.c(0xFF7C9CFF));
                p.setAlpha(i == 0 ? 255 : 150);
                cv.drawCircle(x, y, r, p);
            }
        }
    }
}
