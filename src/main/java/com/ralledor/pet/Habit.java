package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 替主人记「今天做了没」的习惯卡片。
 * 点一下算今天完成，再点取消。每天一个 key = yyyyMMdd。
 * 连续打卡天数从今天（今天没做则从昨天）往回数。
 *
 * 全本地存储。持久化用 \x02 分卡片 + \x01 分字段，免得名字里带逗号分号就乱。
 */
public final class Habit {
    private Habit(){}
    private static final String NAME="nova_pet_habit";
    private static final String fieldSeparator = "\u0001";
    private static final String rowSeparator = "\u0002";
    public static final class H{
        public long id;
        public String emoji;
        public String name;
        public String days="";
        public boolean done;
        public int streak; // 连着今天往回数
        public int total;  // 累计打了多少天
    }

    private static SharedPreferences p(Context c){return c.getSharedPreferences(NAME,Context.MODE_PRIVATE);}
    public static String todayKey(){
        return Ui.dayKey();
    }
    private static String dayKey(int offsetDays){
        Calendar c=Calendar.getInstance();c.add(Calendar.DAY_OF_YEAR,offsetDays);
        return new SimpleDateFormat("yyyyMMdd",Locale.CHINA).format(c.getTime());
    }

    public static synchronized List<H> list(Context c){
        List<H> out=new ArrayList<>();
        String raw=p(c).getString("list","");
        if(raw==null||raw.isEmpty())return out;
        String today=todayKey();
        String yesterday=dayKey(-1);
        for(String rec:raw.split(rowSeparator)){
            if(rec.isEmpty())continue;
            String[] f=rec.split(fieldSeparator,-1);
            if(f.length<3)continue;
            H h=new H();
            try{h.id=Long.parseLong(f[0]);}catch(Exception e){continue;}
            h.emoji=f[1];h.name=f[2];
            h.days=f.length>3?f[3]:"";
            h.done=contains(h.days,today);
            // 连续天数：今天做了从今天起数，没做就从昨天起数
            h.streak=countBack(h.days,h.done?today:yesterday);
            h.total=h.days.isEmpty()?0:h.days.split("-").length;
            out.add(h);
        }
        return out;
    }

    private static boolean contains(String days,String day){
        return !days.isEmpty()&&("-"+days+"-").contains("-"+day+"-");
    }

    /** 从 fromDay 往回数连续打卡的天数，遇到没打卡的天就停 */
    private static int countBack(String days,String fromDay){
        if(days.isEmpty())return 0;
        int n=0;
        try{
            SimpleDateFormat f=new SimpleDateFormat("yyyyMMdd",Locale.CHINA);
            Calendar c=Calendar.getInstance();c.setTime(f.parse(fromDay));
            while(contains(days,f.format(c.getTime()))){
                n++;c.add(Calendar.DAY_OF_YEAR,-1);
                if(n>3700)break; // 兜底上限(约 10 年)
            }
        }catch(Exception ignore){}
        return n;
    }

    private static void save(Context c,List<H> l){
        StringBuilder sb=new StringBuilder();
        for(H h:l){
            if(sb.length()>0)sb.append(rowSeparator);
            sb.append(h.id).append(fieldSeparator).append(h.emoji).append(fieldSeparator)
              .append(h.name.replace(fieldSeparator," ").replace(rowSeparator," ")).append(fieldSeparator)
              .append(h.days);
        }
        p(c).edit().putString("list",sb.toString()).apply();
    }

    /** 加一张新的，上限 20 张。返回新卡；已满或名字为空返回 null。*/
    public static synchronized H add(Context c,String emoji,String name){
        List<H> l=list(c);
        if(l.size()>=20)return null;
        H h=new H();
        h.id=System.currentTimeMillis();
        h.emoji=emoji==null||emoji.isEmpty()?"✅":emoji;
        h.name=name==null?"":name.trim();
        if(h.name.isEmpty())return null;
        if(h.name.length()>12)h.name=h.name.substring(0,12);
        l.add(h);
        save(c,l);
        return h;
    }

    public static synchronized void remove(Context c,long id){
        List<H> l=list(c);
        for(int i=0;i<l.size();i++){
            if(l.get(i).id==id){l.remove(i);break;}
        }
        save(c,l);
    }

    /** 翻转今天做了没。返回 0=取消；>=1=完成，值是连击天数；-1=没有这张卡 */
    public static synchronized int toggle(Context c,long id){
        List<H> l=list(c);
        String today=todayKey();
        for(H h:l){
            if(h.id!=id)continue;
            if(contains(h.days,today)){
                h.days=removeDay(h.days,today);
                save(c,l);
                return 0;
            }
            h.days=h.days.isEmpty()?today:(h.days+"-"+today);
            // 截断太长的历史(>400 天留最新)
            String[] a=h.days.split("-");
            if(a.length>400){
                StringBuilder sb=new StringBuilder();
                for(int i=a.length-400;i<a.length;i++){if(sb.length()>0)sb.append("-");sb.append(a[i]);}
                h.days=sb.toString();
            }
            save(c,l);
            int streak=countBack(h.days,today);
            // 完成才记一条痕迹；取消不记
            try{Trace.add(c,"✅","「"+h.name+"」打了卡"+(streak>1?"，连着 "+streak+" 天了":""));}catch(Exception ignore){}
            return streak;
        }
        return -1;
    }

    private static String removeDay(String days,String day){
        StringBuilder sb=new StringBuilder();
        for(String d:days.split("-")){
            if(d.isEmpty()||d.equals(day))continue;
            if(sb.length()>0)sb.append("-");
            sb.append(d);
        }
        return sb.toString();
    }

    /** 今天没点的卡的名字列表 */
    public static java.util.List<String> undoneToday(Context c){
        java.util.List<String> out=new java.util.ArrayList<>();
        for(H h:list(c)){
            if(!h.done)out.add(h.name);
        }
        return out;
    }

    /** 今天的进度文字。没卡 -> 「还没建习惯」。*/
    public static String summary(Context c){
        List<H> l=list(c);
        if(l.isEmpty())return "还没建习惯";
        int done=0,best=0;
        for(H h:l){if(h.done)done++;if(h.streak>best)best=h.streak;}
        String s="今天 "+done+"/"+l.size();
        if(best>1)s+=" · 最长连击 "+best+" 天";
        return s;
    }
}
