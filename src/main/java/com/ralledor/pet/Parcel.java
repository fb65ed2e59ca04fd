package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 快递小本本：记放进柜子里等着取的东西。待取的排在前面，同类里早放的靠前。
 */
public final class Parcel {
    private static final String NAME = "nova_pet_parcel";
    private static final String recordSeparator = Character.toString('\u0001');
    private static final String fieldSeparator = Character.toString('\u0002');

    private Parcel() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String clean(String text) {
        if (text == null) {
            text = "";
        }
        text = text.trim();
        text = text.replace(recordSeparator, " ");
        text = text.replace(fieldSeparator, " ");
        text = text.replace("\n", " ");
        if (text.length() > 30) {
            text = text.substring(0, 30);
        }
        return text;
    }

    public static final class P {
        public long id;
        public long at = 0;
        public String who = "";
        public String code = "";
        public String desc = "";
        public boolean got = false;
        public long gotAt = 0;

        public String nameText() {
            if (!desc.isEmpty()) {
                return desc;
            }
            return who.isEmpty() ? "（没写是什么）" : who;
        }

        public int hours() {
            long end = got ? gotAt : System.currentTimeMillis();
            if (at <= 0 || end <= at) {
                return 0;
            }
            return (int) ((end - at) / 3600000L);
        }
    }

    public static java.util.List<P> all(Context context) {
        java.util.List<P> out = new java.util.ArrayList<>();
        String text = prefs(context).getString("list", "");
        if (text == null || text.isEmpty()) {
            return out;
        }
        for (String line : text.split(recordSeparator)) {
            if (line.isEmpty()) continue;
            String[] fields = line.split(fieldSeparator);
            if (fields.length < 6) continue;
            try {
                P item = new P();
                item.id = Long.parseLong(fields[0]);
                item.at = Long.parseLong(fields[1]);
                item.who = fields[2];
                item.code = fields[3];
                item.desc = fields[4];
                item.got = "1".equals(fields[5]);
                if (fields.length > 6) {
                    item.gotAt = Long.parseLong(fields[6]);
                }
                out.add(item);
            } catch (Exception ignored) {
            }
        }
        java.util.Collections.sort(out, new java.util.Comparator<P>() {
            @Override
            public int compare(P left, P right) {
                if (left.got != right.got) {
                    return left.got ? 1 : -1;
                }
                return left.at < right.at ? -1 : (left.at > right.at ? 1 : 0);
            }
        });
        return out;
    }

    public static P get(Context context, long id) {
        for (P item : all(context)) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private static void save(Context context, java.util.List<P> list) {
        StringBuilder sb = new StringBuilder();
        for (P item : list) {
            if (sb.length() > 0) {
                sb.append(recordSeparator);
            }
            sb.append(item.id).append(fieldSeparator)
                    .append(item.at).append(fieldSeparator)
                    .append(clean(item.who)).append(fieldSeparator)
                    .append(clean(item.code)).append(fieldSeparator)
                    .append(clean(item.desc)).append(fieldSeparator)
                    .append(item.got ? "1" : "0").append(fieldSeparator)
                    .append(item.gotAt);
        }
        prefs(context).edit().putString("list", sb.toString()).apply();
    }

    public static java.util.List<P> pending(Context context) {
        java.util.List<P> out = new java.util.ArrayList<>();
        for (P item : all(context)) {
            if (!item.got) {
                out.add(item);
            }
        }
        return out;
    }

    public static java.util.List<P> taken(Context context) {
        java.util.List<P> out = new java.util.ArrayList<>();
        for (P item : all(context)) {
            if (item.got) {
                out.add(item);
            }
        }
        return out;
    }

    /** 记一件新放进柜子的东西。 */
    public static long add(Context context, String who, String code, String desc) {
        P item = new P();
        item.id = System.currentTimeMillis();
        item.at = System.currentTimeMillis();
        item.who = clean(who);
        item.code = clean(code);
        item.desc = clean(desc);
        java.util.List<P> list = all(context);
        list.add(item);
        save(context, list);
        Trace.add(context, "📦", "多了一件要取的：" + item.nameText());
        return item.id;
    }

    /** 标记取回来了。 */
    public static void take(Context context, long id) {
        java.util.List<P> list = all(context);
        for (P item : list) {
            if (item.id == id && !item.got) {
                item.got = true;
                item.gotAt = System.currentTimeMillis();
                Trace.add(context, "📦", "取回来了：" + item.nameText() + "（放了 " + item.hours() + " 小时）");
            }
        }
        save(context, list);
    }

    public static void remove(Context context, long id) {
        java.util.List<P> list = all(context);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id == id) {
                list.remove(i);
            }
        }
        save(context, list);
    }

    /** 已取的保留几天，默认 30；0 表示不清理。 */
    public static int keepDays(Context context) {
        return prefs(context).getInt("keep_days", 30);
    }

    public static void setKeepDays(Context context, int days) {
        prefs(context).edit().putInt("keep_days", Math.max(0, Math.min(365, days))).apply();
    }

    /** 清掉已取超过保留期的。 */
    public static synchronized void prune(Context context) {
        int days = keepDays(context);
        if (days <= 0) return;
        long lim = System.currentTimeMillis() - days * 86400000L;
        java.util.List<P> list = all(context);
        boolean changed = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            P item = list.get(i);
            if (item.got && item.gotAt > 0 && item.gotAt < lim) {
                list.remove(i);
                changed = true;
            }
        }
        if (changed) {
            save(context, list);
        }
    }

    /** 超过多少小时算"放太久没取"：默认48。 */
    public static int staleHours(Context context) {
        return prefs(context).getInt("stale_h", 48);
    }

    public static void setStaleHours(Context context, int h) {
        prefs(context).edit().putInt("stale_h", Math.max(1, Math.min(336, h))).apply();
    }

    public static java.util.List<P> overdue(Context context) {
        int h = staleHours(context);
        java.util.List<P> out = new java.util.ArrayList<>();
        for (P item : pending(context)) {
            if (item.hours() >= h) {
                out.add(item);
            }
        }
        return out;
    }

    public static boolean toldToday(Context context) {
        return dayKey().equals(prefs(context).getString("told", ""));
    }

    public static void markTold(Context context) {
        prefs(context).edit().putString("told", dayKey()).apply();
    }

    /**
     * 傍晚 18–21 点提醒顺路取件；当天已经提醒过就不说。
     */
    public static String dueSay(Context context) {
        java.util.List<P> pend = pending(context);
        if (pend.isEmpty()) {
            return null;
        }
        if (toldToday(context)) {
            return null;
        }
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 18 || hour > 21) {
            return null;
        }
        java.util.List<P> od = overdue(context);
        if (!od.isEmpty()) {
            P item = od.get(0);
            return "📦 柜子里还有 " + pend.size() + " 件没取，「" + item.nameText()
                    + "」放了 " + item.hours() + " 小时了——再不去，有的柜子就该往回退了";
        }
        P item = pend.get(0);
        return "📦 回家路上顺手取一下：" + (pend.size() == 1
                ? "「" + item.nameText() + "」"
                : pend.size() + " 件，最早的是「" + item.nameText() + "」")
                + "，" + codeSay(item);
    }

    private static String codeSay(P item) {
        return item.code.isEmpty() ? "就在那儿放着" : "取件码 " + item.code;
    }

    /** 概括现状的一句话。 */
    public static String phrase(Context context) {
        java.util.List<P> pend = pending(context);
        if (pend.isEmpty()) {
            java.util.List<P> t = taken(context);
            if (t.isEmpty()) {
                return null;
            }
            Calendar mon = Calendar.getInstance();
            mon.set(Calendar.DAY_OF_MONTH, 1);
            mon.set(Calendar.HOUR_OF_DAY, 0);
            mon.set(Calendar.MINUTE, 0);
            mon.set(Calendar.SECOND, 0);
            mon.set(Calendar.MILLISECOND, 0);
            int n = 0;
            for (P item : t) {
                if (item.gotAt >= mon.getTimeInMillis()) n++;
            }
            return "柜子里没有等着你的东西了，这个月取回来 " + n + " 件";
        }
        java.util.List<P> od = overdue(context);
        if (!od.isEmpty()) {
            return od.size() + " 件放了太久没取，最早那件已经 "
                    + od.get(0).hours() + " 小时";
        }
        P item = pend.get(0);
        return "还有 " + pend.size() + " 件没取，" + item.nameText() + "，" + codeSay(item);
    }

    /** 统计一句话：某段时间内取了几件、最慢一件放了几小时、还有几件没取。 */
    public static String stats(Context context, int days) {
        if (days <= 0) days = 7;
        long lim = System.currentTimeMillis() - days * 86400000L;
        java.util.List<P> all = all(context);
        int got = 0;
        int pending = 0;
        int slow = 0;
        for (P item : all) {
            if (item.at < lim) continue;
            if (item.got) {
                got++;
                if (item.hours() > slow) {
                    slow = item.hours();
                }
            } else {
                pending++;
            }
        }
        if (got == 0 && pending == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (got > 0) {
            sb.append("取回来 ").append(got).append(" 件");
        }
        if (slow > 0) {
            sb.append("，放得最久的一件搁了 ").append(slow).append(" 小时");
        }
        if (pending > 0) {
            sb.append("；还有 ").append(pending).append(" 件在柜子里等着");
        }
        return sb.toString();
    }

    private static String dayKey() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        return String.format("%04d%02d%02d", cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.DAY_OF_MONTH));
    }
}
