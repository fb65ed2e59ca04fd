package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class Ledger {
    private Ledger() {}

    public static final int C_IN=9;
    public static final int C_FOOD=0, C_MOVE=1, C_DAILY=2, C_FUN=3, C_MED=4, C_WEAR=5, C_STUDY=6, C_GIFT=7, C_OTHER=8;
    public static final String[] CAT = {"吃饭","交通","日用","玩","看病","穿戴","学习","人情","杂项","进账"};
    public static final String[] CAT_EM = {"🍜","🚌","🧳","🎮","💊","👕","📚","🎁","📦","💰"};
    private static final String NAME="nova_pet_ledger", SEP1="\u0001", SEP2="\u0002";
    private static final int MAX=800;

    public static final class R {
        public long id;
        public long ts;
        public long cents;
        public int cat;        // C_IN = income, else expense
        public String note = "";
        public boolean income(){ return cat==C_IN; }
        public String money(){ return fmt(cents); }
        public String timeText(){
            Calendar c=Calendar.getInstance(), n=Calendar.getInstance();
            c.setTimeInMillis(ts); n.setTimeInMillis(System.currentTimeMillis());
            boolean today = c.get(Calendar.DAY_OF_YEAR)==n.get(Calendar.DAY_OF_YEAR) && c.get(Calendar.YEAR)==n.get(Calendar.YEAR);
            return today ? new SimpleDateFormat("HH:mm",Locale.CHINA).format(new Date(ts))
                         : new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA).format(new Date(ts));
        }
    }

    private static SharedPreferences prefs(Context c){ return c.getSharedPreferences(NAME, 0); }

    public static synchronized List<R> list(Context c){
        List<R> out=new ArrayList<>();
        String raw=prefs(c).getString("list","");
        if(raw==null||raw.isEmpty()) return out;
        for(String rec:raw.split(SEP2)) {
            if(rec.isEmpty()) continue;
            String[] f=rec.split(SEP1,-1);
            if(f.length<4) continue;
            R r=new R();
            try{ r.id=Long.parseLong(f[0]); r.ts=Long.parseLong(f[1]); r.cents=Long.parseLong(f[2]); }catch(Exception e){ continue; }
            try{ r.cat=Integer.parseInt(f[3]); }catch(Exception e){ r.cat=C_OTHER; }
            if(r.cat<0||r.cat>=CAT.length) r.cat=C_OTHER;
            r.note=f.length>4?f[4]:"";
            out.add(r);
        }
        return out;
    }

    private static void save(Context c, List<R> l){
        StringBuilder sb=new StringBuilder();
        for(R r:l){
            if(sb.length()>0) sb.append(SEP2);
            sb.append(r.id).append(SEP1).append(r.ts).append(SEP1).append(r.cents)
              .append(SEP1).append(r.cat).append(SEP1).append(r.note.replace(SEP1," ").replace(SEP2," ").replace("\n"," "));
        }
        prefs(c).edit().putString("list",sb.toString()).apply();
    }

    /** cat: C_IN 为进账，其余为花费 */
    public static synchronized R add(Context c, long cents, int cat, String note){
        if(cents<=0) return null;
        List<R> l=list(c);
        R r=new R();
        r.id=System.currentTimeMillis();
        while(idExists(l, r.id)) r.id++;   // 避免同毫秒冲突
        r.ts=System.currentTimeMillis();
        r.cents=cents;
        r.cat=cat;
        r.note=note==null?"":note.trim();
        l.add(0,r);
        while(l.size()>MAX) l.remove(l.size()-1);
        save(c,l);
        try{ Bus.good(c,"money_spend",1);}catch(Exception ignore){}
        try{ Trace.add(c,cat==C_IN?"💰":CAT_EM[Math.max(0,Math.min(CAT_EM.length-1,cat))],(cat==C_IN?"进账 ":"花了 ")+fmt(cents)+(r.note.isEmpty()?"":" · "+r.note)); }catch(Exception ignore){}
        return r;
    }

    private static boolean idExists(List<R> l, long id){ for(R r:l) if(r.id==id) return true; return false; }

    public static synchronized void remove(Context c, long id){
        List<R> l=list(c);
        for(int i=0;i<l.size();i++) if(l.get(i).id==id){ l.remove(i); break; }
        save(c,l);
    }

    private static String monthKey(long ts){ return new SimpleDateFormat("yyyyMM",Locale.CHINA).format(new Date(ts)); }
    private static String dayKey(long ts){ return new SimpleDateFormat("yyyyMMdd",Locale.CHINA).format(new Date(ts)); }

    /** 今日花费（不含进账） */
    public static long todayOut(Context c){
        String tk=dayKey(System.currentTimeMillis()); long s=0;
        for(R r:list(c)) if(r.cat!=C_IN && tk.equals(dayKey(r.ts))) s+=r.cents;
        return s;
    }

    /** 本月 {花费, 进账} */
    public static long[] month(Context c){
        String m=monthKey(System.currentTimeMillis()); long out=0,in=0;
        for(R r:list(c)) if(m.equals(monthKey(r.ts))) { if(r.cat==C_IN) in+=r.cents; else out+=r.cents; }
        return new long[]{out,in};
    }

    /** 最近 n 天每天花费（从旧到新），仅花费 */
    public static long[] recent(Context c,int n){
        long[] out=new long[n];
        Calendar cal=Calendar.getInstance(); cal.add(Calendar.DAY_OF_YEAR,-(n-1));
        String[] keys=new String[n];
        for(int i=0;i<n;i++){ keys[i]=dayKey(cal.getTimeInMillis()); cal.add(Calendar.DAY_OF_YEAR,1); }
        for(R r:list(c)){
            if(r.cat==C_IN) continue;
            String d=dayKey(r.ts);
            for(int i=0;i<n;i++) if(keys[i].equals(d)) out[i]+=r.cents;
        }
        return out;
    }

    /** 本月各分类花费 */
    public static long[] catStats(Context c){
        long[] out=new long[CAT.length];
        String m=monthKey(System.currentTimeMillis());
        for(R r:list(c)) if(r.cat!=C_IN && m.equals(monthKey(r.ts))) out[r.cat]+=r.cents;
        return out;
    }

    public static long budget(Context c){ return prefs(c).getLong("budget",0); }
    public static void setBudget(Context c, long cents){ prefs(c).edit().putLong("budget",Math.max(0,cents)).apply(); }

    public static String fmt(long cents){ return new DecimalFormat("0.##").format(cents/100.0); }

    public static String brief(Context c){
        long t=todayOut(c); long[] m=month(c);
        if(t<=0&&m[0]<=0) return "还没记过一笔";
        if(t<=0) return "今天还没花钱 · 本月 "+fmt(m[0]);
        return "今天 "+fmt(t)+" · 本月 "+fmt(m[0]);
    }

    /** 一两句本月观察（本月没花费就 null） */
    public static String monthPhrase(Context c){
        long[] m=month(c); if(m[0]<=0) return null;
        long bud=budget(c);
        StringBuilder sb=new StringBuilder("这个月花了 "+fmt(m[0]));
        if(m[1]>0) sb.append("，进账 ").append(fmt(m[1]));
        sb.append("。");
        if(bud>0){
            long left=bud-m[0];
            if(left>=0){
                int dayLeft=daysLeftInMonth();
                sb.append("预算还剩 ").append(fmt(left));
                if(dayLeft>0) sb.append("，撑到月底每天还能花 ").append(fmt(left/dayLeft));
                sb.append("。");
            } else {
                sb.append("超出预算 ").append(fmt(-left)).append("，剩下的日子省着点。");
            }
        }
        return sb.toString();
    }

    private static int daysLeftInMonth(){
        Calendar c=Calendar.getInstance();
        int last=c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int today=c.get(Calendar.DAY_OF_MONTH);
        return Math.max(0,last-today);
    }
}
