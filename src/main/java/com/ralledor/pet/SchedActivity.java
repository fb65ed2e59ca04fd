/*
 * Screen for calendar reminders. Without calendar permission it shows only a grant card and a tip;
 * otherwise it shows a settings card for the on switch and lead time, then lists of today's and
 * tomorrow's events from Sched. Granting the permission triggers recreate, which reruns onCreate
 * and now takes the granted branch. Choices are written straight to Prefs, which Sched.dueNow
 * reads on each call.
 */
package com.ralledor.pet;

import android.Manifest;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class SchedActivity extends BaseActivity {

    /**
     * Request code matched in onRequestPermissionsResult to tell this request apart from others.
     */
    private static final int REQ_CAL = 91;

    private Prefs prefs;
    private LinearLayout box;
    /**
     * Kept so pickAhead can update the displayed lead time in place after a choice.
     */
    private View rowAhead;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        box.setPadding(p, p, p, p);
        sv.addView(box);
        setContentView(sv);

        box.addView(Ui.pageHeader(this, "今天有什么事",
                "系统日历里的安排，噜噜提前提醒你，不用一直盯着日历看。", v -> finish()));

        if (!Sched.granted(this)) {
            Ui.Card ca = Ui.card(this, "先给一次日历权限",
                    "噜噜只读不写，也绝不上传 —— 不给就读不到日程");
            ca.body.addView(Ui.row(this, "🔑", Pal.c(0xFFFF8FA3),
                    "去授权", "", "给", v -> askPerm()));
            box.addView(ca.root);
            box.addView(Ui.tipBlock(this,
                    "授权后回到这一页就能看到今天的安排了。\n如果系统把开关置灰了，先收起噜噜再进设置页（一键体检里也是这么走的）。"));
            // Returning early leaves the settings and lists unbuilt until permission is granted
            // and the activity is recreated.
            return;
        }

        buildOn();
        buildList();
    }

    private void askPerm() {
        requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, REQ_CAL);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == REQ_CAL) {
            // An empty result array, as on a cancelled request, counts as denied.
            boolean ok = res != null && res.length > 0
                    && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            Toast.makeText(this, ok ? "拿到了，看看今天有什么" : "没给日历权限，就读不到日程啦",
                    Toast.LENGTH_SHORT).show();
            // recreate rebuilds the page so that the granted branch of onCreate builds the real
            // content.
            if (ok) recreate();
        }
    }

    // 总开关 + 提前量
    private void buildOn() {
        Ui.Card ca = Ui.card(this, "提前多久喊你", "全天的事在早上提醒，定时的事按这个提前量");
        box.addView(ca.root);
        // The switch writes schedOn immediately; dueNow and summary check it on every call.
        ca.body.addView(Ui.switchRow(this, "📅", Pal.c(0xFF4BB3FD),
                "日程提醒", "到点前让噜噜跳出来说一句（安静时段不打扰）",
                prefs.schedOn(), (v, on) -> prefs.schedOn(on)));

        rowAhead = Ui.row(this, "⏰", Pal.c(0xFFFFB86C), "提前几分钟",
                "太早了会被忽略，太晚了来不及", prefs.schedAhead() + " 分钟",
                v -> pickAhead());
        ca.body.addView(rowAhead);
    }

    private void pickAhead() {
        // Only these four lead times can be picked; vals is final so the callback can index it.
        final int[] vals = {5, 10, 15, 30};
        String[] labels = new String[vals.length];
        String[] emoji = new String[vals.length];
        String[] sub = new String[vals.length];
        for (int i = 0; i < vals.length; i++) {
            emoji[i] = "⏰";
            labels[i] = vals[i] + " 分钟";
            // 5 and 10 get the short-notice subtitle, while 15 and 30 get the preparation one.
            sub[i] = vals[i] <= 10 ? "适合临时想起来就走的事" : "留出准备时间";
        }
        Ui.pickSheet(this, "提前多久", "", emoji, labels, sub, i -> {
            // A negative index leaves the saved lead time and the row unchanged.
            if (i < 0) return;
            prefs.schedAhead(vals[i]);
            Ui.setValue(rowAhead, vals[i] + " 分钟");
        }).show();
    }

    // 今天的安排列表
    private void buildList() {
        // Both lists come from synchronous provider queries on the main thread while the page is
        // being built.
        List<Sched.Ev> today = Sched.today(this);
        Ui.Card ca = Ui.card(this, "今天（" + today.size() + " 件）",
                today.isEmpty() ? "日历上今天没安排，轻松一天" : "按时间从早到晚");
        box.addView(ca.root);
        if (today.isEmpty()) {
            ca.body.addView(emptyText("今天没有安排"));
        } else {
            for (Sched.Ev e : today) addRow(ca, e);
        }

        List<Sched.Ev> tm = Sched.tomorrow(this);
        Ui.Card tca = Ui.card(this, "明天（" + tm.size() + " 件）",
                "提前知道明天什么局");
        box.addView(tca.root);
        if (tm.isEmpty()) {
            tca.body.addView(emptyText("明天还没有安排"));
        } else {
            for (Sched.Ev e : tm) addRow(tca, e);
        }

        box.addView(Ui.tipBlock(this,
                "全天事件只在早上 7~10 点提醒一次（它没有具体钟点，倒着数会算出怪话）。\n"
                        + "同一条一天只提醒一次，开完的会就不再念了。"));
    }

    private void addRow(Ui.Card ca, Sched.Ev e) {
        String sub;
        if (e.allDay) sub = "全天事件";
        else sub = Sched.dayLabel(e.begin) + " · " + e.timeText();
        // An ongoing event replaces the day and time text with the in-progress label and is drawn
        // in the pink accent instead of blue.
        if (e.isNow()) sub = "正在进行中";
        String where = e.where == null ? "" : e.where.trim();
        View row = Ui.row(this, "📌", Pal.c(e.isNow() ? 0xFFFF8FA3 : 0xFF4BB3FD),
                e.title, where.isEmpty() ? sub : sub + " · " + where, "", null);
        ca.body.addView(row);
    }

    private TextView emptyText(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(13);
        t.setTextColor(Pal.c(0xFFA9B7C8));
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 18));
        return t;
    }
}
