package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** SharedPreferences keys for Nova Pet. */
public class Prefs {
    private static final String NAME = "nova_pet";
    /** 旧版默认速联列表（仅系统开关） */
    private static final String OLD_DEFAULT_QUICK =
            "wifi,bt,torch,dnd,ringer,rotate,volumeSlider,brightnessSlider,hotspot,data";
    /** 默认速联列表：系统开关 + 功能捷径 */
    private static final String DEFAULT_QUICK =
            "wifi,bt,torch,dnd,ringer,rotate,volumeSlider,brightnessSlider,hotspot,data," +
            "__pat,__feed,__find,__note,__todoadd,__ledger,__water,__remind,__breathe,__voice,__ambient,__show,__backup";
    private final SharedPreferences sp;

    public Prefs(Context c) {
        sp = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor edit() { return sp.edit(); }

    public int themeMode() { return sp.getInt("theme_mode", 0); }
    public void themeMode(int m) { sp.edit().putInt("theme_mode", m < 0 ? 0 : (m > 2 ? 2 : m)).apply(); }

    public String dblToken() { return sp.getString("dbl_token", ""); }
    public void dblToken(String t) { sp.edit().putString("dbl_token", t == null ? "" : t).apply(); }

    public int tabIdx() { return sp.getInt("tab_idx", 0); }
    public void setTabIdx(int i) {
        sp.edit().putInt("tab_idx", i < 0 ? 0 : (i > 5 ? 5 : i)).apply();
    }
    public int wakeMode() { return sp.getInt("wake_mode", 0); }
    public void wakeMode(int v) { sp.edit().putInt("wake_mode", v < 0 ? 0 : (v > 2 ? 2 : v)).apply(); }
    public int wakeWinSec() { return sp.getInt("wake_win", 5); }         // 唤醒词有效窗口（秒）
    public void wakeWinSec(int v) { sp.edit().putInt("wake_win", v < 3 ? 3 : (v > 15 ? 15 : v)).apply(); }
    public int wakeCoolSec() { return sp.getInt("wake_cool", 40); }      // 两次回应最短间隔（秒）
    public void wakeCoolSec(int v) { sp.edit().putInt("wake_cool", v < 10 ? 10 : (v > 300 ? 300 : v)).apply(); }
    public int wakeListenSec() { return sp.getInt("wake_listen", 8); }   // 听写时长（秒）
    public void wakeListenSec(int v) { sp.edit().putInt("wake_listen", v < 3 ? 3 : (v > 30 ? 30 : v)).apply(); }
    public boolean wakeBubble() { return sp.getBoolean("wake_bubble", true); }
    public void wakeBubble(boolean v) { sp.edit().putBoolean("wake_bubble", v).apply(); }
    public boolean wakeEcoStop() { return sp.getBoolean("wake_eco", true); }
    public void wakeEcoStop(boolean v) { sp.edit().putBoolean("wake_eco", v).apply(); }
    public boolean earOn() { return sp.getBoolean("ear_on", false); }
    public void earOn(boolean v) { sp.edit().putBoolean("ear_on", v).apply(); }
    public boolean wakeScreenOnly() { return sp.getBoolean("wake_screen", true); }
    public void wakeScreenOnly(boolean v) { sp.edit().putBoolean("wake_screen", v).apply(); }
    public boolean wakeQuietStop() { return sp.getBoolean("wake_quiet", true); }
    public void wakeQuietStop(boolean v) { sp.edit().putBoolean("wake_quiet", v).apply(); }
    public boolean wakeLowStop() { return sp.getBoolean("wake_low", true); }
    public void wakeLowStop(boolean v) { sp.edit().putBoolean("wake_low", v).apply(); }
    public boolean wakeReply() { return sp.getBoolean("wake_reply", true); }
    public void wakeReply(boolean v) { sp.edit().putBoolean("wake_reply", v).apply(); }
    public boolean wakeUi() { return sp.getBoolean("wake_ui", false); }
    public void wakeUi(boolean v) { sp.edit().putBoolean("wake_ui", v).apply(); }
    /** 浮标位置：取值 0~2，越界按 0 存 */
    public int vbPos() { return sp.getInt("vb_pos", 0); }
    public void vbPos(int p) { sp.edit().putInt("vb_pos", p < 0 || p > 2 ? 0 : p).apply(); }
    public int vbKeep() { return sp.getInt("vb_keep", 6); }
    public void vbKeep(int s) { sp.edit().putInt("vb_keep", s < 0 ? 0 : (s > 60 ? 60 : s)).apply(); }
    public boolean vbSay() { return sp.getBoolean("vb_say", true); }
    public void vbSay(boolean v) { sp.edit().putBoolean("vb_say", v).apply(); }
    public boolean vbAuto() { return sp.getBoolean("vb_auto", false); }
    public void vbAuto(boolean v) { sp.edit().putBoolean("vb_auto", v).apply(); }

    public int sizeIndex() { return sp.getInt("size", 0); }
    public void sizeIndex(int v) { sp.edit().putInt("size", v).apply(); }

    /** 开机自启 */
    public boolean boot() { return sp.getBoolean("boot", false); }
    public void boot(boolean v) { sp.edit().putBoolean("boot", v).apply(); }

    public boolean running() { return sp.getBoolean("running", false); }
    public void running(boolean v) { sp.edit().putBoolean("running", v).apply(); }

    /* ===== 位置 ===== */
    public boolean hasPos() { return sp.contains("x") && sp.contains("y"); }
    public int lastX() { return sp.getInt("x", 0); }
    public int lastY() { return sp.getInt("y", 0); }
    public void lastPos(int x, int y) { sp.edit().putInt("x", x).putInt("y", y).apply(); }
    public void clearPos() { sp.edit().remove("x").remove("y").apply(); }

    /* ===== 天气 ===== */
    public boolean weatherOn() { return sp.getBoolean("weather_on", true); }
    public void weatherOn(boolean v) { sp.edit().putBoolean("weather_on", v).apply(); }
    public boolean autoCity() { return sp.getBoolean("auto_city", true); }
    public void autoCity(boolean v) { sp.edit().putBoolean("auto_city", v).apply(); }
    public String city() { return sp.getString("city", ""); }
    public void city(String c) { sp.edit().putString("city", c == null ? "" : c.trim()).apply(); }
    public float lat() { return sp.getFloat("lat", 21.5073f); }
    public float lon() { return sp.getFloat("lon", 110.9899f); }
    public void setLatLon(float la, float lo) { sp.edit().putFloat("lat", la).putFloat("lon", lo).apply(); }

    /** 上次保存的天气卡片 + 简短摘要行 + 保存时间戳 */
    public String weatherCard() { return sp.getString("weather_card", ""); }
    public String weatherShort() { return sp.getString("weather_short", ""); }
    public long weatherAt() { return sp.getLong("weather_at", 0L); }
    public void saveWeather(String card, String shortLine) {
        sp.edit()
                .putString("weather_card", card == null ? "" : card)
                .putString("weather_short", shortLine == null ? "" : shortLine)
                .putLong("weather_at", System.currentTimeMillis())
                .apply();
    }
    /** 上次天气代码（-1 未知） */
    public int weatherCode() { return sp.getInt("weather_code", -1); }
    public void weatherCode(int c) { sp.edit().putInt("weather_code", c).apply(); }

    /* ===== 定位（经纬度按 double 的位模式存成 long） ===== */
    public boolean hasFix() { return sp.contains("loc_lat") && sp.contains("loc_lon"); }
    public double locLat() { return Double.longBitsToDouble(sp.getLong("loc_lat", 0L)); }
    public double locLon() { return Double.longBitsToDouble(sp.getLong("loc_lon", 0L)); }
    public float locAcc() { return sp.getFloat("loc_acc", -1f); }
    public long locAt() { return sp.getLong("loc_at", 0L); }
    public String locProv() { return sp.getString("loc_prov", ""); }
    public void saveFix(double la, double lo, float acc, String prov) {
        sp.edit().putLong("loc_lat", Double.doubleToLongBits(la)).putLong("loc_lon", Double.doubleToLongBits(lo))
                .putFloat("loc_acc", acc).putString("loc_prov", prov == null ? "" : prov)
                .putLong("loc_at", System.currentTimeMillis()).apply();
    }

    /* ===== 地点 ===== */
    public double placeLat() { return Double.longBitsToDouble(sp.getLong("place_lat", 0L)); }
    public double placeLon() { return Double.longBitsToDouble(sp.getLong("place_lon", 0L)); }
    public long placeAt() { return sp.getLong("place_at", 0L); }
    public String placeFine() { return sp.getString("place_fine", ""); }
    public String placeTown() { return sp.getString("place_town", ""); }
    public String placeCity() { return sp.getString("place_city", ""); }
    public String placeProv() { return sp.getString("place_prov", ""); }
    public String placeRoad() { return sp.getString("place_road", ""); }
    public String placeSrc() { return sp.getString("place_src", ""); }
    public void savePlace(String fine, String town, String city, String prov, String road, double la, double lo) {
        sp.edit().putString("place_fine", nz(fine)).putString("place_town", nz(town)).putString("place_city", nz(city))
                .putString("place_prov", nz(prov)).putString("place_road", nz(road))
                .putLong("place_lat", Double.doubleToLongBits(la)).putLong("place_lon", Double.doubleToLongBits(lo))
                .putLong("place_at", System.currentTimeMillis()).apply();
    }

    public boolean geoFollow() { return sp.getBoolean("geo_follow", true); }
    public void geoFollow(boolean v) { sp.edit().putBoolean("geo_follow", v).apply(); }
    public int geoSens() { return sp.getInt("geo_sens", 1); }
    public void geoSens(int v) { sp.edit().putInt("geo_sens", v).apply(); }
    public long geoActAt() { return sp.getLong("geo_act_at", 0L); }
    public void geoActAt(long t) { sp.edit().putLong("geo_act_at", t).apply(); }
    public long geoFixAt() { return sp.getLong("geo_fix_at", 0L); }
    public void geoFixAt(long t) { sp.edit().putLong("geo_fix_at", t).apply(); }
    /** 本地日键：年-月(0 起)-日 */
    private static String dayKey() { java.util.Calendar c = java.util.Calendar.getInstance(); return c.get(java.util.Calendar.YEAR) + "-" + c.get(java.util.Calendar.MONTH) + "-" + c.get(java.util.Calendar.DAY_OF_MONTH); }
    /** 今日计数，换日归零 */
    public int geoToday() { return dayKey().equals(sp.getString("geo_day", "")) ? sp.getInt("geo_n", 0) : 0; }
    public void geoBump() { String d = dayKey(); int n = d.equals(sp.getString("geo_day", "")) ? sp.getInt("geo_n", 0) + 1 : 1;
        sp.edit().putString("geo_day", d).putInt("geo_n", n).apply(); }
    public void clearPlace() {
        sp.edit().remove("place_at").remove("place_fine").remove("place_town").remove("place_city")
                .remove("place_prov").remove("place_road").remove("place_lat").remove("place_lon").apply();
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /* ===== 语音朗读 ===== */
    public boolean ttsOn() { return sp.getBoolean("tts_on", false); }
    public void ttsOn(boolean v) { sp.edit().putBoolean("tts_on", v).apply(); }
    public float ttsRate() { return sp.getFloat("tts_rate", 0.95f); }
    public void ttsRate(float v) { sp.edit().putFloat("tts_rate", v).apply(); }
    public float ttsPitch() { return sp.getFloat("tts_pitch", 1.15f); }
    public void ttsPitch(float v) { sp.edit().putFloat("tts_pitch", v).apply(); }
    public float ttsVolume() { return sp.getFloat("tts_vol", 0.9f); }
    public void ttsVolume(float v) { sp.edit().putFloat("tts_vol", v).apply(); }

    /* ===== 陪伴脑 ===== */
    public boolean mindOn() { return sp.getBoolean("mind_on", true); }
    public void mindOn(boolean v) { sp.edit().putBoolean("mind_on", v).apply(); }
    /** 单项开关：mind_off / mind_on_extra 里以 |id| 标记，关优先于开，都没有时用 def */
    public boolean mindOn(String id, boolean def) {
        if (sp.getString("mind_off", "").contains("|" + id + "|")) return false;
        if (sp.getString("mind_on_extra", "").contains("|" + id + "|")) return true;
        return def;
    }
    public void mindSet(String id, boolean on) {
        String off = sp.getString("mind_off", ""), ex = sp.getString("mind_on_extra", "");
        off = off.replace("|" + id + "|", ""); ex = ex.replace("|" + id + "|", "");
        if (on) ex += "|" + id + "|"; else off += "|" + id + "|";
        sp.edit().putString("mind_off", off).putString("mind_on_extra", ex).apply();
    }
    public int mindBudget() { return sp.getInt("mind_budget", 3); }
    public void mindBudget(int v) { sp.edit().putInt("mind_budget", v).apply(); }
    public long ideaAt(String id) { return sp.getLong("idea_" + id, 0L); }
    public void ideaAt(String id, long v) { sp.edit().putLong("idea_" + id, v).apply(); }
    public long slotHour() { return sp.getLong("slot_hour", 0L); }
    public void slotHour(long v) { sp.edit().putLong("slot_hour", v).apply(); }
    public int slotUsed() { return sp.getInt("slot_n", 0); }
    public void slotUsed(int v) { sp.edit().putInt("slot_n", v).apply(); }

    /* ===== 免打扰 ===== */
    public boolean quietOn() { return sp.getBoolean("quiet_on", false); }
    public void quietOn(boolean v) { sp.edit().putBoolean("quiet_on", v).apply(); }
    public int quietFrom() { return sp.getInt("quiet_from", 23 * 60); }   // 分钟数，默认 23:00
    public void quietFrom(int v) { sp.edit().putInt("quiet_from", v).apply(); }
    public int quietTo() { return sp.getInt("quiet_to", 7 * 60 + 30); }
    public void quietTo(int v) { sp.edit().putInt("quiet_to", v).apply(); }
    /** 最近一次碰触时刻 */
    public long lastTouch() { return sp.getLong("touch_at", 0L); }
    public void touch() { sp.edit().putLong("touch_at", System.currentTimeMillis()).apply(); }

    /* ===== 天气预报明细 ===== */
    public String wxJson() { return sp.getString("wx_json", ""); }
    public void wxJson(String v) { sp.edit().putString("wx_json", v == null ? "" : v).apply(); }
    /** 上次观测到的天气代码/气温 */
    public int wxLastCode() { return sp.getInt("wx_last_code", -1); }
    public void wxLastCode(int v) { sp.edit().putInt("wx_last_code", v).apply(); }
    public float wxLastTemp() { return sp.getFloat("wx_last_t", 999f); }
    public void wxLastTemp(float v) { sp.edit().putFloat("wx_last_t", v).apply(); }

    /* ===== 天气播报 ===== */
    public boolean wxReportOn() { return sp.getBoolean("wx_report", true); }
    public void wxReportOn(boolean v) { sp.edit().putBoolean("wx_report", v).apply(); }
    public int wxReportMin() { return sp.getInt("wx_report_min", 7 * 60 + 30); }
    public void wxReportMin(int v) { sp.edit().putInt("wx_report_min", v).apply(); }
    public boolean wxAlertOn() { return sp.getBoolean("wx_alert", true); }
    public void wxAlertOn(boolean v) { sp.edit().putBoolean("wx_alert", v).apply(); }
    public long wxAlertAt() { return sp.getLong("wx_alert_at", 0L); }
    public void wxAlertAt(long v) { sp.edit().putLong("wx_alert_at", v).apply(); }
    public boolean wxReportToday() { return sp.getString("wx_rep_day", "").equals(dayKey()); }
    public void markWxReport() { sp.edit().putString("wx_rep_day", dayKey()).apply(); }

    /* ===== 氛围 ===== */
    public int ambMode() { return sp.getInt("amb_mode", 0); }
    public void ambMode(int v) { sp.edit().putInt("amb_mode", v).apply(); }
    public String ambManual() { return sp.getString("amb_manual", "petal"); }
    public void ambManual(String v) { sp.edit().putString("amb_manual", v == null ? "petal" : v).apply(); }

    /* ===== 配饰 ===== */
    public String acc(String slot) { return sp.getString("acc_" + slot, ""); }
    public void acc(String slot, String v) { sp.edit().putString("acc_" + slot, v == null ? "" : v).apply(); }

    /* ===== 电量 ===== */
    public boolean lowBatCare() { return sp.getBoolean("low_bat_care", true); }
    public void lowBatCare(boolean v) { sp.edit().putBoolean("low_bat_care", v).apply(); }
    public long lowBatAt() { return sp.getLong("low_bat_at", 0L); }
    public void lowBatAt(long v) { sp.edit().putLong("low_bat_at", v).apply(); }
    public boolean fullSaid() { return sp.getBoolean("full_said", false); }
    public void fullSaid(boolean v) { sp.edit().putBoolean("full_said", v).apply(); }

    /* ===== 网络请求配额：每小时最多 6 次 ===== */
    public boolean canFetch() {
        long h = System.currentTimeMillis() / 3_600_000L;
        return h != sp.getLong("fetch_hour", -1L) || sp.getInt("fetch_n", 0) < 6;
    }
    public void addFetch() {
        long h = System.currentTimeMillis() / 3_600_000L;
        if (h != sp.getLong("fetch_hour", -1L)) sp.edit().putLong("fetch_hour", h).putInt("fetch_n", 1).apply();
        else sp.edit().putInt("fetch_n", sp.getInt("fetch_n", 0) + 1).apply();
    }
    public boolean mentionedThisHour() { return sp.getLong("mention_hour", -1L) == System.currentTimeMillis() / 3_600_000L; }
    public void markMentioned() { sp.edit().putLong("mention_hour", System.currentTimeMillis() / 3_600_000L).apply(); }
    public String lastGreet() { return sp.getString("last_greet", ""); }
    public void lastGreet(String v) { sp.edit().putString("last_greet", v).apply(); }
    public int restStrikes() { return sp.getInt("rest_strikes", 0); }
    public void restStrikes(int v) { sp.edit().putInt("rest_strikes", Math.max(0, v)).apply(); }
    /** 手电状态镜像 */
    public boolean torchOn() { return sp.getBoolean("torch", false); }
    public void torchOn(boolean v) { sp.edit().putBoolean("torch", v).apply(); }
    public int panelSide() { return sp.getInt("panel_side", 0); }
    public void panelSide(int v) { sp.edit().putInt("panel_side", v).apply(); }
    public boolean swWifi() { return sp.getBoolean("sw_wifi", true); }
    public void swWifi(boolean v) { sp.edit().putBoolean("sw_wifi", v).apply(); }
    public boolean swBt() { return sp.getBoolean("sw_bt", true); }
    public void swBt(boolean v) { sp.edit().putBoolean("sw_bt", v).apply(); }
    public boolean swAirplane() { return sp.getBoolean("sw_air", true); }
    public void swAirplane(boolean v) { sp.edit().putBoolean("sw_air", v).apply(); }
    public boolean swRotate() { return sp.getBoolean("sw_rot", true); }
    public void swRotate(boolean v) { sp.edit().putBoolean("sw_rot", v).apply(); }
    public boolean swDnd() { return sp.getBoolean("sw_dnd", true); }
    public void swDnd(boolean v) { sp.edit().putBoolean("sw_dnd", v).apply(); }
    public boolean swData() { return sp.getBoolean("sw_data", true); }
    public void swData(boolean v) { sp.edit().putBoolean("sw_data", v).apply(); }
    /** 速联 kind 列表（逗号分隔，顺序=面板顺序） */
    public List<String> quickList() {
        String s = sp.getString("quick_list", null);
        if (s == null) { // 首次读取：沿用旧键 quick_kinds，没有则用默认，并写回
            String kinds = sp.getString("quick_kinds", "");
            s = (kinds == null || kinds.isEmpty()) ? DEFAULT_QUICK : kinds;
            sp.edit().putString("quick_list", s).apply();
        } else if (OLD_DEFAULT_QUICK.equals(s)) { // 仍是旧默认列表：升级到新默认
            s = DEFAULT_QUICK;
            sp.edit().putString("quick_list", s).apply();
        }
        List<String> out = new ArrayList<>();
        for (String k : s.split(",")) { k = k.trim(); if (!k.isEmpty()) out.add(k); }
        return out;
    }
    public void quickList(List<String> l) {
        StringBuilder sb = new StringBuilder();
        for (String k : l) { if (k == null || k.trim().isEmpty()) continue; if (sb.length() > 0) sb.append(','); sb.append(k.trim()); }
        sp.edit().putString("quick_list", sb.toString()).apply();
    }
    // 集合形式的访问，顺序以 quick_list 为准
    public Set<String> quickKinds() { return new LinkedHashSet<>(quickList()); }
    public void quickKinds(Collection<String> s) { quickList(new ArrayList<>(s)); }

    public boolean tricksOn() { return sp.getBoolean("tricks_on", true); }
    public void tricksOn(boolean v) { sp.edit().putBoolean("tricks_on", v).apply(); }

    /* ===== 自定义台词（以 \u0001 分隔） ===== */
    public List<String> customLines() {
        String raw = sp.getString("my_lines", "");
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String s : raw.split("\u0001")) { s = s.trim(); if (!s.isEmpty()) out.add(s); }
        return out;
    }
    public void customLines(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        if (lines != null) {
            for (String s : lines) {
                if (s == null) continue;
                s = s.trim();
                if (s.isEmpty() || s.contains("\u0001")) continue;
                if (sb.length() > 0) sb.append('\u0001');
                sb.append(s);
            }
        }
        sp.edit().putString("my_lines", sb.toString()).apply();
    }
    /** 最长 40 字、最多 60 条、不重复 */
    public boolean addCustomLine(String line) {
        if (line == null) return false;
        String s = line.trim();
        if (s.isEmpty() || s.length() > 40) return false;
        List<String> l = customLines();
        for (String e : l) if (e.equals(s)) return false;
        if (l.size() >= 60) return false;
        l.add(s);
        customLines(l);
        return true;
    }
    public void removeCustomLine(String line) {
        List<String> l = customLines();
        l.remove(line);
        customLines(l);
    }

    public boolean aliveAssist() { return sp.getBoolean("alive_assist", false); }
    public void aliveAssist(boolean v) { sp.edit().putBoolean("alive_assist", v).apply(); }
    public boolean wantRunning() { return sp.getBoolean("want_running", false); }
    public void wantRunning(boolean v) { sp.edit().putBoolean("want_running", v).apply(); }

    public long focusEnd() { return sp.getLong("focus_end", 0L); }
    public void setFocusEnd(long ms) { sp.edit().putLong("focus_end", ms).apply(); }
    public boolean focusQuiet() { return sp.getBoolean("focus_quiet", true); }
    public void focusQuiet(boolean v) { sp.edit().putBoolean("focus_quiet", v).apply(); }

    public String placesJson() { return sp.getString("places_json", ""); }
    public void placesJson(String v) { sp.edit().putString("places_json", v == null ? "" : v).apply(); }
    public String lastPlace() { return sp.getString("last_place", ""); }
    public void lastPlace(String v) { sp.edit().putString("last_place", v == null ? "" : v).apply(); }
    public long placeEvtAt() { return sp.getLong("place_evt_at", 0L); }
    public void placeEvtAt(long ms) { sp.edit().putLong("place_evt_at", ms).apply(); }

    public boolean firstRun() { return sp.getBoolean("first_run", true); }
    public void firstRun(boolean v) { sp.edit().putBoolean("first_run", v).apply(); }

    public String gestTap() { return sp.getString("g_tap", ""); }
    public void gestTap(String t) { sp.edit().putString("g_tap", t == null ? "" : t).apply(); }
    public String gestHold() { return sp.getString("g_hold", ""); }
    public void gestHold(String t) { sp.edit().putString("g_hold", t == null ? "" : t).apply(); }

    /* ===== 屏幕使用提醒 ===== */
    public boolean screenCareOn() { return sp.getBoolean("screen_care_on", true); }
    public void screenCareOn(boolean v) { sp.edit().putBoolean("screen_care_on", v).apply(); }
    public int screenMin() { return sp.getInt("screen_care_min", 120); }
    public void screenMin(int v) { sp.edit().putInt("screen_care_min", v).apply(); }
    public long screenNagAt() { return sp.getLong("screen_nag_at", 0L); }
    public void screenNagAt(long v) { sp.edit().putLong("screen_nag_at", v).apply(); }
    public int screenNagN() { return sp.getInt("screen_nag_n", 0); }
    public void screenNagN(int v) { sp.edit().putInt("screen_nag_n", v).apply(); }
    public String screenNagDay() { return sp.getString("screen_nag_day", ""); }
    public void screenNagDay(String v) { sp.edit().putString("screen_nag_day", v == null ? "" : v).apply(); }

    public String todayKey() { return dayKey(); }

    public String autoRules() { return sp.getString("auto_rules", ""); }
    public void autoRules(String v) { sp.edit().putString("auto_rules", v == null ? "" : v).apply(); }

    public String luckDay() { return sp.getString("luck_day", ""); }
    public void luckDay(String v) { sp.edit().putString("luck_day", v == null ? "" : v).apply(); }
    public String luckText() { return sp.getString("luck_text", ""); }
    public void luckText(String v) { sp.edit().putString("luck_text", v == null ? "" : v).apply(); }

    /* ===== 避让 ===== */
    public boolean avoidOn() { return sp.getBoolean("avoid_on", false); }
    public void avoidOn(boolean v) { sp.edit().putBoolean("avoid_on", v).apply(); }
    public String avoidPkgs() { return sp.getString("avoid_pkgs", ""); }
    public void avoidPkgs(String v) { sp.edit().putString("avoid_pkgs", v == null ? "" : v).apply(); }
    public String avoidForeground() { return sp.getString("avoid_fg", ""); }
    public void avoidForeground(String v) { sp.edit().putString("avoid_fg", v == null ? "" : v).apply(); }
    public boolean avoidHiding() { return sp.getBoolean("avoid_hiding", false); }
    public void avoidHiding(boolean v) { sp.edit().putBoolean("avoid_hiding", v).apply(); }

    public boolean quietHide() { return sp.getBoolean("quiet_hide", false); }
    public void quietHide(boolean v) { sp.edit().putBoolean("quiet_hide", v).apply(); }
    public String quietHideDay() { return sp.getString("quiet_hide_day", ""); }
    public void quietHideDay(String v) { sp.edit().putString("quiet_hide_day", v == null ? "" : v).apply(); }

    /* ===== 自动备份 ===== */
    public boolean autoBackupOn() { return sp.getBoolean("ab_on", false); }
    public void autoBackupOn(boolean v) { sp.edit().putBoolean("ab_on", v).apply(); }
    public String autoBackupUri() { return sp.getString("ab_uri", ""); }
    public void autoBackupUri(String v) { sp.edit().putString("ab_uri", v == null ? "" : v).apply(); }
    public int autoBackupDays() { return sp.getInt("ab_days", 3); }
    public void autoBackupDays(int v) { sp.edit().putInt("ab_days", v).apply(); }
    public long autoBackupAt() { return sp.getLong("ab_at", 0L); }
    public void autoBackupAt(long v) { sp.edit().putLong("ab_at", v).apply(); }
    public int autoBackupTarget() { return sp.getInt("ab_target", 1); }
    public void autoBackupTarget(int v) { sp.edit().putInt("ab_target", v).apply(); }
    public long autoBackupFailAt() { return sp.getLong("ab_fail", 0L); }
    public void autoBackupFailAt(long v) { sp.edit().putLong("ab_fail", v).apply(); }
    public String bkTree() { return sp.getString("bk_tree", ""); }
    public void bkTree(String v) { sp.edit().putString("bk_tree", v == null ? "" : v).apply(); }
    public String bkDirUri() { return sp.getString("bk_dir", ""); }
    public void bkDirUri(String v) { sp.edit().putString("bk_dir", v == null ? "" : v).apply(); }
    public long bkCloudAt() { return sp.getLong("bk_cloud_at", 0L); }
    public void bkCloudAt(long v) { sp.edit().putLong("bk_cloud_at", v).apply(); }

    public float petAlpha() { return sp.getFloat("pet_alpha", 1.0f); }
    public void petAlpha(float v) { sp.edit().putFloat("pet_alpha", v).apply(); }
    public boolean lockPos() { return sp.getBoolean("lock_pos", false); }
    public void lockPos(boolean v) { sp.edit().putBoolean("lock_pos", v).apply(); }
    public String lastSaid() { return sp.getString("last_said", ""); }
    public void lastSaid(String v) { sp.edit().putString("last_said", v == null ? "" : v).apply(); }

    /* ===== 通知 ===== */
    public boolean notifyOn() { return sp.getBoolean("noti_on", false); }
    public void notifyOn(boolean v) { sp.edit().putBoolean("noti_on", v).apply(); }
    public int notifyMode() { return sp.getInt("noti_mode", 0); }
    public void notifyMode(int v) { sp.edit().putInt("noti_mode", v).apply(); }
    public String notifyPkgs() { return sp.getString("noti_pkgs", ""); }
    public void notifyPkgs(String v) { sp.edit().putString("noti_pkgs", v == null ? "" : v).apply(); }
    public boolean notifySpeak() { return sp.getBoolean("noti_speak", true); }
    public void notifySpeak(boolean v) { sp.edit().putBoolean("noti_speak", v).apply(); }
    public boolean notifyKeyword() { return sp.getBoolean("noti_kw", false); }
    public void notifyKeyword(boolean v) { sp.edit().putBoolean("noti_kw", v).apply(); }
    public boolean notifyWake() { return sp.getBoolean("noti_wake", true); }
    public void notifyWake(boolean v) { sp.edit().putBoolean("noti_wake", v).apply(); }
    public String notifyLastKey() { return sp.getString("noti_key", ""); }
    public void notifyLastKey(String key) { sp.edit().putString("noti_key", key == null ? "" : key).apply(); }
    public long notifyLastAt() { return sp.getLong("noti_at", 0L); }
    public void notifyLastAt(long v) { sp.edit().putLong("noti_at", v).apply(); }
    public int notifyTodayN() { return sp.getInt("noti_n", 0); }
    public void notifyTodayN(int v) { sp.edit().putInt("noti_n", v).apply(); }
    public String notifyTodayDay() { return sp.getString("noti_day", ""); }
    public void notifyTodayDay(String v) { sp.edit().putString("noti_day", v == null ? "" : v).apply(); }

    /* ===== 摇一摇 ===== */
    public boolean shakeOn() { return sp.getBoolean("shake_on", false); }
    public void shakeOn(boolean v) { sp.edit().putBoolean("shake_on", v).apply(); }
    public String shakeToken() { return sp.getString("g_shake", ""); }
    public void shakeToken(String t) { sp.edit().putString("g_shake", t == null ? "" : t).apply(); }
    public int shakeLevel() { return sp.getInt("shake_lv", 1); }
    public void shakeLevel(int v) { sp.edit().putInt("shake_lv", v).apply(); }

    /* ===== 续航档 ===== */
    public boolean ecoOn() { return sp.getBoolean("eco_on", true); }
    public void ecoOn(boolean v) { sp.edit().putBoolean("eco_on", v).apply(); }
    public int ecoPct() { return sp.getInt("eco_pct", 20); }
    public void ecoPct(int v) { sp.edit().putInt("eco_pct", v).apply(); }
    public boolean ecoState() { return sp.getBoolean("eco_now", false); }
    public void ecoState(boolean v) { sp.edit().putBoolean("eco_now", v).apply(); }

    /* ===== 专注 ===== */
    public int focusPlan() { return sp.getInt("focus_plan", 0); }
    public void focusPlan(int v) { sp.edit().putInt("focus_plan", v).apply(); }
    public String focusLog() { return sp.getString("focus_log", ""); }
    public void focusLog(String v) { sp.edit().putString("focus_log", v == null ? "" : v).apply(); }

    /* ===== 整点报时 ===== */
    public boolean chimeOn() { return sp.getBoolean("chime_on", false); }
    public void chimeOn(boolean v) { sp.edit().putBoolean("chime_on", v).apply(); }
    public int chimeFrom() { return sp.getInt("chime_from", 8); }
    public void chimeFrom(int v) { sp.edit().putInt("chime_from", v).apply(); }
    public int chimeTo() { return sp.getInt("chime_to", 22); }
    public void chimeTo(int v) { sp.edit().putInt("chime_to", v).apply(); }

    public String habitNudgeDay() { return sp.getString("habit_nudge_day", ""); }
    public void habitNudgeDay(String v) { sp.edit().putString("habit_nudge_day", v == null ? "" : v).apply(); }
    public String daysToldDay() { return sp.getString("days_told_day", ""); }
    public void daysToldDay(String v) { sp.edit().putString("days_told_day", v == null ? "" : v).apply(); }

    /* ===== 日程 ===== */
    public boolean schedOn() { return sp.getBoolean("sched_on", false); }
    public void schedOn(boolean v) { sp.edit().putBoolean("sched_on", v).apply(); }
    public int schedAhead() { return sp.getInt("sched_ahead", 10); }
    public void schedAhead(int v) { sp.edit().putInt("sched_ahead", v).apply(); }
    public String schedTold() { return sp.getString("sched_told", ""); }
    public void schedTold(String v) { sp.edit().putString("sched_told", v == null ? "" : v).apply(); }

    public String moodLog() { return sp.getString("mood_log", ""); }
    public void moodLog(String v) { sp.edit().putString("mood_log", v == null ? "" : v).apply(); }

    /* ===== 久坐提醒 ===== */
    public boolean sitOn() { return sp.getBoolean("sit_on", false); }
    public void sitOn(boolean v) { sp.edit().putBoolean("sit_on", v).apply(); }
    public int sitMin() { return sp.getInt("sit_min", 60); }
    public void sitMin(int v) { sp.edit().putInt("sit_min", v).apply(); }
    public long sitNagAt() { return sp.getLong("sit_nag_at", 0L); }
    public void sitNagAt(long v) { sp.edit().putLong("sit_nag_at", v).apply(); }

    /* ===== 步数 ===== */
    public boolean stepsOn() { return sp.getBoolean("steps_on", false); }
    public void stepsOn(boolean v) { sp.edit().putBoolean("steps_on", v).apply(); }
    public long stepBase() { return sp.getLong("step_base", -1L); }
    public void stepBase(long v) { sp.edit().putLong("step_base", v).apply(); }
    public long stepCur() { return sp.getLong("step_cur", 0L); }
    public void stepCur(long v) { sp.edit().putLong("step_cur", v).apply(); }
    public String stepBaseDay() { return sp.getString("step_base_day", ""); }
    public void stepBaseDay(String v) { sp.edit().putString("step_base_day", v == null ? "" : v).apply(); }
    public int stepsYesterday() { return sp.getInt("steps_y", -1); }
    public void stepsYesterday(int v) { sp.edit().putInt("steps_y", v).apply(); }
    public int stepsPraised() { return sp.getInt("steps_praised", 0); }
    public void stepsPraised(int v) { sp.edit().putInt("steps_praised", v).apply(); }

    /* ===== 早安 · 晚安 ===== */
    public boolean morningOn() { return sp.getBoolean("morning_on", false); }
    public void morningOn(boolean v) { sp.edit().putBoolean("morning_on", v).apply(); }
    public int morningHour() { return sp.getInt("morning_h", 8); }
    public void morningHour(int v) { sp.edit().putInt("morning_h", v).apply(); }

    public boolean nightOn() { return sp.getBoolean("night_on", false); }
    public void nightOn(boolean v) { sp.edit().putBoolean("night_on", v).apply(); }
    public int nightHour() { return sp.getInt("night_h", 23); }
    public void nightHour(int v) { sp.edit().putInt("night_h", v).apply(); }
    public boolean nightQuiet() { return sp.getBoolean("night_quiet", true); }
    public void nightQuiet(boolean v) { sp.edit().putBoolean("night_quiet", v).apply(); }

    public String ritualDay() { return sp.getString("ritual_day", ""); }
    public void ritualDay(String v) { sp.edit().putString("ritual_day", v == null ? "" : v).apply(); }

    /* ===== 充电 ===== */
    public long plugAt() { return sp.getLong("plug_at", 0L); }
    public void plugAt(long v) { sp.edit().putLong("plug_at", v).apply(); }
    public String battDay() { return sp.getString("batt_day", ""); }
    public void battDay(String v) { sp.edit().putString("batt_day", v == null ? "" : v).apply(); }
    public int battCnt() { return sp.getInt("batt_cnt", 0); }
    public void setBattCnt(int v) { sp.edit().putInt("batt_cnt", v).apply(); }
    public long battMs() { return sp.getLong("batt_ms", 0L); }
    public void setBattMs(long v) { sp.edit().putLong("batt_ms", v).apply(); }
    public int batteryFullAt() { return sp.getInt("batt_full_at", 90); }
    public void setBatteryFullAt(int v) { sp.edit().putInt("batt_full_at", v).apply(); }
    public int batteryLowAt() { return sp.getInt("batt_low_at", 20); }
    public void setBatteryLowAt(int v) { sp.edit().putInt("batt_low_at", v).apply(); }
    public String fullToldDay() { return sp.getString("batt_full_told", ""); }
    public void fullToldDay(String v) { sp.edit().putString("batt_full_told", v == null ? "" : v).apply(); }
    public String lowToldDay() { return sp.getString("batt_low_told", ""); }
    public void lowToldDay(String v) { sp.edit().putString("batt_low_told", v == null ? "" : v).apply(); }

    /* ===== 已提醒过的待办 id（逗号分隔） ===== */
    public boolean todoTold(long id) {
        String told = sp.getString("todo_told", "");
        return !told.isEmpty() && ("," + told + ",").contains("," + id + ",");
    }
    public void todoTold(long id, boolean on) {
        String told = sp.getString("todo_told", "");
        String want = "," + id + ",";
        if (on) {
            if (("," + told + ",").contains(want)) return;
            ArrayList<String> l = told.isEmpty() ? new ArrayList<String>()
                    : new ArrayList<String>(Arrays.asList(told.split(",")));
            l.add(String.valueOf(id));
            while (l.size() > 80) l.remove(0); // 只保留最近 80 个
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < l.size(); i++) { if (i > 0) sb.append(","); sb.append(l.get(i)); }
            told = sb.toString();
        } else {
            if (!("," + told + ",").contains(want)) return;
            told = ("," + told + ",").replace(want, ",");
            told = told.length() > 2 ? told.substring(1, told.length() - 1) : "";
        }
        sp.edit().putString("todo_told", told).apply();
    }

    /* ===== 服务端账号（同步写入） ===== */
    public String npToken() { return sp.getString("np_token", ""); }
    public void npToken(String v) { sp.edit().putString("np_token", v == null ? "" : v).commit(); }
    public int npUid() { return sp.getInt("np_uid", 0); }
    public void npUid(int v) { sp.edit().putInt("np_uid", v).commit(); }
    public String npNick() { return sp.getString("np_nick", ""); }
    public void npNick(String v) { sp.edit().putString("np_nick", v == null ? "" : v).commit(); }
    public int npLastId() { return sp.getInt("np_last_id", 0); }
    public void npLastId(int v) { sp.edit().putInt("np_last_id", v).commit(); }
    public String npLastNick() { return sp.getString("np_last_nick", ""); }
    public void npLastNick(String v) { sp.edit().putString("np_last_nick", v == null ? "" : v).commit(); }
    public int npUnread() { return sp.getInt("np_unread", 0); }
    public void npUnread(int v) { sp.edit().putInt("np_unread", v < 0 ? 0 : v).commit(); }
    public int npLastFrom() { return sp.getInt("np_last_from", 0); }
    public void npLastFrom(int v) { sp.edit().putInt("np_last_from", v).commit(); }
    public String npLastFromNick() { return sp.getString("np_last_from_nick", ""); }
    public void npLastFromNick(String v) { sp.edit().putString("np_last_from_nick", v == null ? "" : v).commit(); }
    public int npApplies() { return sp.getInt("np_applies", 0); }
    public void npApplies(int v) { sp.edit().putInt("np_applies", v < 0 ? 0 : v).commit(); }
    public boolean npPrimed() { return sp.getBoolean("np_primed", false); }
    public void npPrimed(boolean v) { sp.edit().putBoolean("np_primed", v).commit(); }
    /** 未发出的留言草稿，与对象 uid 绑定 */
    public int npDraftUid() { return sp.getInt("np_draft_uid", 0); }
    public String npDraft() { return sp.getString("np_draft", ""); }
    public void npDraft(int uid, String text) {
        sp.edit().putInt("np_draft_uid", uid).putString("np_draft", text == null ? "" : text).apply();
    }
    public String emojiFav() { return sp.getString("emoji_fav", ""); }
    public void emojiFav(String v) { sp.edit().putString("emoji_fav", v == null ? "" : v).apply(); }

    /* ===== 更新检查 ===== */
    public String npUpDay() { return sp.getString("np_up_day", ""); }
    public void npUpDay(String v) { sp.edit().putString("np_up_day", v == null ? "" : v).apply(); }
    public int npUpSkip() { return sp.getInt("np_up_skip", 0); }
    public void npUpSkip(int v) { sp.edit().putInt("np_up_skip", v).apply(); }
    public int npNewCode() { return sp.getInt("np_new_code", 0); }
    public String npNewName() { return sp.getString("np_new_name", ""); }
    public String npNewNote() { return sp.getString("np_new_note", ""); }
    public String npNewTime() { return sp.getString("np_new_time", ""); }
    public String npNewUrl() { return sp.getString("np_new_url", ""); }
    public long npNewSize() { return sp.getLong("np_new_size", 0L); }
    public boolean npNewForce() { return sp.getBoolean("np_new_force", false); }
    public void npNewSave(int code, String name, String note, String time, String url, long size, boolean force) {
        sp.edit().putInt("np_new_code", code).putString("np_new_name", name == null ? "" : name)
                .putString("np_new_note", note == null ? "" : note).putString("np_new_time", time == null ? "" : time)
                .putString("np_new_url", url == null ? "" : url).putLong("np_new_size", size)
                .putBoolean("np_new_force", force).apply();
    }
    public int npUpSeen() { return sp.getInt("np_up_seen", 0); }
    public void npUpSeen(int v) { sp.edit().putInt("np_up_seen", v).apply(); }
    public void npNewClear() {
        sp.edit().remove("np_new_code").remove("np_new_name").remove("np_new_note").remove("np_new_time")
                .remove("np_new_url").remove("np_new_size").remove("np_new_force").apply();
    }

    /** 设备标识：首次读取时生成并保存 */
    public String npDev() {
        String d = sp.getString("np_dev", "");
        if (d.isEmpty()) {
            d = UUID.randomUUID().toString().substring(0, 18);
            sp.edit().putString("np_dev", d).apply();
        }
        return d;
    }
    public void npClear() {
        sp.edit().putString("np_token", "").putInt("np_uid", 0).putString("np_nick", "").putInt("np_last_id", 0)
                .putInt("np_unread", 0).putInt("np_last_from", 0)
                .putString("np_last_from_nick", "")
                .putInt("np_applies", 0).putBoolean("np_primed", false).commit();
    }
    public String npQuick() { return sp.getString("np_quick", ""); }
    public void npQuick(String v) { sp.edit().putString("np_quick", v == null ? "" : v).apply(); }
    public boolean npLoggedIn() { return !npToken().isEmpty() && npUid() > 0; }
}
