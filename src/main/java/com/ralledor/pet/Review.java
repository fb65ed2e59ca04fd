/*
 * Keeps spaced-repetition cards in one SharedPreferences string, each card one record of
 * control-character-separated fields. Every public call reloads the whole list through all(), and
 * each change rewrites all of it through save(), so no list is held in memory between calls. A
 * right answer moves a card one step up the GAP ladder of day intervals and a wrong one sends it
 * back to stage 0. Due cards are sorted by due time and trimmed to a daily cap stored in the same
 * preferences. Reminder text is limited to daytime hours and to once per day through a stored day
 * key.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Review {
    /**
     * Records and fields are split on these control characters, so clean() removes them from user
     * text before saving.
     */
    private static final String recordSeparator = Character.toString((char) 1);
    private static final String fieldSeparator = Character.toString((char) 2);
    private static final String NAME = "nova_pet_review";
    /**
     * Day intervals indexed by stage; a stage equal to GAP.length means the card has graduated.
     */
    private static final int[] GAP = {1, 2, 4, 8, 15, 30, 60};

    private Review() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Normalises card text before it is stored: null becomes "", text is trimmed, separators and
     * newlines become spaces, and the result is cut to 60 characters.
     */
    private static String clean(String text) {
        if (text == null) {
            text = "";
        } else {
            text = text.trim();
        }
        text = text.replace(recordSeparator, " ").replace(fieldSeparator, " ").replace("\n", " ");
        if (text.length() > 60) {
            text = text.substring(0, 60);
        }
        return text;
    }

    public static List<Q> all(Context context) {
        List<Q> result = new ArrayList<Q>();
        String raw = preferences(context).getString("list", "");
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        // The separators are not regex metacharacters, so split treats them as literal characters.
        String[] records = raw.split(recordSeparator);
        for (String record : records) {
            if (record.isEmpty()) {
                continue;
            }
            String[] parts = record.split(fieldSeparator);
            // Records need at least id, front, back, stage and dueAt; fields 5 to 8 are optional
            // and keep Q's defaults when missing, so shorter records still load.
            if (parts.length < 5) {
                continue;
            }
            // A number that fails to parse drops only that one record; the rest of the list still
            // loads.
            try {
                Q card = new Q();
                card.id = Long.parseLong(parts[0]);
                card.front = parts[1];
                card.back = parts[2];
                card.stage = Integer.parseInt(parts[3]);
                card.dueAt = Long.parseLong(parts[4]);
                if (parts.length > 5) {
                    card.right = Integer.parseInt(parts[5]);
                }
                if (parts.length > 6) {
                    card.wrong = Integer.parseInt(parts[6]);
                }
                if (parts.length > 7) {
                    card.added = Long.parseLong(parts[7]);
                }
                if (parts.length > 8) {
                    card.done = "1".equals(parts[8]);
                }
                result.add(card);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Linear scan over a freshly parsed list, so changing the returned card does not persist
     * unless it is saved again.
     */
    public static Q get(Context context, long id) {
        for (Q card : all(context)) {
            if (card.id == id) {
                return card;
            }
        }
        return null;
    }

    private static void save(Context context, List<Q> cards) {
        StringBuilder builder = new StringBuilder();
        for (Q card : cards) {
            if (builder.length() > 0) {
                builder.append(recordSeparator);
            }
            // Field order here must match the indices read in all(); front and back go through
            // clean() again so separators cannot split a record.
            builder.append(card.id).append(fieldSeparator)
                    .append(clean(card.front)).append(fieldSeparator)
                    .append(clean(card.back)).append(fieldSeparator)
                    .append(card.stage).append(fieldSeparator)
                    .append(card.dueAt).append(fieldSeparator)
                    .append(card.right).append(fieldSeparator)
                    .append(card.wrong).append(fieldSeparator)
                    .append(card.added).append(fieldSeparator)
                    .append(card.done ? "1" : "0");
        }
        // apply() updates the in-memory preferences at once, so a following all() already sees the
        // new list.
        preferences(context).edit().putString("list", builder.toString()).apply();
    }

    public static long add(Context context, String front, String back) {
        Q card = new Q();
        // The id comes from the clock, and dueAt is set to now so a new card shows up in dueList
        // at once.
        card.id = System.currentTimeMillis();
        card.front = clean(front);
        card.back = clean(back);
        card.stage = 0;
        card.added = System.currentTimeMillis();
        card.dueAt = System.currentTimeMillis();
        List<Q> cards = all(context);
        cards.add(card);
        save(context, cards);
        Trace.add(context, "🧠", "多了一条要记住的：" + card.frontText());
        return card.id;
    }

    public static void remove(Context context, long id) {
        List<Q> cards = all(context);
        // Walks backwards so removing an element does not skip the next one; every record with
        // this id is removed.
        for (int i = cards.size() - 1; i >= 0; i -= 1) {
            if (cards.get(i).id == id) {
                cards.remove(i);
            }
        }
        save(context, cards);
    }

    public static int dailyCap(Context context) {
        return preferences(context).getInt("cap", 20);
    }

    public static void setCap(Context context, int cap) {
        // Clamps to 1..200, so 0 becomes 1 and 500 becomes 200.
        preferences(context).edit().putInt("cap", Math.max(1, Math.min(200, cap))).apply();
    }

    /* Everything whose time is up, earliest first, not capped. */
    public static List<Q> dueList(Context context) {
        long now = System.currentTimeMillis();
        List<Q> result = new ArrayList<Q>();
        for (Q card : all(context)) {
            // Graduated cards are left out even when their dueAt is in the past.
            if (!card.done && card.dueAt <= now) {
                result.add(card);
            }
        }
        Collections.sort(result, new Comparator<Q>() {
            @Override
            public int compare(Q a, Q b) {
                // Compares directly rather than subtracting, which could overflow when cast to
                // int.
                return a.dueAt < b.dueAt ? -1 : (a.dueAt > b.dueAt ? 1 : 0);
            }
        });
        return result;
    }

    /* What is actually offered today: the due items, at most `dailyCap`.
       The rest are not discarded, just not today. */
    public static List<Q> todayList(Context context) {
        List<Q> all = dueList(context);
        int cap = dailyCap(context);
        // Drops from the end, which holds the latest-due cards: with 25 due and a cap of 20, the
        // 20 earliest remain.
        while (all.size() > cap) {
            all.remove(all.size() - 1);
        }
        return all;
    }

    /* How many due items the cap is holding back today. */
    public static int backlog(Context context) {
        int due = dueList(context).size();
        int cap = dailyCap(context);
        // With 25 due and a cap of 20 this gives 5; at or under the cap it gives 0.
        return due > cap ? due - cap : 0;
    }

    public static String gapText(int stage) {
        // Stage 7 is past the last index, so it reads as graduated; stage 0 has a 1-day gap and
        // reads as tomorrow.
        if (stage >= GAP.length) {
            return "毕业了";
        }
        if (GAP[stage] == 1) {
            return "明天";
        }
        return GAP[stage] + " 天后";
    }

    /* Two-valued grade. Right moves the card up the interval ladder; wrong resets
       it to the first stage and brings it back the next morning. */
    public static String answer(Context context, Q card, boolean right) {
        List<Q> cards = all(context);
        // Matches by id in the reloaded list, so the stored copy changes and the card passed in
        // stays as it was.
        for (int i = 0; i < cards.size(); i += 1) {
            if (cards.get(i).id != card.id) {
                continue;
            }
            Q c = cards.get(i);
            if (right) {
                c.right += 1;
                // Example: stage 2 answered right becomes stage 3, due in GAP[3] = 8 days; stage 6
                // becomes 7 and graduates.
                c.stage += 1;
                if (c.stage >= GAP.length) {
                    c.done = true;
                    c.dueAt = System.currentTimeMillis();
                } else {
                    // The long literal makes the multiplication long, so large gaps do not
                    // overflow int.
                    c.dueAt = System.currentTimeMillis() + GAP[c.stage] * 86400000L;
                }
            } else {
                c.wrong += 1;
                c.stage = 0;
                c.dueAt = nextMorning();
            }
            cards.set(i, c);
            save(context, cards);
            return right
                    ? (c.done ? "这条毕业了，往后不再问它了。"
                    : "好，下一次 " + gapText(c.stage) + "再问你。")
                    : "没事，明天早上再见它一次。";
        }
        // Reached only when no stored card has this id; nothing is saved.
        return right ? "记下了。" : "明天再看一遍。";
    }

    private static long nextMorning() {
        Calendar calendar = Calendar.getInstance();
        // Moves to tomorrow, then sets the time to 07:00:00.000 local time.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long at = calendar.getTimeInMillis();
        long earliest = System.currentTimeMillis();
        // Falls back to 24 hours from now if the computed morning is somehow already past.
        if (at < earliest) {
            at = earliest + 86400000L;
        }
        return at;
    }

    public static boolean toldToday(Context context) {
        // Told means the stored key equals today's key, so the flag lapses at the next local date.
        return dayKey().equals(preferences(context).getString("told", ""));
    }

    public static void markTold(Context context) {
        preferences(context).edit().putString("told", dayKey()).apply();
    }

    private static String dayKey() {
        Calendar calendar = Calendar.getInstance();
        // Builds a yyyyMMdd key; Calendar.MONTH is 0-based, hence the +1.
        return String.format("%04d%02d%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /* Reminder line for due cards: only between 08:00 and 21:59, only when something
       is due, and not again once today's reminder has been marked as told. */
    public static String dueSay(Context context) {
        if (toldToday(context)) {
            return null;
        }
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // Reminders are allowed from 08:00 to 21:59; hour 22 and later, or before 8, return null.
        if (hour < 8 || hour > 21) {
            return null;
        }
        // Uses the capped list, so the count shown is never above the daily cap.
        List<Q> due = todayList(context);
        if (due.isEmpty()) {
            return null;
        }
        if (due.size() == 1) {
            return "🧠 有一条该回头看一眼了：「" + due.get(0).frontText() + "」还记得吗？";
        }
        return "🧠 有 " + due.size() + " 条到了该回头看的时候，头一条是「"
                + due.get(0).frontText() + "」";
    }

    /* Summary of what is due today, or when the next card comes up if nothing is.
       `null` only means there are no cards at all. */
    public static String phrase(Context context) {
        List<Q> all = all(context);
        if (all.isEmpty()) {
            return null;
        }
        List<Q> due = todayList(context);
        if (due.isEmpty()) {
            // With nothing due, a null here means no unfinished card is due later either, so every
            // card is graduated.
            Q next = soonest(context);
            if (next == null) {
                // Everything in here has graduated — there is nothing left to come up.
                return "这些都在脑子里了，没有要回头看的";
            }
            // Whole days rounded down: 36 hours gives "1 天后", while 20 hours gives 0 and reads as
            // tomorrow.
            long days = (next.dueAt - System.currentTimeMillis()) / 86400000L;
            return "今天不用看，下一次是 " + (days <= 0 ? "明天" : days + " 天后")
                    + "（" + next.frontText() + "）";
        }
        if (due.size() == 1) {
            return "有一件该回头看：\n" + due.get(0).frontText();
        }
        return "有 " + due.size() + " 件该回头看，头一件：\n" + due.get(0).frontText();
    }

    /* The unfinished card that becomes due next, among those not yet due. */
    public static Q soonest(Context context) {
        Q best = null;
        long now = System.currentTimeMillis();
        for (Q card : all(context)) {
            // The strict comparison with now leaves out cards that are already due.
            if (!card.done && card.dueAt > now && (best == null || card.dueAt < best.dueAt)) {
                best = card;
            }
        }
        return best;
    }

    /* Counts of cards still learning and graduated, plus overall recall rate. */
    public static String stats(Context context) {
        List<Q> cards = all(context);
        if (cards.isEmpty()) {
            return null;
        }
        int inFront = 0;
        int graduated = 0;
        int right = 0;
        int wrong = 0;
        for (Q card : cards) {
            if (card.done) {
                graduated += 1;
            } else {
                inFront += 1;
            }
            right += card.right;
            wrong += card.wrong;
        }
        StringBuilder out = new StringBuilder();
        out.append("在最里头的有 ").append(inFront).append(" 条");
        if (graduated > 0) {
            out.append("，毕业了 ").append(graduated).append(" 条");
        }
        int attempts = right + wrong;
        if (attempts > 0) {
            out.append("；一共回头看了 ").append(attempts).append(" 次，想起来 ")
                    .append(right * 100 / attempts).append("%");
        }
        return out.toString();
    }

    /**
     * Mutable card record; the field defaults are what all() leaves when a stored record has fewer
     * fields.
     */
    public static final class Q {
        public long id;
        public String front = "";
        public String back = "";
        public int stage = 0;       // 0.. — index into the interval ladder
        public long dueAt = 0L;     // epoch ms
        public int right = 0;
        public int wrong = 0;
        public long added = 0L;
        public boolean done = false;

        public String frontText() {
            // Shows a placeholder for a card saved with empty front text.
            return front.isEmpty() ? "（没写字）" : front;
        }

        public String stageText() {
            // Shows the stage 1-based, so stage 0 reads as level 1.
            return done ? "毕业了" : "第 " + (stage + 1) + " 级";
        }
    }
}
