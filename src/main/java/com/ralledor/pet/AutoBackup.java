/*
 * Decides when a periodic backup is due, runs it on a background thread and records the outcome in
 * `Prefs`; `Backup.exportBytes` produces the actual data. `maybeRun` checks, in order: that the
 * feature is enabled, that no run is active, that a usable destination exists, and that the due or
 * retry time has passed. It then starts a thread that calls `runOnce`. `runOnce` writes the file
 * through `LuluStore` and/or uploads it through `NovaNet`, and every path ends in `settle`, which
 * stores the success and failure times that the next `maybeRun` reads. The remaining methods are
 * thin `Prefs` accessors plus `describe`, which builds a one-line status summary.
 */
package com.ralledor.pet;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

/** 定期自动备份——每 N 天在后台线程打一份资料包，存到手机和/或传到服务器。
 *
 *  备份逻辑真正在 Backup。这里只管"够没够期、做没做成、记在哪儿"。 */
public final class AutoBackup {
    private AutoBackup(){}

    /** 备份去处——同一份资料包往哪儿放。 */
    public static final int TO_PHONE = 0;   // 只存到手机
    public static final int TO_NET   = 1;   // 只传到服务器
    public static final int TO_BOTH  = 2;   // 两个都要

    /**
     * The getter and setter share a name and differ only in their parameters.
     */
    public static boolean on(Context c){ return new Prefs(c).autoBackupOn(); }
    public static void on(Context c, boolean v){ new Prefs(c).autoBackupOn(v); }

    /** 自动备份存放位置的 URI 字符串。没选过是空串。 */
    public static String uriStr(Context c){ return new Prefs(c).autoBackupUri(); }
    /**
     * A null URI is stored as the empty string, which is what `hasUri` treats as "none chosen".
     */
    public static void setUri(Context c, Uri u){ new Prefs(c).autoBackupUri(u==null? "": u.toString()); }
    public static boolean hasUri(Context c){ return !uriStr(c).isEmpty(); }

    /** 有没有地方放：手机上的文件夹，或单独选过的位置。 */
    public static boolean hasPlace(Context c){
        return LuluStore.hasDir(c) || hasUri(c);
    }

    /** 备份往哪儿。不认识的值按存服务器算。 */
    public static int target(Context c){
        // Stored values outside 0..2 read as `TO_NET`; for example, a stored 5 returns 1.
        int t = new Prefs(c).autoBackupTarget();
        return (t<TO_PHONE || t>TO_BOTH)? TO_NET : t;
    }
    public static void target(Context c, int t){ new Prefs(c).autoBackupTarget(t); }

    public static String targetName(int t){
        // Any value other than 0 or 1 gets the combined name, including out-of-range values.
        return t==TO_PHONE? "存到手机" : (t==TO_NET? "存到服务器" : "手机 + 服务器");
    }

    /** 这个去处要不要往手机放 / 要不要往服务器传。 */
    public static boolean wantsPhone(int t){ return t==TO_PHONE || t==TO_BOTH; }
    public static boolean wantsNet(int t){ return t==TO_NET  || t==TO_BOTH; }

    public static int days(Context c){
        int d = new Prefs(c).autoBackupDays();
        // Values below 1 read as 3 days.
        return d<1? 3 : d;
    }
    /**
     * Clamps the interval to 1..60 days; for example, 0 stores 1 and 90 stores 60.
     */
    public static void days(Context c, int d){ if(d<1)d=1; if(d>60)d=60; new Prefs(c).autoBackupDays(d); }

    /** 上次成功备份的时刻，0=从没成功过。 */
    public static long lastAt(Context c){ return new Prefs(c).autoBackupAt(); }

    /** 有没有备份线程在跑。 */
    private static volatile boolean busy = false;

    /** 到期了就在后台线程做一次；起了线程返回 true。 */
    public static boolean maybeRun(Context c){
        try{
            Prefs p = new Prefs(c);
            if(!p.autoBackupOn()) return false;
            // The `busy` flag stops a second backup thread while one is running; it is cleared in
            // the thread's `finally` block.
            if(busy) return false;

            int t = target(c);
            // A destination counts only if it can actually be used. With `TO_BOTH` and no login,
            // only the phone copy is made; with `TO_NET` and no login, nothing runs.
            final boolean phone = wantsPhone(t) && LuluStore.hasDir(c);
            final boolean net   = wantsNet(t)   && p.npLoggedIn();
            if(!phone && !net) return false;          // 哪儿都没地方放——别空跑

            long now = System.currentTimeMillis();
            long last = p.autoBackupAt();
            long fail = p.autoBackupFailAt();

            // The interval applies only when no failure is on record. With 3 days, a success 2
            // days ago skips the run, and a last time of 0 (never succeeded) runs at once.
            if(fail==0L && last>0L && (now-last) < (long)days(c)*86400000L) return false;   // 还没到期
            // A failure record takes precedence over the interval: a failure 10 minutes ago skips
            // the run, and one 40 minutes ago runs even if the last success was yesterday.
            if(fail>0L && (now-fail) < RETRY_MS) return false; // 上回失败，过一阵再试

            // 标记正在做，免得同时再起一份
            busy = true;
            // The thread holds the application context, so it never keeps the calling component
            // alive.
            final Context app = c.getApplicationContext();
            new Thread(new Runnable(){ public void run(){
                // busy is cleared when runOnce returns, whatever the outcome.
                // The decision time, not the finish time, is recorded as the success time.
                try{ runOnce(app, phone, net, now); } finally { busy=false; }
            }}).start();
            return true;
        }catch(Exception e){ busy=false; return false; }
    }

    /** 两次失败之间至少隔这么久才再试（毫秒）。 */
    private static final long RETRY_MS = 30L*60*1000;

    /** 真正打一份 + 传一份。在后台线程里。 */
    private static void runOnce(Context c, final boolean phone, final boolean net, final long at){
        // A null or empty export is recorded as a failure, with nothing written or uploaded.
        byte[] b = Backup.exportBytes(c);
        if(b==null || b.length==0){ settle(c,false,true,at); return; }

        // 先落手机——它是本地的、快的，不该等网
        boolean ok = false; boolean bad = false;
        if(phone){
            // A non-null result from `LuluStore.write` counts as a successful phone copy.
            if(LuluStore.write(c, b, Backup.fileName())!=null) ok = true;
            else bad = true;
        }
        // 没要往服务器传 → 手机这头定论就够了
        if(!net){ settle(c,ok,bad,at); return; }

        // 要传服务器：太大直接判失败
        if(b.length > 3145728){ settle(c,ok,true,at); return; }

        // Payloads over 3145728 bytes (3 × 1024 × 1024) were already settled as a failure above.
        // `phoneOk` is copied into a final local so the callback can read it. If `backupUp`
        // returns before calling back, `busy` is cleared before this result is recorded.
        final boolean phoneOk = ok;
        NovaNet.backupUp(new Prefs(c).npToken(), Backup.fileName(), Base64.encodeToString(b, Base64.NO_WRAP), new NovaNet.Cb(){
            public void on(boolean okn, String msg, JSONObject data){
                // Success here means either destination worked, and failure means the upload did
                // not. For example, a phone write that succeeds with a failed upload records both
                // a success time and a failure time.
                settle(c, phoneOk || okn, !okn, at);
            }
        });
    }

    /** 定论记账：有一处成了就记下时刻；全都成了才清掉失败记录；有一处没成就记一笔失败。 */
    private static void settle(Context c, boolean ok, boolean bad, long at){
        try{
            Prefs p = new Prefs(c);
            // The failure record is cleared only when nothing failed. Because `maybeRun` checks
            // failures first, a partial success is retried after 30 minutes instead of waiting out
            // the full interval.
            if(ok){ p.autoBackupAt(at); if(!bad) p.autoBackupFailAt(0L); }
            if(bad) p.autoBackupFailAt(System.currentTimeMillis());
        }catch(Exception e){}
    }

    /** 给备份那张卡在下面轻轻交代几句：多久一次，往哪儿，上次啥时候。 */
    public static String describe(Context c){
        Prefs p = new Prefs(c);
        if(!p.autoBackupOn()) return "关着";

        int t = target(c);
        String where = targetName(t);
        // The notes mark destinations that `maybeRun` would skip: a phone target with no folder
        // chosen, or a server target without a login.
        if(wantsPhone(t) && !LuluStore.hasDir(c))
            where += "（还没选手机上的位置）";
        if(wantsNet(t) && !p.npLoggedIn())
            where += "（还没登录）";

        long at = p.autoBackupAt();
        String last;
        if(at<=0L) last = "还没备过";
        else {
            // Hours since the last success are truncated: 30 minutes shows "刚刚", 5 hours shows "5
            // 小时前" and 50 hours shows "2 天前".
            long hrs = (System.currentTimeMillis()-at)/3600000L;
            last = hrs<1? "刚刚" : (hrs<24? hrs+" 小时前" : (hrs/24)+" 天前");
        }
        return "每 "+days(c)+" 天 · "+where+" · "+last;
    }
}
