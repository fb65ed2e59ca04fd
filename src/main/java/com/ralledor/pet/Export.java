/*
 * Turns the app's stored records into export text and never writes back to any store. build picks
 * a generator by set key, while nameOf and extOf derive the file name and suffix from the same
 * key, and SETS lists every key with its label, description and suffix. The txt generators stack
 * sections under "## " headings, each in its own try, so a store that throws costs only its own
 * section. The csv generators write a header row and then one row per record through csvRow and q,
 * and build puts a byte-order mark in front of each csv result.
 */
package com.ralledor.pet;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 把记着的东西导出成两种样子：
 *   · txt：一份人能读的，按类排好
 *   · csv：一笔一行，放进表格
 *
 * 只读——不改任何一笔。
 */
public final class Export {

    /**
     * No instances are needed, because every member is static.
     */
    private Export() {}

    /** 能拿走的几份：key · 名 · 一句说明 · 后缀。 */
    public static final String[][] SETS = {
        { "all",    "全部，人能读的一份",   "按类排好，能直接贴在备忘录里", "txt" },
        { "ledger", "流水账",               "一笔一行，能直接贴进表格",   "csv" },
        { "score",  "打分与心情",           "一天一行，两个一起看",       "csv" },
        { "weight", "体重",                 "一天一行（附七天平线）",     "csv" },
        { "watch",  "掐过的表",             "一趟一行",                   "csv" },
        { "habit",  "习惯打卡",             "习惯一天一行",               "csv" },
        { "diary",  "日记",                 "一天一篇，带当时的天气和步数", "txt" },
        { "living", "吃药 / 联络 / 清单",    "这三类混着的一天不多，合成一张表", "csv" },
        { "favor",  "人情账",               "一笔一行：谁、什么事、收还是给", "csv" },
        { "borrow", "借出去的东西",         "一件一行：在谁那儿、还没还",   "csv" },
        { "due",    "该回来的钱",           "一笔一行：凭据、回来没有",    "csv" },
        { "stash",  "收起来的东西",         "一件一行：放在哪儿了",        "csv" },
    };

    /** 给要导出的这一份起个名：噜噜-key-时间.后缀 */
    public static String nameOf(String set, String ext) {
        // The stamp is the current local time to the minute, in the pattern yyyyMMdd-HHmm, so two
        // exports of the same key in the same minute get identical names.
        return "噜噜-" + set + "-" + stampFile() + "." + ext;
    }

    /** 按 key 拿内容；csv 的前面带 BOM。 */
    public static String build(Context c, String set) {
        // Keys are tested one by one with equals on the literal, so a null key is allowed. "all",
        // null and any unknown key all fall through to txtAll. The BOM lets spreadsheet programs
        // recognise the csv text as UTF-8.
        if ("ledger".equals(set)) return BOM + csvLedger(c);
        if ("score".equals(set)) return BOM + csvScore(c);
        if ("weight".equals(set)) return BOM + csvWeight(c);
        if ("watch".equals(set)) return BOM + csvWatch(c);
        if ("habit".equals(set)) return BOM + csvHabit(c);
        if ("living".equals(set)) return BOM + csvLiving(c);
        if ("favor".equals(set)) return BOM + csvFavor(c);
        if ("borrow".equals(set)) return BOM + csvBorrow(c);
        if ("due".equals(set)) return BOM + csvDue(c);
        if ("stash".equals(set)) return BOM + csvStash(c);
        // The diary is plain text, so it gets no BOM, the same as txtAll.
        if ("diary".equals(set)) return txtDiary(c);
        return txtAll(c);
    }

    /** 这一份该落成什么后缀 */
    public static String extOf(String set) {
        // Scans SETS for the key and returns column 3. An unknown or null key gets "txt", which
        // matches build falling back to txtAll.
        for (String[] s : SETS) if (s[0].equals(set)) return s[3];
        return "txt";
    }

    // ══════════════════════ 人能读的一份 ══════════════════════

    private static String txtAll(Context c) {
        StringBuilder sb = new StringBuilder();
        sb.append("# 噜噜记得的我\n");
        sb.append("导出于 ").append(stampNow()).append("\n");

        // 它 · 和你
        sectionHead(sb, "它和你");
        // Lines go straight into sb, so an exception partway through a section keeps whatever was
        // already appended and then adds the "not fetched" note. The other sections still run.
        try {
            PetData pet = new PetData(c);
            Bond bond = new Bond(c);
            PetLog log = new PetLog(c);
            sb.append("名字：").append(nz(pet.name())).append('\n');
            sb.append("亲密度：").append(bond.level()).append(" 级 · ").append(bond.title()).append('\n');
            sb.append("认识天数：").append(log.daysTogether()).append(" 天\n");
            sb.append("陪它互动：").append(bond.totalCount()).append(" 次 · 连续 ").append(log.streak()).append(" 天\n");
            sb.append("它累计走过：").append(log.stepsAll()).append(" 步 · 说过 ").append(log.talksAll()).append(" 句话\n");
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 打分
        sectionHead(sb, "每天的分（新的在前）");
        try {
            // Lines are collected first so they can be sorted. Each line starts with pretty(day),
            // a fixed-width yyyy-MM-dd, so reverse string order puts the newest first. If this try
            // fails, none of the score lines are written.
            List<String> lines = new ArrayList<>();
            for (java.util.Map.Entry<String, Integer> e : Score.allMap(c).entrySet()) {
                String day = e.getKey();
                String note = Score.note(c, day);
                lines.add(pretty(day) + "　" + e.getValue() + " 分"
                    + (note.isEmpty() ? "" : "　" + note));
            }
            sortDesc(lines);
            for (String l : lines) sb.append(l).append('\n');
            // The placeholder is checked after the loop, so it appears only when the map gave no
            // entries.
            if (lines.isEmpty()) sb.append("（还没有）\n");
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 心情
        sectionHead(sb, "心情");
        try {
            for (Mood.M m : Mood.all(c)) {
                // Clamps the level into NAME5's index range, and the same index is used for EMOJI.
                // A level of -1 becomes 0, and anything past the last index becomes the last
                // index.
                int lv = Math.max(0, Math.min(Mood.NAME5.length - 1, m.level));
                sb.append(pretty(m.day)).append("　").append(Mood.EMOJI[lv]).append(' ')
                  .append(Mood.NAME5[lv])
                  .append(nz(m.note).isEmpty() ? "" : "　" + m.note)
                  .append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 体重
        sectionHead(sb, "体重（公斤）");
        try {
            for (Weight.W w : Weight.all(c)) {
                // The day goes through String.valueOf so that pretty can add dashes when it has
                // exactly 8 characters. Empty fat or note text adds nothing to the line.
                sb.append(pretty(String.valueOf(w.day))).append("　").append(w.kg())
                  .append(w.fatText().isEmpty() ? "" : "　体脂 " + w.fatText())
                  .append(w.note.isEmpty() ? "" : "　" + w.note)
                  .append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 睡眠
        sectionHead(sb, "睡过的");
        try {
            for (Sleep.S s : Sleep.list(c)) {
                // The line starts with the start time. A kind equal to KIND_NIGHT gets the night
                // label, and every other kind gets the nap label.
                sb.append(stamp(s.start)).append("　")
                  .append(s.startText()).append(" → ").append(s.endText())
                  .append("　").append(s.text())
                  .append(s.kind == Sleep.KIND_NIGHT ? "　夜里" : "　午睡")
                  .append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 专注
        sectionHead(sb, "专注过的");
        try {
            // Minutes are summed as each line is written. The total line appears only when the sum
            // is positive.
            int total = 0;
            for (FocusLog.Rec r : FocusLog.all(c)) {
                total += r.min;
                sb.append(pretty(r.day)).append("　").append(r.min).append(" 分钟\n");
            }
            if (total > 0) sb.append("一共 ").append(total).append(" 分钟\n");
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 账
        sectionHead(sb, "花掉的钱");
        // sum is a long so that many cent amounts can add up without int overflow. It is declared
        // outside the try, but it is only used inside it.
        long sum = 0;
        try {
            for (Ledger.R r : Ledger.list(c)) {
                sum += r.cents;
                sb.append(stamp(r.ts)).append("　").append(Ledger.CAT[r.cat]).append("　")
                  .append(Ledger.fmt(r.cents))
                  .append(nz(r.note).isEmpty() ? "" : "　" + r.note)
                  .append('\n');
            }
            // The total is printed only when the sum is positive, so a zero or negative net prints
            // no total.
            if (sum > 0) sb.append("一共 ").append(Ledger.fmt(sum)).append('\n');
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 固定开销
        sectionHead(sb, "每月固定的这笔");
        try {
            for (Subs.S s : Subs.all(c)) {
                sb.append(s.nameText()).append("　").append(Ledger.fmt(s.cents))
                  .append("　每月 ").append(s.day).append(" 号")
                  .append(s.off ? "（已停）" : "").append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 人情账
        sectionHead(sb, "人情账");
        try {
            // The sign is dropped with Math.abs because dirText supplies the direction in words.
            for (Split.R r : new Split(c).all()) {
                sb.append(stamp(r.time)).append("　").append(nz(r.who)).append("　")
                  .append(r.dirText()).append(' ').append(Ledger.fmt(Math.abs(r.cents)))
                  .append(r.done ? "（已结）" : "")
                  .append(nz(r.note).isEmpty() ? "" : "　" + r.note)
                  .append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 计时
        sectionHead(sb, "掐过的表");
        try {
            for (Stopwatch.R r : Stopwatch.records(c)) {
                sb.append(stamp(r.end)).append("　").append(r.nameText())
                  .append("　").append(r.durText())
                  .append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 待办
        sectionHead(sb, "待办");
        try {
            for (Todo.T t : Todo.list(c)) {
                // A due value of 0 or less means no due date, so no bracket is shown.
                sb.append(t.done ? "[x] " : "[ ] ").append(nz(t.text))
                  .append(t.due > 0 ? "　（" + t.dueText() + "）" : "")
                  .append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 习惯
        sectionHead(sb, "习惯");
        try {
            for (Habit.H h : Habit.list(c)) {
                sb.append(nz(h.emoji)).append(' ').append(nz(h.name))
                  .append("　累计 ").append(h.total).append(" 次 · 连续 ").append(h.streak).append(" 天\n");
                // Check-in days are stored joined by '-', and here they are shown separated by
                // commas.
                if (h.days != null && !h.days.isEmpty())
                    sb.append("　　打过卡：").append(h.days.replace("-", ", ")).append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 便签
        sectionHead(sb, "便签");
        try {
            for (Note.N n : Note.list(c)) {
                // Newlines are flattened to spaces so that each note stays on one line.
                sb.append(stamp(n.time)).append("　").append(nz(n.text).replace("\n", " ")).append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 抄下来的句子
        sectionHead(sb, "抄下来的句子");
        try {
            for (Quote.Q q : new Quote(c).all()) {
                sb.append('「').append(nz(q.text).replace("\n", " ")).append('」')
                  .append(q.from.isEmpty() ? "" : "　—— " + q.from)
                  .append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 信箱
        sectionHead(sb, "收到盒子里的");
        try {
            for (Inbox.I it : Inbox.list(c)) {
                sb.append(stamp(it.ts)).append("　").append(it.done ? "[看了] " : "[没看] ")
                  .append(nz(it.text).replace("\n", " ")).append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 愿望
        sectionHead(sb, "心愿");
        try {
            for (Wish.W w : Wish.list(c)) {
                sb.append(nz(w.emoji)).append(' ').append(nz(w.name))
                  .append("　已攒 ").append(w.money()).append(" / ").append(w.targetText())
                  .append("（").append(w.percent()).append("%）")
                  .append(w.done() ? "　攒够了" : "　还差 " + Ledger.fmt(w.left()))
                  .append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 人情账 · 谁、什么事、收还是给
        sectionHead(sb, "人情账");
        // This heading repeats the earlier one, but its rows come from the Favor store. amount is
        // multiplied by 100 so that yuan, which takes cents, prints it: 50 becomes 5000, which
        // becomes "50.00".
        try {
            for (Favor.I i : Favor.all(c)) {
                sb.append(day(i.day)).append("　").append(i.whoVal()).append("　")
                  .append(i.dirText()).append("　").append(i.thingVal())
                  .append(i.amount > 0 ? "　" + yuan(i.amount * 100L) + " 元" : "").append("　")
                  .append(i.valueText())
                  .append(nz(i.note).isEmpty() ? "" : "　" + i.note).append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 什么东西在谁手上
        sectionHead(sb, "借出去的东西");
        try {
            for (Borrow.B b : Borrow.all(c)) {
                // day() returns an empty string for a time of 0 or less, so an unset return time
                // shows as empty brackets.
                sb.append(day(b.at)).append("　").append(nz(b.name)).append("　在 ").append(nz(b.who))
                  .append(b.due > 0 ? "　说好 " + day(b.due) + " 还" : "").append("　")
                  .append(b.out() ? "还没还" : "还了（" + day(b.backAt) + "）")
                  .append(nz(b.note).isEmpty() ? "" : "　" + b.note).append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 该回来的钱
        sectionHead(sb, "该回来的钱");
        try {
            for (Due.D d : Due.all(c)) {
                sb.append(day(d.at)).append("　").append(d.whatVal()).append("　").append(nz(d.amount))
                  .append("　管 ").append(nz(d.from)).append(" 要")
                  .append(nz(d.handle).isEmpty() ? "" : "　凭据：" + d.handle).append("　")
                  .append(d.out() ? "还在外面" : "回来了（" + day(d.got) + "）").append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 收起来的东西 · 放在哪儿
        sectionHead(sb, "收起来的东西");
        try {
            for (Stash.P p : Stash.all(c)) {
                // The stored "not said when" placeholder counts as empty, the same as in csvStash.
                // State 0 means still stored, and any other value means taken out.
                sb.append(day(p.at)).append("　").append(p.whatVal()).append("　在 ").append(p.whereVal())
                  .append(nz(p.when).isEmpty() || "没说什么时候用".equals(p.when) ? "" : "　" + p.when).append("　")
                  .append(p.state == 0 ? "收着" : "拿出来了")
                  .append(nz(p.note).isEmpty() ? "" : "　" + p.note).append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 已经拆开的信
        sectionHead(sb, "已经拆开的信");
        try {
            // now is read once, so every letter is compared against the same instant. Letters
            // whose open time is still in the future are skipped, and n counts only the letters
            // that were written.
            long now = System.currentTimeMillis();
            int n = 0;
            for (Capsule.C cap : Capsule.list(c)) {
                if (cap.open > now) continue;            // 没到时候的信不写进来
                n++;
                sb.append("写于 ").append(cap.atText()).append("　")
                  .append("该拆时 ").append(cap.openText()).append('\n')
                  .append(nz(cap.text).replace("\n", " ")).append('\n');
            }
            if (n == 0) sb.append("（还没有拆开过一封）\n");
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 喝水 + 走过的地方
        sectionHead(sb, "喝水和走过的地方");
        try {
            LinkedHashMap<String, int[]> h = Water.history(c);
            StringBuilder w = new StringBuilder();
            int n = 0;
            // 最多列 120 天
            java.util.List<String> keys = new ArrayList<>(h.keySet());
            // Writes at most 120 entries, in the map's own iteration order, with a line break
            // after every sixth. n counts only the entries written, so a null value does not use
            // up a slot. With 130 days, 120 are listed and the note below reports 130.
            for (String k : keys) {
                if (n >= 120) break;
                int[] v = h.get(k);
                if (v == null) continue;
                w.append(pretty(k)).append(' ').append(v[0]).append(" 杯")
                 .append(v[1] == 1 ? "✓" : "").append("　");
                n++;
                if (n % 6 == 0) w.append('\n');
            }
            sb.append(w).append('\n');
            if (h.size() > 120) sb.append("（这里只列最近 120 天，一共 ").append(h.size()).append(" 天）\n");
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }
        // This try has its own silent catch, so a failure here writes neither a note nor a line.
        // The "been to" line appears only if at least one place was appended.
        try {
            StringBuilder fp = new StringBuilder();
            for (Footprint.Place p : new Footprint(c).list()) {
                fp.append(nz(p.name)).append(' ').append(p.times).append(" 次　");
            }
            if (fp.length() > 0) sb.append("去过：").append(fp).append('\n');
        } catch (Exception ignored) {}

        // 吃药
        sectionHead(sb, "按时吃的");
        try {
            List<Meds.M> ms = Meds.all(c);
            // The placeholder is written, and the loop then simply runs zero times.
            if (ms.isEmpty()) sb.append("（还没添过）\n");
            for (Meds.M m : ms) {
                sb.append(nz(m.nameText())).append("　一天 ").append(m.times).append(" 次");
                if (!m.dose.isEmpty()) sb.append("　一次 ").append(m.dose);
                // A negative stock means stock is not tracked, so the remaining count is hidden.
                // The estimate in days is shown only when stockDays returns a positive number.
                if (m.stock >= 0) {
                    sb.append("　剩 ").append(m.stock).append(" 顿");
                    int days = Meds.stockDays(m);
                    if (days > 0) sb.append("（约 ").append(days).append(" 天）");
                }
                if (m.off) sb.append("　（停了）");
                sb.append('\n');
            }
            // 今天记过的另列
            for (Meds.M m : ms) {
                // This second pass puts today's counts after the full list and writes only the
                // medicines taken at least once today.
                int t = Meds.takenToday(c, m.id);
                if (t > 0) sb.append("今天 ").append(m.nameText()).append(" 记了 ").append(t).append(" 次\n");
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 联络清单
        sectionHead(sb, "记着的人");
        try {
            List<Keep.P> ps = Keep.all(c);
            if (ps.isEmpty()) sb.append("（还没记着谁）\n");
            for (Keep.P p : ps) {
                // Zero or fewer days since contact is shown as contacted today.
                int d = Keep.daysSince(p);
                sb.append(nz(p.nameText()));
                if (!p.note.isEmpty()) sb.append("（").append(nz(p.note)).append("）");
                sb.append("　").append(d <= 0 ? "今天联络过" : d + " 天没联络了")
                  .append("　定的是 ").append(p.every).append(" 天一次");
                if (p.off) sb.append("　（停了）");
                sb.append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // 想买的
        sectionHead(sb, "买点什么");
        try {
            List<Shop.G> gs = Shop.all(c);
            if (gs.isEmpty()) sb.append("（清单是空的）\n");
            for (Shop.G g : gs) {
                sb.append(g.done ? "✓ " : "· ").append(nz(g.nameText()));
                if (g.cents > 0) sb.append("　估 ").append(Ledger.fmt(g.cents));
                if (g.bought > 0) sb.append("　买过 ").append(g.bought).append(" 次");
                sb.append('\n');
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }

        // The closing line is always appended, even when every section failed.
        sb.append("\n—— 就这些。它记的只有你让它记的这些。\n");
        return sb.toString();
    }

    /**
     * Each entry gets a "## " day heading. The snapshot line appears only when it is non-empty,
     * and a blank line separates entries. A failure keeps the entries already written.
     */
    private static String txtDiary(Context c) {
        StringBuilder sb = new StringBuilder();
        sb.append("# 日记\n导出于 ").append(stampNow()).append("\n\n");
        try {
            List<Diary.E> l = Diary.list(c);
            if (l.isEmpty()) sb.append("（还没写过）\n");
            for (Diary.E e : l) {
                sb.append("## ").append(pretty(e.day)).append('\n');
                if (e.snap != null && !e.snap.isEmpty()) sb.append("当时：").append(e.snap).append('\n');
                sb.append(nz(e.text)).append("\n\n");
            }
        } catch (Exception e) { sb.append("（这一节没取到）\n"); }
        return sb.toString();
    }

    // ══════════════════════ 放进表格的一份 ══════════════════════

    private static void csvRow(StringBuilder sb, String[] cells) {
        // Every cell passes through q, so null cells become empty. Each row ends with CRLF.
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) line.append(',');
            line.append(q(cells[i]));
        }
        sb.append(line).append("\r\n");   // 行尾用 \r\n
    }

    /** csv 单元格：换行换成空格；含逗号、双引号或单引号时整格加双引号，里面的双引号写两遍。 */
    private static String q(String s) {
        // Newlines become spaces before the quoting test, so a cell never spans lines. A comma, a
        // double quote or a single quote triggers quoting: he said "hi" becomes "he said ""hi""".
        if (s == null) s = "";
        s = s.replace("\n", " ").replace("\r", " ");
        if (s.contains(",") || s.contains("\"") || s.contains("'")) s = "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    /**
     * The header row is always written. An exception stops the remaining rows without any note, so
     * the file may hold only part of the data.
     */
    private static String csvLedger(Context c) {
        StringBuilder sb = new StringBuilder();
        csvRow(sb, new String[]{ "时间", "分类", "金额（元）", "备注" });
        try {
            for (Ledger.R r : Ledger.list(c)) {
                csvRow(sb, new String[]{
                    stamp(r.ts), Ledger.CAT[r.cat], yuan(r.cents), nz(r.note)
                });
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    /**
     * The settled date column stays empty when done is 0 or less. amount is scaled to cents the
     * same way as in txtAll.
     */
    private static String csvFavor(Context c) {
        StringBuilder sb = new StringBuilder();
        csvRow(sb, new String[]{ "日期", "谁", "方向", "事情", "金额（元）", "状态", "了结日期", "备注" });
        try {
            for (Favor.I i : Favor.all(c)) {
                csvRow(sb, new String[]{
                    day(i.day), i.whoVal(), i.dirText(), i.thingVal(),
                    i.amount > 0 ? yuan(i.amount * 100L) : "", i.valueText(),
                    i.done > 0 ? day(i.done) : "", nz(i.note)
                });
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    /**
     * The due and return columns are blank for unset times, and the status comes from out().
     */
    private static String csvBorrow(Context c) {
        StringBuilder sb = new StringBuilder();
        csvRow(sb, new String[]{ "东西", "在谁那儿", "借出日期", "说好归还", "归还日期", "状态", "备注" });
        try {
            for (Borrow.B b : Borrow.all(c)) {
                csvRow(sb, new String[]{
                    nz(b.name), nz(b.who), day(b.at),
                    b.due > 0 ? day(b.due) : "", b.backAt > 0 ? day(b.backAt) : "",
                    b.out() ? "还没还" : "还了", nz(b.note)
                });
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    /**
     * amount is written as stored text, unlike the cent-based columns of other sets.
     */
    private static String csvDue(Context c) {
        StringBuilder sb = new StringBuilder();
        csvRow(sb, new String[]{ "什么钱", "金额", "管谁要", "凭据", "付出日期", "说好回来", "回来日期", "状态" });
        try {
            for (Due.D d : Due.all(c)) {
                csvRow(sb, new String[]{
                    d.whatVal(), nz(d.amount), nz(d.from), nz(d.handle),
                    day(d.at), d.back > 0 ? day(d.back) : "", d.got > 0 ? day(d.got) : "",
                    d.out() ? "还在外面" : "回来了"
                });
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    private static String csvStash(Context c) {
        StringBuilder sb = new StringBuilder();
        csvRow(sb, new String[]{ "东西", "在哪儿", "什么时候用", "收起日期", "状态", "备注" });
        try {
            for (Stash.P p : Stash.all(c)) {
                csvRow(sb, new String[]{
                    p.whatVal(), p.whereVal(),
                    nz(p.when).isEmpty() || "没说什么时候用".equals(p.when) ? "" : p.when,
                    day(p.at), p.state == 0 ? "收着" : "拿出来了", nz(p.note)
                });
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    /**
     * Both maps start empty, so a failing store simply contributes no days. If two moods share a
     * day, put keeps the later one.
     */
    private static String csvScore(Context c) {
        StringBuilder sb = new StringBuilder();
        csvRow(sb, new String[]{ "日期", "当天打分", "打分备注", "心情", "心情备注" });
        Map<String, Integer> scores = new LinkedHashMap<>();
        try { scores = Score.allMap(c); } catch (Exception ignored) {}
        Map<String, Mood.M> moods = new LinkedHashMap<>();
        try {
            for (Mood.M m : Mood.all(c)) moods.put(m.day, m);
        } catch (Exception ignored) {}

        // 把两边的日子合起来，一天一行
        List<String> days = new ArrayList<>(scores.keySet());
        // Builds the union of score days and mood days, then sorts it newest first as raw yyyyMMdd
        // strings, giving one row per day.
        for (String d : moods.keySet()) if (!days.contains(d)) days.add(d);
        sortDesc(days);

        for (String d : days) {
            Integer v = scores.get(d);
            Mood.M m = moods.get(d);
            String moodTxt = "", moodNote = "";
            if (m != null) {
                int lv = Math.max(0, Math.min(Mood.NAME5.length - 1, m.level));
                moodTxt = Mood.NAME5[lv]; moodNote = nz(m.note);
            }
            // The score note is fetched only for days that have a score. A mood-only day gets
            // empty score cells.
            csvRow(sb, new String[]{
                d, v == null ? "" : String.valueOf(v), v == null ? "" : Score.note(c, d),
                moodTxt, moodNote
            });
        }
        return sb.toString();
    }

    private static String csvWeight(Context c) {
        StringBuilder sb = new StringBuilder();
        csvRow(sb, new String[]{ "日期", "体重（公斤）", "体脂率", "备注" });
        try {
            for (Weight.W w : Weight.all(c)) {
                csvRow(sb, new String[]{
                    String.valueOf(w.day), w.kg(), w.fatText(), w.note
                });
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    private static String csvWatch(Context c) {
        StringBuilder sb = new StringBuilder();
        csvRow(sb, new String[]{ "结束时间", "在做什么", "耗时（秒）", "分段数" });
        try {
            for (Stopwatch.R r : Stopwatch.records(c)) {
                // Integer division truncates the milliseconds, so 1999 ms is written as 1 second.
                csvRow(sb, new String[]{
                    stamp(r.end), r.nameText(), String.valueOf(r.ms / 1000), String.valueOf(r.laps)
                });
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    private static String csvHabit(Context c) {
        StringBuilder sb = new StringBuilder();
        csvRow(sb, new String[]{ "日期", "习惯", "当天是否打卡", "累计次数", "连续天数" });
        try {
            for (Habit.H h : Habit.list(c)) {
                // A null days string is treated as empty, so every habit yields at least one row.
                String days = h.days == null ? "" : h.days;
                // 把打过卡的日子拆出来，一天一行，走 csv 写
                List<String> keys = new ArrayList<>();
                // Splits the stored day list on '-' and keeps only 8-character pieces, so stray or
                // malformed fragments are dropped.
                if (!days.isEmpty()) for (String d : days.split("-"))
                    if (d.length() == 8) keys.add(d);
                // A habit with no valid days still gets one row with a blank date. Otherwise the
                // total and streak are repeated on every day's row.
                if (keys.isEmpty()) {
                    csvRow(sb, new String[]{ "", nz(h.name), "", String.valueOf(h.total), String.valueOf(h.streak) });
                } else {
                    for (String d : keys) {
                        csvRow(sb, new String[]{ d, nz(h.name), "是", String.valueOf(h.total), String.valueOf(h.streak) });
                    }
                }
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    // ═══ 三类混着的一份 ═══
    // 数字甲 / 数字乙 两列的意思写在每行的备注里。
    private static String csvLiving(Context c) {
        // The two number columns mean different things for each category, and the remark column in
        // every row spells out which meaning applies.
        StringBuilder sb = new StringBuilder();
        csvRow(sb, new String[]{ "类别", "项目", "补充", "数字甲", "数字乙", "备注" });
        // 吃药 —— 甲=一天几次，乙=还剩几顿
        try {
            for (Meds.M m : Meds.all(c)) {
                // The remark adds the estimated days only when stockDays is positive, followed by
                // today's count.
                int days = Meds.stockDays(m);
                csvRow(sb, new String[]{
                    "吃药", nz(m.nameText()), m.dose.isEmpty() ? "" : nz(m.dose),
                    String.valueOf(m.times), String.valueOf(m.stock),
                    "甲=一天几次　乙=还剩几顿" + (days > 0 ? "（约 " + days + " 天）" : "")
                        + (m.off ? "　（停了）" : "") + "　今天记了 " + Meds.takenToday(c, m.id) + " 次"
                });
            }
        } catch (Exception ignored) {}
        // 联络清单 —— 甲=多久一次，乙=已经几天
        try {
            for (Keep.P p : Keep.all(c)) {
                // Column B is the days since last contact, as given by daysSince.
                int d = Keep.daysSince(p);
                csvRow(sb, new String[]{
                    "联络", nz(p.nameText()), nz(p.note), String.valueOf(p.every), String.valueOf(d),
                    "甲=多久联络一次（天）　乙=已经几天没联络" + (p.off ? "　（停了）" : "")
                });
            }
        } catch (Exception ignored) {}
        // 清单 —— 甲=估的价（元），乙=买过几次
        try {
            for (Shop.G g : Shop.all(c)) {
                // The price goes through yuan even when it is 0, so an unpriced item shows "0.00".
                csvRow(sb, new String[]{
                    "清单", nz(g.nameText()), g.done ? "买好了" : "还没买",
                    yuan(g.cents), String.valueOf(g.bought),
                    "甲=估的价（元）　乙=买过几次"
                });
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    // ══════════════════════ 小工具 ══════════════════════

    private static final String BOM = "\ufeff";

    private static void sectionHead(StringBuilder sb, String name) {
        // The leading newline leaves a blank line between one section and the next.
        sb.append("\n## ").append(name).append('\n');
    }

    /** 分 → 元，带两位小数：1535 → 15.35 */
    private static String yuan(long cents) {
        // Works on the absolute value and puts the sign back in front. The fraction is zero-padded
        // to two digits, so 5 gives "0.05" and -705 gives "-7.05".
        boolean neg = cents < 0;
        long v = Math.abs(cents);
        return (neg ? "-" : "") + (v / 100) + "." + (v % 100 < 10 ? "0" : "") + (v % 100);
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String stamp(long ms) {
        // A new SimpleDateFormat is made on each call, using the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }

    private static String day(long ms) {
        // A time of 0 or less gives an empty string, and the csv and txt code rely on this to
        // leave unset dates blank.
        if (ms <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ms));
    }

    private static String stampNow() {
        // This is the readable timestamp placed in export headers. stampFile gives the compact
        // form used in file names.
        return new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(new Date());
    }

    private static String stampFile() {
        return new SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA).format(new Date());
    }

    private static String pretty(String day) {
        // Only 8-character strings get dashes, so "12345678" becomes "1234-56-78". Any other
        // length is returned unchanged, and null becomes "".
        if (day == null || day.length() != 8) return nz(day);
        return day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6, 8);
    }

    /** 从新到旧：yyyyMMdd 字符串直接比就行 */
    private static void sortDesc(List<String> l) {
        // Reverses natural string order. This gives newest first only because yyyyMMdd strings
        // have a fixed width, and strings of mixed length would sort purely by character.
        Collections.sort(l, new Comparator<String>() {
            @Override public int compare(String a, String b) { return b.compareTo(a); }
        });
    }
}
