package com.ralledor.pet;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

/** 水表：这个月走了多少流量、照这样月底多少、哪些应用用得多。 */
public class DataActivity extends BaseActivity {

    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
        root.addView(Ui.pageHeader(this, "水表", "这个月走了多少流量", v -> finish()));
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 40));
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
    }

    @Override protected void onResume() {
        super.onResume();
        draw();
    }

    private void draw() {
        box.removeAllViews();
        boolean ok = Data.supported();
        if (ok) Data.sample(this);

        Ui.Card m = Ui.card(this, "这个月", "第 " + Data.monthDays() + " 天，共 " + Data.monthMaxDays() + " 天");
        if (!ok) {
            m.body.addView(Ui.row(this, "🚫", Pal.c(0xFF93A2B5), "这台机器读不到移动流量",
                    "系统没把数给出来，这一页只能空着", "", null));
        } else {
            long fc = Data.monthForecast(this);
            m.body.addView(Ui.row(this, "📊", Pal.accent(), "本月走了", "从它开始数的那天起", Data.fmt(Data.monthBytes(this)), null));
            m.body.addView(Ui.row(this, "☀️", Pal.c(0xFFFFA940), "今天", "", Data.fmt(Data.todayBytes(this)), null));
            m.body.addView(Ui.row(this, "📈", Pal.c(0xFF7C9CFF), "照这个用法月底",
                    "按已经过去的天数直线往后推", fc < 0 ? "还算不出" : Data.fmt(fc), null));
            m.body.addView(Ui.row(this, "📟", Pal.c(0xFF93A2B5), "开机以来一共", "手机自己的读数，重启清零",
                    Data.fmt(Data.deviceTotal()), null));
        }
        box.addView(m.root);

        int cap = Data.capMb(this), pct = Data.percent(this);
        Ui.Card c = Ui.card(this, "你定的线", "每月套餐多少，越过八成和越过线各提一次");
        c.body.addView(Ui.row(this, "🎯", Pal.c(0xFF5AC8A8), "每月多少",
                cap > 0 ? "点一下改；写 0 就是不定" : "没定线就不提醒", cap > 0 ? cap + " MB" : "没定", v -> askCap()));
        if (pct >= 0) {
            c.body.addView(Ui.row(this, "💧", pct >= 100 ? Pal.c(0xFFFF6B6B) : Pal.accent(), "用到了", "", pct + "%", null));
            c.body.addView(Ui.progressBar(this, pct, pct >= 80 ? Pal.c(0xFFFF6B6B) : Pal.accent()));
        }
        box.addView(c.root);

        if (ok) {
            List<Data.U> apps = Data.apps(this, 10);
            if (!apps.isEmpty()) {
                Ui.Card a = Ui.card(this, "谁用得多", "开机以来，各个应用收发加起来（不分移动和无线）");
                for (Data.U u : apps) a.body.addView(Ui.row(this, "📱", Pal.c(0xFF7C9CFF), u.nameText(), "", Data.fmt(u.bytes), null));
                box.addView(a.root);
            }
        }

        String tip = "★<b>只在你打开它或它醒着的时候往上加。</b>中间关机、重启那一段读不到，数会偏少一点。\n\n"
                + "★月底的数是照前些天的用法直线推的，月初那几天不太准。\n\n"
                + "★夜里十点到早上八点，它不提流量的事。";
        String say = Data.dueSay(this);
        if (say != null) tip = say + "\n\n" + tip;
        box.addView(Ui.tipBlock(this, tip));
    }

    private void askCap() {
        int cap = Data.capMb(this);
        Ui.inputSheet(this, "每月多少 MB", "套餐 30G 就写 30720；写 0 是不定线", "MB", cap > 0 ? String.valueOf(cap) : "", s -> {
            int mb;
            try { mb = Integer.parseInt(s.trim()); } catch (Exception e) { toast("写个整数就行"); return; }
            if (mb < 0) { toast("写个整数就行"); return; }
            Data.setCapMb(this, mb);
            toast(mb > 0 ? "好，线定在 " + mb + " MB。" : "不定线了。");
            draw();
        }).show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
