/*
 * Keeps a list of recurring monthly payments as one string in shared preferences, with records
 * joined by a control character and fields within a record by another. Every change reads the
 * whole list through all, edits it in memory and writes it back through save. nextAt works out the
 * next charge at midnight, and daysTo, billMonth, paidThisMonth and pending all build on it.
 * markPaid stamps the bill month and can also post a Ledger entry. phrase and dueSay turn what is
 * pending into reminder text.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Monthly fixed payments, stored locally in shared preferences.
 * paidMonth records which month was marked as paid, so each month is tracked on its own.
 */
public final class Subs {
    private Subs() {}

    private static final String NAME = "nova_pet_subs";
    /**
     * These control characters are stripped from names by clean, so a name can never split a
     * record or field when the list is parsed back.
     */
    private static final String ITEM_SEP = Character.toString((char) 1);
    private static final String FIELD_SEP = Character.toString((char) 2);

    public static final class S {
        public long id;
        public String name = "";
        public long cents;
        public int day = 1;       // day of month, clamped to month length
        public int cat = Ledger.C_DAILY;
        public int paidMonth = 0; // yyyyMM that has been covered
        public boolean auto = false;
        public boolean off = false;

        public String nameText() { return name.isEmpty() ? "（没起名字）" : name; }
    }

    private static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Turns null into an empty string, trims the text and replaces both separators and newlines
     * with spaces. It then cuts the result to 24 characters, so a 30-character name keeps only its
     * first 24.
     */
    private static String clean(String s) {
        if (s == null) {
            s = "";
        } else {
            s = s.trim();
        }
        s = s.replace(ITEM_SEP, " ").replace(FIELD_SEP, " ").replace("\n", " ");
        if (s.length() > 24) {
            s = s.substring(0, 24);
        }
        return s;
    }

    /* ---------------- storage ---------------- */

    public static List<S> all(Context c) {
        List<S> out = new ArrayList<>();
        // A single key holds the whole encoded list, so every read parses all records.
        String s = preferences(c).getString("list", "");
        if (s == null || s.isEmpty()) {
            return out;
        }
        for (String one : s.split(ITEM_SEP)) {
            if (one.isEmpty()) {
                continue;
            }
            String[] f = one.split(FIELD_SEP);
            // Only the first four fields are required, and fields 4 to 7 fall back to the defaults
            // in S when they are absent. Records with fewer than four fields are dropped.
            if (f.length < 4) {
                continue;
            }
            // A number that fails to parse in any field throws, and that record alone is skipped
            // silently.
            try {
                S x = new S();
                x.id = Long.parseLong(f[0]);
                x.name = f[1];
                x.cents = Long.parseLong(f[2]);
                x.day = Integer.parseInt(f[3]);
                if (f.length > 4) {
                    x.cat = Integer.parseInt(f[4]);
                }
                if (f.length > 5) {
                    x.paidMonth = Integer.parseInt(f[5]);
                }
                if (f.length > 6) {
                    x.auto = "1".equals(f[6]);
                }
                if (f.length > 7) {
                    x.off = "1".equals(f[7]);
                }
                out.add(x);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * Writes all eight fields in the order all reads them back. apply commits asynchronously, but
     * later reads through the same preferences object already see the new value.
     */
    private static void save(Context c, List<S> l) {
        StringBuilder sb = new StringBuilder();
        for (S x : l) {
            if (sb.length() > 0) {
                sb.append(ITEM_SEP);
            }
            sb.append(x.id).append(FIELD_SEP).append(clean(x.name)).append(FIELD_SEP)
                    .append(x.cents).append(FIELD_SEP).append(x.day).append(FIELD_SEP)
                    .append(x.cat).append(FIELD_SEP).append(x.paidMonth).append(FIELD_SEP)
                    .append(x.auto ? "1" : "0").append(FIELD_SEP).append(x.off ? "1" : "0");
        }
        preferences(c).edit().putString("list", sb.toString()).apply();
    }

    public static long add(Context c, String name, long cents, int day, int cat) {
        S s = new S();
        // The creation time in milliseconds serves as the id, which update, remove and find match
        // on.
        s.id = System.currentTimeMillis();
        s.name = clean(name);
        s.cents = cents;
        // The stored day is limited to 1..28, so an input of 31 is saved as 28. The category is
        // limited to a valid index into Ledger.CAT.
        s.day = Math.max(1, Math.min(28, day));
        s.cat = Math.max(0, Math.min(Ledger.CAT.length - 1, cat));
        List<S> l = all(c);
        l.add(s);
        save(c, l);
        Trace.add(c, "📅", "添了一笔每月固定：" + s.nameText());
        return s.id;
    }

    public static void update(Context c, S s) {
        List<S> l = all(c);
        for (int i = 0; i < l.size(); i++) {
            // Every entry with a matching id is replaced. If nothing matches, the list is saved
            // back unchanged.
            if (l.get(i).id == s.id) {
                l.set(i, s);
            }
        }
        save(c, l);
    }

    public static void remove(Context c, long id) {
        List<S> l = all(c);
        // The loop walks backwards so that removing an element does not shift the next unvisited
        // one into the current index.
        for (int i = l.size() - 1; i >= 0; i--) {
            if (l.get(i).id == id) {
                l.remove(i);
            }
        }
        save(c, l);
    }

    /**
     * Returns a freshly parsed object, or null when the id is absent. Changes to it persist only
     * through update.
     */
    public static S find(Context c, long id) {
        for (S s : all(c)) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** yyyyMM of a timestamp — keeps "which bill month" comparable as an int. */
    private static int monthOf(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        // Calendar.MONTH is zero-based, hence the +1, so January becomes yyyy01.
        return cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1;
    }

    /** Next charge date (midnight) not before now, with the day clamped to the month's length. */
    public static long nextAt(S s) {
        Calendar now = Calendar.getInstance();
        Calendar due = Calendar.getInstance();
        due.set(Calendar.HOUR_OF_DAY, 0);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        int maxDay = due.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The day is capped at this month's length, so a stored 31 lands on the 30th of a 30-day
        // month.
        due.set(Calendar.DAY_OF_MONTH, Math.min(s.day, maxDay));
        // Midnight of a charge day that is today has already passed, so that charge rolls over to
        // next month.
        if (due.getTimeInMillis() < now.getTimeInMillis()) {
            due.add(Calendar.MONTH, 1);
            // Adding a month may keep a clamped day, so the day is reset from s.day. For example,
            // with s.day 31, February's 28 becomes the 28th of March after the add and is then
            // reset to the 31st.
            int max2 = due.getActualMaximum(Calendar.DAY_OF_MONTH);
            due.set(Calendar.DAY_OF_MONTH, Math.min(s.day, max2));
        }
        return due.getTimeInMillis();
    }

    public static int daysTo(S s) {
        long diff = nextAt(s) - System.currentTimeMillis();
        // Integer division floors, so a charge 1.9 days away counts as 1.
        return (int) Math.max(0, diff / 86400000L);
    }

    public static boolean paidThisMonth(S s) {
        return s.paidMonth == billMonth(s);
    }

    /** yyyyMM of the charge in hand: the next one once it is within 10 days, else this month's. */
    private static int billMonth(S s) {
        // A charge due in 5 days that falls next month gives next month's yyyyMM. One due in 20
        // days gives the current month.
        return monthOf(daysTo(s) <= 10 ? nextAt(s) : System.currentTimeMillis());
    }

    /** Active charges due within 10 days that are not marked paid this month. */
    public static List<S> pending(Context c) {
        List<S> out = new ArrayList<>();
        for (S s : all(c)) {
            if (s.off) {
                continue;
            }
            if (paidThisMonth(s)) {
                continue;
            }
            // Only charges within 10 days count, the same window billMonth uses.
            if (daysTo(s) > 10) {
                continue;
            }
            out.add(s);
        }
        return out;
    }

    public static long monthTotal(Context c) {
        long t = 0;
        for (S s : all(c)) {
            // Charges switched off are left out, but paid ones are still counted in the monthly
            // total.
            if (!s.off) {
                t += s.cents;
            }
        }
        return t;
    }

    public static int activeCount(Context c) {
        int n = 0;
        for (S s : all(c)) {
            if (!s.off) {
                n++;
            }
        }
        return n;
    }

    public static void markPaid(Context c, S s) {
        // Marks the month of the charge in hand, so an early payment covers the coming charge.
        s.paidMonth = billMonth(s);
        update(c, s);
        // A ledger entry is posted only for automatic charges with a positive amount.
        if (s.auto && s.cents > 0) {
            Ledger.add(c, s.cents, s.cat, s.nameText() + "（固定的这笔）");
        }
        Bus.notify(c, "subs_paid");
        Trace.add(c, "📅", s.nameText() + " 这笔扣了");
    }

    /** Clears the paid mark. */
    public static void unpay(Context c, S s) {
        // Zero never equals a yyyyMM value, so paidThisMonth becomes false.
        s.paidMonth = 0;
        update(c, s);
    }

    /* ---------------- speaking ---------------- */

    public static String phrase(Context c) {
        List<S> p = pending(c);
        // With nothing pending, the text falls back to a summary of all active charges, or null
        // when none are active.
        if (p.isEmpty()) {
            int n = activeCount(c);
            if (n == 0) {
                return null;
            }
            return "每月固定要付 " + n + " 笔，一共 " + Ledger.fmt(monthTotal(c));
        }
        long total = 0;
        StringBuilder names = new StringBuilder();
        for (S s : p) {
            total += s.cents;
            if (names.length() > 0) {
                // Names are joined with the Chinese enumeration comma.
                names.append("、");
            }
            names.append(s.nameText());
        }
        return "这几天该付 " + names + "，一共 " + Ledger.fmt(total);
    }

    /** At most one nudge a day, between 9:00 and 22:00, while anything is pending. */
    public static String dueSay(Context c) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Outside the window from 9:00 up to 22:00 nothing is said.
        if (hour < 9 || hour >= 22) {
            return null;
        }
        List<S> p = pending(c);
        if (p.isEmpty()) {
            return null;
        }
        // Today is encoded as a yyyyMMdd integer for comparison with the stored "said" key.
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.CHINA)
                .format(new Date()));
        if (preferences(c).getInt("said", 0) == today) {
            return null;
        }
        // The day is recorded before the text is built, so any later call on the same day returns
        // null.
        preferences(c).edit().putInt("said", today).apply();
        String msg = phrase(c);
        return msg == null ? null : msg + "。要记一笔吗？";
    }

    public static String whenText(S s) {
        long at = nextAt(s);
        // Calendar days: the charge falls at midnight, so any part of a day rounds up.
        int d = (int) Math.max(0, (at - System.currentTimeMillis() + 86399999L) / 86400000L);
        String md = new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date(at));
        // A charge 25 hours ahead gives d = 2, so only one at or before now reads as today.
        if (d == 0) {
            return "今天 " + md;
        }
        if (d == 1) {
            return "明天 " + md;
        }
        return md + "，" + d + " 天后";
    }
}
