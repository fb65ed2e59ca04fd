package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 睡眠记录：灭屏到亮屏之间的时长，按灭屏时的钟点和时长分成夜眠或小憩，
 *  存在本地偏好里，最多留最近 30 笔。 */
public final class Sleep {
 private Sleep(){}

 public static final int KIND_NIGHT = 0;
 public static final int KIND_NAP   = 1;

 private static final long NIGHT_MIN = 45L*60*1000;       // 夜里至少 45 分钟才算一觉
 private static final long NAP_MIN   = 15L*60*1000;       // 不足 15 分钟不算小憩
 private static final long NAP_MAX   = 3L*60*60*1000;     // 超过 3 小时不算小憩
 public static final long GOAL_MS   = 8L*60*60*1000;

 private static final String NAME   = "nova_pet_sleep";
 private static final String RECORD_SEP = "\u0002";   // 条目之间的分隔符
 private static final String FIELD_SEP  = "\u0001";   // 字段之间的分隔符
 private static final int KEEP = 30;

 public static final class S {
  public long start, end, ms;   // ms = end - start，存的时候就算好
  public int kind;
  public String text(){ return durText(ms); }
  public String startText(){ return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(start)); }
  public String endText(){   return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(end)); }
 }

 private static SharedPreferences p(Context c){ return c.getSharedPreferences(NAME, Context.MODE_PRIVATE); }

 /** 把毫秒写成人话，整点时省掉分钟 */
 public static String durText(long ms){
  if(ms <= 0) return "0 分钟";
  long mn = ms / 60000L, h = mn / 60, m = mn % 60;
  if(h <= 0) return m + " 分钟";
  return m == 0 ? (h + " 小时") : (h + " 小时 " + m + " 分");
 }

 // ───── 记录 ─────

 /** 灭屏时记下时刻 */
 public static void noteOff(Context c){
  if(c == null) return;
  p(c).edit().putLong("off_at", System.currentTimeMillis()).apply();
 }

 /** 亮屏时按灭屏那一刻的钟点和时长归类：夜里（19–5 点）灭屏且至少 45 分钟记一觉，
  *  中午（11–15 点）灭屏且在 15 分钟到 3 小时之间记小憩，其余不记 */
 public static void noteOn(Context c){
  if(c == null) return;
  SharedPreferences s = p(c);
  long off = s.getLong("off_at", 0);
  s.edit().remove("off_at").apply();
  if(off <= 0) return;
  long now = System.currentTimeMillis();
  long ms = now - off;
  if(ms <= 0) return;
  Calendar cal = Calendar.getInstance();
  cal.setTimeInMillis(off);
  int h = cal.get(Calendar.HOUR_OF_DAY);
  int kind = -1;
  if(ms >= NIGHT_MIN && (h >= 19 || h <= 5)){ kind = KIND_NIGHT; }
  else if(ms >= NAP_MIN && ms <= NAP_MAX && h >= 11 && h <= 15){ kind = KIND_NAP; }
  if(kind < 0) return;

  List<S> ls = list(c);
  S g = new S();
  g.start = off; g.end = now; g.ms = ms; g.kind = kind;
  ls.add(g);
  Collections.sort(ls, new Comparator<S>(){
   @Override public int compare(S a, S b){
    return a.start < b.start ? -1 : a.start == b.start ? 0 : 1;
   }});
  while(ls.size() > KEEP) ls.remove(0);
  save(c, ls);

  // 早上 5–10 点醒来时报一次起床，每天最多一次
  try{
   int hh = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
   String td = dayKey(System.currentTimeMillis());
   if(hh >= 5 && hh <= 10 && !td.equals(p(c).getString("wake_day", ""))){
    p(c).edit().putString("wake_day", td).apply();
    Bus.good(c, "wake_up", 0);
   }
  }catch(Exception ignore){}
 }

 // ───── 读取 ─────

 public static synchronized List<S> list(Context c){
  List<S> ls = new ArrayList<S>();
  String raw = p(c).getString("list", "");
  if(raw == null || raw.isEmpty()) return ls;
  for(String row: raw.split(RECORD_SEP)){
   if(row.isEmpty()) continue;
   String[] f = row.split(FIELD_SEP, -1);
   if(f.length < 4) continue;
   S g = new S();
   try{
    g.start = Long.parseLong(f[0]);
    g.end   = Long.parseLong(f[1]);
    g.ms    = Long.parseLong(f[2]);
    g.kind  = Integer.parseInt(f[3]);
   }catch(Exception ignore){ continue; }
   ls.add(g);
  }
  return ls;
 }

 private static void save(Context c, List<S> ls){
  StringBuilder sb = new StringBuilder();
  for(S g: ls){
   if(sb.length() > 0) sb.append(RECORD_SEP);
   sb.append(g.start).append(FIELD_SEP).append(g.end).append(FIELD_SEP)
     .append(g.ms).append(FIELD_SEP).append(g.kind);
  }
  p(c).edit().putString("list", sb.toString()).apply();
 }

 private static String dayKey(long ms){
  return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(ms));
 }

 /** 一笔睡眠记在哪一天：中午前醒的记在醒来那天，否则记在前一天 */
 private static String wakeDayKey(S g){
  Calendar w = Calendar.getInstance(); w.setTimeInMillis(g.end);
  if(w.get(Calendar.HOUR_OF_DAY) < 12) return dayKey(g.end);
  w.add(Calendar.DAY_OF_YEAR, -1); return dayKey(w.getTimeInMillis());
 }

 /** 最近那一觉：归在今天的夜眠；没有就取最后一笔夜眠，前提是它结束还不到 20 小时 */
 public static S lastNight(Context c){
  List<S> ls = list(c);
  if(ls.isEmpty()) return null;
  String today = dayKey(System.currentTimeMillis());
  S fallback = null;
  for(S g: ls){
   if(g.kind != KIND_NIGHT) continue;
   fallback = g;
   if(today.equals(wakeDayKey(g))) return g;
  }
  long now = System.currentTimeMillis();
  return fallback != null && (now - fallback.end) < 20L*60*60*1000 ? fallback : null;
 }

 /** 今天已经记到的小憩共几毫秒 */
 public static long todayNapMs(Context c){
  String d = dayKey(System.currentTimeMillis()); long s = 0;
  for(S g: list(c)) if(g.kind == KIND_NAP && d.equals(dayKey(g.end))) s += g.ms;
  return s;
 }

 /** 最近 n 天（含今天）每天最长一觉夜眠的毫秒数，从远到近。无记录的填 0。 */
 public static long[] recent(Context c, int n){
  long[] out = new long[n];
  List<String> days = new ArrayList<String>();
  Calendar cal = Calendar.getInstance();
  for(int i = n - 1; i >= 0; i--){
   Calendar d = Calendar.getInstance();
   d.setTimeInMillis(cal.getTimeInMillis());
   d.add(Calendar.DAY_OF_YEAR, -i);
   days.add(dayKey(d.getTimeInMillis()));
  }
  for(S g: list(c)){
   if(g.kind != KIND_NIGHT) continue;
   String k = wakeDayKey(g);   // 按醒的那天算
   for(int j = 0; j < days.size(); j++) if(days.get(j).equals(k)){
    out[j] = Math.max(out[j], g.ms); break;
   }
  }
  return out;
 }

 /** 近 n 天里有夜眠记录的天数平均，毫秒；一笔也没有返回 -1 */
 public static long avg(Context c, int n){
  long[] r = recent(c, n); long sum = 0; int k = 0;
  for(long v: r) if(v > 0){ sum += v; k++; }
  return k == 0 ? -1 : sum / k;
 }

 // ───── 呈现 ─────

 /** 关于最近那一觉的一句话；没有记录返回 null */
 public static String phrase(Context c){
  S g = lastNight(c);
  if(g == null) return null;
  int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
  String who = h < 5 ? "这一觉" : "昨晚";
  String s = who + "睡了 " + g.text();
  long delta = g.ms - GOAL_MS;
  if(delta > 60L*60*1000) s += "，睡得挺足";
  else if(delta < -90L*60*1000) s += "，比平常少睡了不少，今天早点睡？";
  else if(delta < -60L*60*1000) s += "，稍微欠了一点";
  return s;
 }

 /** 最近那一觉的时长，没有记录时给出提示 */
 public static String statusText(Context c){
  S g = lastNight(c);
  return g == null ? "还没记录" : g.text();
 }
}
