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

/**
 * 替主人记着有期限的正事：保修、证件有效期、会员、票券这些。
 * 记的是「从哪天起算、保几个月」，到期日算出来。
 * 进了每种类型的提醒窗口就提一句，提前处理，不是等过期了才说。
 *
 * 全本地存储。
 * 存储格式：id\x02name\x02kind\x02fromAt\x02months\x02note，按 \x03 分行。
 */
public final class Guard {
    private Guard(){}
    private static final String NAME="nova_pet_guard";
    private static final String LIST="list";
    private static final String fieldSeparator = Character.toString('\u0002');
    private static final String rowSeparator = Character.toString('\u0003');

    public static final int K_WARRANTY=0,K_ID=1,K_MEMBER=2,K_TICKET=3,K_OTHER=4;
    public static final String[] KIND={"保修","证件","会员","票券","别的"};
    public static final String[] KIND_EM={"\ud83d\udee1\ufe0f","\ud83e\udeaa","\ud83d\udcb3","\ud83c\udf9f\ufe0f","\ud83d\udccc"};
    /** 默认提醒窗口（天）：保修 30、证件 60、会员 7、票券 3、别的 14 */
    public static final int[] LEAD={30,60,7,3,14};

    public static final class G{
        public long id;
        public String name="";
        public int kind=K_WARRANTY;
        public long fromAt;
        public int months;
        public String note="";
        /** 这件的到期时刻：起算日 + 月数 */
        public long expireAt(){
            Calendar c=Calendar.getInstance();
            c.setTimeInMillis(fromAt);
            c.add(Calendar.MONTH,months);
            return c.getTimeInMillis();
        }
        /** 离到期还几天（负 = 已过期几天） */
        public int daysLeft(){
            return daysBetween(System.currentTimeMillis(),expireAt());
        }
        public boolean expired(){return daysLeft()<0;}
        public String nameText(){return name==null||name.isEmpty()?"没写名字":name;}
        public String kindText(){return kind>=0&&kind<KIND.length?KIND[kind]:KIND[K_OTHER];}
        /**「2 年，到 2026/3/2」这种说法，12 个月以上折成年。*/
        public String spanText(){
            StringBuilder sb=new StringBuilder();
            if(months>=12&&months%12==0)sb.append(months/12).append(" 年");
            else if(months>=12)sb.append(months/12).append(" 年 ").append(months%12).append(" 个月");
            else sb.append(months).append(" 个月");
            sb.append("，到 ").append(fmtDay(expireAt()));
            return sb.toString();
        }
        /** 到期的话：「还剩 N 天」、「就是今天」或「过了 N 天」*/
        public String leftText(){
            int d=daysLeft();
            if(d<0)return "过了 "+(-d)+" 天";
            if(d==0)return "就是今天";
            return "还剩 "+d+" 天";
        }
    }

    private static SharedPreferences p(Context c){return c.getSharedPreferences(NAME,Context.MODE_PRIVATE);}
    private static long LAST_ID=0L;
    private static synchronized long newId(){long t=System.currentTimeMillis();if(t<=LAST_ID)t=LAST_ID+1;LAST_ID=t;return t;}
    private static String today(){return new SimpleDateFormat("yyyyMMdd",Locale.CHINA).format(new Date());}
    private static String clean(String s){
        if(s==null)return "";
        return s.replace(fieldSeparator," ").replace(rowSeparator," ").trim();
    }
    private static String fmtDay(long ms){return new SimpleDateFormat("yyyy/M/d",Locale.CHINA).format(new Date(ms));}
    private static int daysBetween(long a,long b){
        Calendar ca=Calendar.getInstance();ca.setTimeInMillis(a);ca.set(Calendar.HOUR_OF_DAY,0);ca.set(Calendar.MINUTE,0);ca.set(Calendar.SECOND,0);ca.set(Calendar.MILLISECOND,0);
        Calendar cb=Calendar.getInstance();cb.setTimeInMillis(b);cb.set(Calendar.HOUR_OF_DAY,0);cb.set(Calendar.MINUTE,0);cb.set(Calendar.SECOND,0);cb.set(Calendar.MILLISECOND,0);
        return (int)Math.round((cb.getTimeInMillis()-ca.getTimeInMillis())/86400000.0);
    }

    // ===== 取数 =====

    public static List<G> all(Context c){
        List<G> out=new ArrayList<>();
        String raw=p(c).getString(LIST,"");
        if(raw.isEmpty())return out;
        for(String r:raw.split(rowSeparator)){
            String[] f=r.split(fieldSeparator,-1);
            if(f.length<6)continue;
            G d=new G();
            try{d.id=Long.parseLong(f[0]);}catch(Exception e){continue;}
            d.name=f[1];
            try{d.kind=Integer.parseInt(f[2]);}catch(Exception e){d.kind=K_OTHER;}
            if(d.kind<0||d.kind>=KIND.length)d.kind=K_OTHER;
            try{d.fromAt=Long.parseLong(f[3]);d.months=Integer.parseInt(f[4]);}catch(Exception e){continue;}
            if(d.months<1)d.months=1;
            d.note=f[5];
            out.add(d);
        }
        // 快到期的在前（已过期的压到最后）
        Collections.sort(out,new Comparator<G>(){
            @Override public int compare(G a,G b){
                boolean ea=a.expired(),eb=b.expired();
                if(ea!=eb)return ea?1:-1;
                return a.expireAt()<b.expireAt()?-1:(a.expireAt()>b.expireAt()?1:0);
            }
        });
        return out;
    }

    /** 还没过期的（在保/有效的） */
    public static List<G> live(Context c){
        List<G> res=new ArrayList<>();
        for(G d:all(c))if(!d.expired())res.add(d);
        return res;
    }

    /** 已过期的 */
    public static List<G> expired(Context c){
        List<G> res=new ArrayList<>();
        for(G d:all(c))if(d.expired())res.add(d);
        return res;
    }

    // ===== 写数 =====

    /** 记一件新的。fromAt 起算时刻（<=0 取现在）；months 保几个月（<1 按 1 算） */
    public static synchronized G add(Context c,String name,int kind,long fromAt,int months,String note){
        G d=new G();
        d.id=newId();
        d.name=clean(name);
        d.kind=(kind>=0&&kind<KIND.length)?kind:K_OTHER;
        d.fromAt=fromAt>0?fromAt:System.currentTimeMillis();
        d.months=months>=1?months:1;
        d.note=clean(note);
        List<G> all=all(c);
        all.add(d);
        save(c,all);
        try{Bus.good(c,"guard_add",0);}catch(Exception ignore){}
        try{Trace.add(c,KIND_EM[d.kind],"记下一份"+d.kindText()+"："+d.nameText()+"　"+d.spanText());}catch(Exception ignore){}
        return d;
    }

    /** 编辑一件的期限（改起算日 / 修正月数，不改名、不改类型）*/
    public static synchronized void retune(Context c,long id,long newFrom,int newMonths){
        List<G> all=all(c);
        for(G d:all){
            if(d.id==id){
                if(newFrom>0)d.fromAt=newFrom;
                if(newMonths>=1)d.months=newMonths;
                save(c,all);
                return;
            }
        }
    }

    /** 续期：在原到期日上再加 addMonths 个月（起算日不变，months += addMonths）*/
    public static synchronized void extend(Context c,long id,int addMonths){
        List<G> all=all(c);
        for(G d:all){
            if(d.id==id){
                d.months+=addMonths;
                save(c,all);
                return;
            }
        }
    }

    public static synchronized void remove(Context c,long id){
        List<G> all=all(c);
        List<G> keep=new ArrayList<>();
        for(G d:all)if(d.id!=id)keep.add(d);
        save(c,keep);
    }

    private static synchronized void save(Context c,List<G> all){
        StringBuilder sb=new StringBuilder();
        for(G d:all){
            if(sb.length()>0)sb.append(rowSeparator);
            sb.append(d.id).append(fieldSeparator)
              .append(clean(d.name)).append(fieldSeparator)
              .append(d.kind).append(fieldSeparator)
              .append(d.fromAt).append(fieldSeparator)
              .append(d.months).append(fieldSeparator)
              .append(clean(d.note));
        }
        p(c).edit().putString(LIST,sb.toString()).apply();
    }

    // ===== 提醒 =====

    /** 取还没过期、到期最早的一件。没有 -> null。*/
    public static G earliest(Context c){
        List<G> l=live(c);
        return l.isEmpty()?null:l.get(0);
    }

    /** 取一件进了提醒窗口、剩余天数最少的。没有 -> null。*/
    public static G dueSay(Context c){
        List<G> l=live(c);
        G best=null;
        for(G g:l){
            int lead=leadDays(c,g.kind);
            if(g.daysLeft()>lead)continue;
            if(best==null||g.daysLeft()<best.daysLeft())best=g;
        }
        return best;
    }

    /** 宠物那边的提醒口吻 */
    public static String sayText(Context c,G g){
        if(g==null)return null;
        int d=g.daysLeft();
        String tail;
        if(d<=0)tail="就是今天最后一天。还想去用就去用，用不上就让它过去吧。";
        else if(d<=3)tail="只剩 "+d+" 天了，这两天找个空当处理掉。";
        else tail="还有 "+d+" 天。趁它还好使，现在就去排上，别等到最后一天。";
        return g.kindText()+"「"+g.nameText()+"」快到期了，"+tail;
    }

    /** 每种类型的提醒天数；用户没改时用 LEAD 里的默认值 */
    public static int leadDays(Context c,int kind){
        if(kind<0||kind>=LEAD.length)kind=K_OTHER;
        long v=p(c).getLong("lead_"+kind,-1);
        return v<0?LEAD[kind]:(int)v;
    }
    public static void setLeadDays(Context c,int kind,int days){
        p(c).edit().putLong("lead_"+kind,Math.max(0,days)).apply();
    }

    /** 一句话概况。没有在保的 -> 说没记过或都已过期 */
    public static String phrase(Context c){
        G g=earliest(c);
        if(g==null){
            List<G> all=all(c);
            if(all.isEmpty())return "还没记过有期限的东西。";
            return all.size()+" 份期限都过去了，记账本里还留着核对用。";
        }
        int d=g.daysLeft();
        return "最快到期的是"+g.kindText()+"「"+g.nameText()+"」，"+(d<=0?"就是今天。":"还有 "+d+" 天。")+"外头还在保的一共 "+live(c).size()+" 份。";
    }

    /** 一排统计小字。什么都没记 -> null */
    public static String stats(Context c){
        List<G> l=live(c);
        List<G> e=expired(c);
        if(l.isEmpty()&&e.isEmpty())return null;
        StringBuilder sb=new StringBuilder();
        sb.append("在保 ").append(l.size()).append(" 份");
        if(!e.isEmpty())sb.append("　过了 ").append(e.size()).append(" 份");
        int inWin=0;
        for(G g:l)if(g.daysLeft()<=leadDays(c,g.kind))inWin++;
        if(inWin>0)sb.append("　").append(inWin).append(" 份已经进了窗口");
        return sb.toString();
    }

    /** 今天是否已经提醒过 */
    public static boolean toldToday(Context c){return today().equals(p(c).getString("told",""));}
    public static void markTold(Context c){p(c).edit().putString("told",today()).apply();}
}
