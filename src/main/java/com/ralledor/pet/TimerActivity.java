package com.ralledor.pet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 一会儿之后：从现在算起的倒计时，能好几个一起走。 */
public class TimerActivity extends BaseActivity {

    private static final int[] MIN = {1, 3, 5, 10, 15, 20, 30, 45, 60, 90};
    private static final String[] MIN_TEXT = {"一分钟", "三分钟", "五分钟", "十分钟", "一刻钟", "二十分钟",
            "半小时", "四十五分钟", "一小时", "一个半小时"};

    private LinearLayout box;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final List<View> rows = new ArrayList<>();
    private List<Timer.T> shown = new ArrayList<>();
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            boolean ended = false;
            for (int i = 0; i < shown.size(); i++) {
                if (shown.get(i).end <= now) ended = true;
                else Ui.setValue(rows.get(i), shown.get(i).clockText());
            }
            if (ended) draw();
            h.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        page.setPadding(pad, pad, pad, pad);
        sv.addView(page);
        setContentView(sv);
        page.addView(Ui.pageHeader(this, "一会儿之后", "从现在算起的倒计时，能好几个一起走", v -> finish()));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box);
        page.addView(Ui.tipBlock(this,
                "★到点了手机会响一下通知，噜噜也会说一声；锁着屏也照样到点。\n"
              + "★好几个能一起走，最先到点的排在最上面。\n"
              + "★点一下能停掉，长按也能删。"));
        draw();
    }

    @Override protected void onResume() {
        super.onResume();
        draw();
        h.removeCallbacks(tick);
        h.postDelayed(tick, 1000);
    }

    @Override protected void onPause() {
        super.onPause();
        h.removeCallbacks(tick);
    }

    private void draw() {
        box.removeAllViews();
        rows.clear();
        TextView add = Ui.roundBtn(this, "＋ 起一个", Pal.accent(), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = Ui.dp(this, 10);
        box.addView(add, lp);
        add.setOnClickListener(v -> askLength());

        shown = Timer.running(this);
        Ui.Card k = Ui.card(this, "在走的", shown.isEmpty() ? "" : shown.size() + " 个");
        if (shown.isEmpty()) k.body.addView(Ui.empty(this, "⏱️", "没有在走的倒计时", "泡面、晾衣服、停车计费，起一个就不用老看表"));
        for (final Timer.T t : shown) {
            View r = Ui.row(this, "⏱️", Pal.c(0xFF7C9CFF), t.nameText(), "一共 " + (t.ms / 60000) + " 分钟",
                    t.clockText(), v -> Ui.sheet(this, t.nameText(), "还有 " + t.clockText(), null,
                            "接着等", null, "不等了，停掉", () -> stop(t)).show());
            r.setOnLongClickListener(v -> {
                Ui.pickSheet(this, "这个不要了？", t.nameText(), new String[]{"🗑", "🙅"},
                        new String[]{"删掉", "留着，我点错了"}, null, w -> { if (w == 0) stop(t); }).show();
                return true;
            });
            rows.add(r);
            k.body.addView(r);
        }
        box.addView(k.root);
    }

    private void stop(Timer.T t) {
        Timer.remove(this, t.id);
        Toast.makeText(this, "停掉了", Toast.LENGTH_SHORT).show();
        draw();
    }

    private void askLength() {
        String[] em = new String[MIN.length + 1], lb = new String[MIN.length + 1];
        for (int i = 0; i < MIN.length; i++) { em[i] = "⏱️"; lb[i] = MIN_TEXT[i]; }
        em[MIN.length] = "✏️";
        lb[MIN.length] = "自己写几分钟";
        Ui.pickSheet(this, "多久之后", "从现在算起", em, lb, null, w -> {
            if (w < MIN.length) askName(MIN[w], MIN_TEXT[w]);
            else Ui.inputSheet(this, "几分钟", "写个数，1 到 1440", "分钟", "", s -> {
                String x = s == null ? "" : s.trim();
                if (x.isEmpty()) return;
                int m;
                try { m = Integer.parseInt(x); } catch (Exception e) { m = 0; }
                if (m < 1 || m > 1440) {
                    Toast.makeText(this, "写个 1 到 1440 之间的分钟数", Toast.LENGTH_SHORT).show();
                    return;
                }
                askName(m, m + " 分钟");
            }).show();
        }).show();
    }

    private void askName(final int min, String init) {
        Ui.inputSheet(this, "等的是什么", min + " 分钟之后叫你", "泡面 / 晾衣服", init, s -> {
            String n = s == null ? "" : s.trim();
            if (n.isEmpty()) return;
            Timer.add(this, n, min * 60000L);
            Toast.makeText(this, "好，" + min + " 分钟后叫你", Toast.LENGTH_SHORT).show();
            draw();
        }).show();
    }
}
