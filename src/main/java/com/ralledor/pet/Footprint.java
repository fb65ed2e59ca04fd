package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 噜噜的足迹。到了新地方就记一笔，回到去过的地方就加一次。
 *
 * <p>存储格式（prefs）：
 * <pre>
 * places = name[0x01]lat[0x01]lon[0x01]times[0x01]firstMs[0x01]lastMs[0x02]...
 * </pre>
 * 0x01 是字段分隔，0x02 是记录分隔。写入时名字里的这两个字符会换成空格。
 *
 * <p>同一天同一地方多次触发只记一次。
 */
public class Footprint {

    private static final String FILE = "nova_pet_foot";
    private static final String KEY_LIST = "places";
    private static final String KEY_KM = "km";

    private final SharedPreferences sp;

    public Footprint(Context c) {
        sp = c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * 到了一个新的或去过的地方时调用，返回一条 toast 文案。
     * @param name  地点名
     * @param lat   纬度
     * @param lon   经度
     * @return toast 文案，可能为 null（名字为空、经纬度无效，或同地当天已记）
     */
    public String arrive(String name, double lat, double lon) {
        if (name == null || name.trim().isEmpty()) return null;
        // 纬度或经度接近 0 视为无效，不记
        if (Math.abs(lat) < 0.001 || Math.abs(lon) < 0.001) return null;
        long now = System.currentTimeMillis();
        // 已有同名或 25 公里内同地
        List<Place> all = read();
        Place existing = null;
        for (Place p : all) {
            if (p.name.equals(name) || Loc.km(p.lat, p.lon, lat, lon) < 25) {
                existing = p;
                break;
            }
        }
        if (existing != null) {
            // 同一天只记一次
            if (sameDay(existing.last, now)) return null;
            existing.times++;
            existing.last = now;
            write(all);
            if (existing.times == 2) return "又回到 " + existing.name + " 啦，噜噜记得这儿";
            return "又回到 " + existing.name + " 啦，这是第 " + existing.times + " 次";
        }
        // 与最近一次到访的地方比距离→加里程
        Place previous = all.isEmpty() ? null : newest(all);
        Place fresh = new Place();
        fresh.name = name;
        fresh.lat = lat;
        fresh.lon = lon;
        fresh.times = 1;
        fresh.first = now;
        fresh.last = now;
        all.add(fresh);
        write(all);
        if (previous != null) {
            double d = Loc.km(previous.lat, previous.lon, lat, lon);
            sp.edit().putFloat(KEY_KM, (float) (sp.getFloat(KEY_KM, 0) + d)).apply();
            if (d >= 50) {
                return "第一次带噜噜来 " + name + "！离上次的地方有 " + Math.round(d) + " 公里呢";
            }
        }
        return "第一次带噜噜来 " + name + "，噜噜把这个地方记住了";
    }

    /** 所有记录，按最近一次到访时间倒序。 */
    public List<Place> list() {
        List<Place> all = read();
        Collections.sort(all, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                if (a.last == b.last) return 0;
                return a.last < b.last ? 1 : -1;
            }
        });
        return all;
    }

    public int count() { return read().size(); }

    /** 累计到访次数（多个地方加起来）。 */
    public int totalTimes() {
        int t = 0;
        for (Place p : read()) t += p.times;
        return t;
    }

    public double km() { return sp.getFloat(KEY_KM, 0); }

    public void clear() {
        sp.edit().remove(KEY_LIST).remove(KEY_KM).apply();
    }

    // ---- io ----
    private List<Place> read() {
        List<Place> out = new ArrayList<>();
        String raw = sp.getString(KEY_LIST, "");
        if (raw.isEmpty()) return out;
        String[] items = raw.split("\u0002");
        for (String it : items) {
            if (it.isEmpty()) continue;
            String[] f = it.split("\u0001");
            if (f.length < 6) continue;
            Place p = new Place();
            p.name = f[0];
            try { p.lat = Double.parseDouble(f[1]); } catch (Exception e) { /* skip */ }
            try { p.lon = Double.parseDouble(f[2]); } catch (Exception e) { /* skip */ }
            try { p.times = Integer.parseInt(f[3]); } catch (Exception e) { /* skip */ }
            try { p.first = Long.parseLong(f[4]); } catch (Exception e) { /* skip */ }
            try { p.last = Long.parseLong(f[5]); } catch (Exception e) { /* skip */ }
            out.add(p);
        }
        return out;
    }

    private void write(List<Place> all) {
        StringBuilder b = new StringBuilder();
        for (Place p : all) {
            if (b.length() > 0) b.append('\u0002');
            b.append(safe(p.name)).append('\u0001')
                    .append(p.lat).append('\u0001').append(p.lon).append('\u0001')
                    .append(p.times).append('\u0001').append(p.first).append('\u0001')
                    .append(p.last);
        }
        sp.edit().putString(KEY_LIST, b.toString()).apply();
    }

    private Place newest(List<Place> all) {
        Place best = null;
        for (Place p : all) {
            if (best == null || p.last > best.last) best = p;
        }
        return best;
    }

    private static String safe(String s) {
        if (s == null) return "";
        return s.replace("\u0001", " ").replace("\u0002", " ");
    }

    private static boolean sameDay(long a, long b) {
        Calendar ca = Calendar.getInstance(); ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance(); cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** 2 天前 / 3 个月前 的人话（多久前回到）。 */
    public static String ago(long t) {
        long d = System.currentTimeMillis() - t;
        if (d < 0) d = 0;
        long min = d / 60000;
        if (min < 2) return "刚刚";
        if (min < 60) return min + " 分钟前";
        long h = min / 60;
        if (h < 24) return h + " 小时前";
        long day = h / 24;
        if (day < 30) return day + " 天前";
        long mo = day / 30;
        if (mo < 12) return mo + " 个月前";
        return (day / 365) + " 年前";
    }

    public static class Place {
        public String name = "";
        public double lat, lon;
        public int times = 1;
        public long first = 0, last = 0;
    }
}
