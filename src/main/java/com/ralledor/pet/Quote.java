/*
 * Keeps quoted sentences in a private SharedPreferences file as one string under the key list,
 * with records split by char 2 and fields (id, text, source, time) split by char 1. all() parses
 * that string on every call, and each change reads the whole list, edits it and writes it back
 * through save(), which caps its length at MAX. The static helpers build a fresh Quote per call to
 * count entries or pick a random or day-based one.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Quote {

    private static final String NAME = "nova_pet_quote";
    private static final String SEP1 = Character.toString((char) 1);
    private static final String SEP2 = Character.toString((char) 2);
    /**
     * save() keeps at most this many; since add() inserts at the front, the oldest entries at the
     * end are the ones dropped.
     */
    private static final int MAX = 300;

    public static class Q {
        public long id;
        public String text = "";
        public String from = "";
        public long time = 0;
        public String quote() { String t = text == null ? "" : text.trim(); return t.isEmpty() ? "（这句是空的）" : t; }
    }

    private final SharedPreferences prefs;
    private final Context context;
    /**
     * The application context is kept for the Trace call in add().
     */
    public Quote(Context ctx) { prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE); context = ctx.getApplicationContext(); }

    public List<Q> all() {
        List<Q> out = new ArrayList<Q>();
        String raw = prefs.getString("list", "");
        if (raw == null || raw.isEmpty()) return out;
        for (String rec : raw.split(SEP2)) {
            if (rec.isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so a record with an empty source still
            // splits into four fields.
            String[] f = rec.split(SEP1, -1);
            // Records with fewer than two fields or an id that does not parse are skipped; a
            // missing source or time keeps its default.
            if (f.length < 2) continue;
            Q q = new Q();
            try { q.id = Long.parseLong(f[0]); } catch (Exception e) { continue; }
            q.text = f[1] == null ? "" : f[1];
            if (f.length > 2) q.from = f[2] == null ? "" : f[2];
            if (f.length > 3) try { q.time = Long.parseLong(f[3]); } catch (Exception e) {}
            out.add(q);
        }
        return out;
    }

    private void save(List<Q> l) {
        while (l.size() > MAX) l.remove(l.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (Q q : l) {
            if (sb.length() > 0) sb.append(SEP2);
            // Separator characters inside text or source become spaces, so a stored record cannot
            // split into extra fields or records.
            sb.append(q.id).append(SEP1).append(cs(q.text).replace(SEP1, " ").replace(SEP2, " "))
              .append(SEP1).append(cs(q.from).replace(SEP1, " ").replace(SEP2, " ")).append(SEP1).append(q.time);
        }
        prefs.edit().putString("list", sb.toString()).apply();
    }

    private static String cs(String s) { return s == null ? "" : s; }

    public Q add(String text, String from) {
        String t = cs(text).trim();
        if (t.isEmpty()) return null;
        // Text equal to an existing entry returns that entry without saving or logging anything.
        for (Q q : all()) if (q.text.equals(t)) return q;
        List<Q> l = all();
        Q q = new Q();
        q.id = System.currentTimeMillis();
        q.text = t;
        q.from = cs(from).trim();
        q.time = System.currentTimeMillis();
        l.add(0, q);
        save(l);
        // A failure while logging to Trace is ignored; the quote is already saved.
        try { Trace.add(context, "📝", "抄下了一句话"); } catch (Exception e) {}
        return q;
    }

    /**
     * Walking backwards lets removal of every matching id happen without skipping the element
     * after each removed one.
     */
    public void remove(long id) { List<Q> l = all(); for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).id == id) l.remove(i); save(l); }
    public Q byId(long id) { for (Q q : all()) if (q.id == id) return q; return null; }
    /**
     * Any exception while reading yields 0.
     */
    public static int count(Context ctx) { try { return new Quote(ctx).all().size(); } catch (Exception e) { return 0; } }
    public static Q random(Context ctx) { List<Q> l = new Quote(ctx).all(); return l.isEmpty() ? null : l.get((int) (Math.random() * l.size())); }
    /**
     * Hashes today's key as seed*31 plus each char, so one day maps to one index while the list is
     * unchanged; a key of "ab" gives 97*31+98 = 3105, which picks index 1 of 4 quotes.
     */
    public static Q daily(Context ctx) { List<Q> l = new Quote(ctx).all(); if (l.isEmpty()) return null; String day = Score.todayKey(); int seed = 0; for (int i = 0; i < day.length(); i++) seed = seed * 31 + (int) day.charAt(i); return l.get(Math.abs(seed) % l.size()); }
}
