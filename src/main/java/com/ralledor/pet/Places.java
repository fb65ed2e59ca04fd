package com.ralledor.pet;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 常驻地：按名字存下的几个坐标；走进 250 米算到了，走出 500 米算离开，交给自动化的「到家 / 出门」。
 *
 * 存在 Prefs（SharedPreferences 文件 nova_pet）的 places_json 键里：一个 JSON 数组，
 * 每项 {"name": 名字, "la": 纬度, "lo": 经度}，按存进来的先后排；名字就是身份，同名只留一个。
 * 现在在哪个常驻地记在 Prefs.lastPlace（空串 = 不在任何一个里），
 * 最近一回进出的时刻（毫秒）记在 Prefs.placeEvtAt。
 */
public final class Places {

    private static final double NEAR_M = 250, FAR_M = 500;   // 米；两道线之间（250–500 米）不会来回触发

    private Places() {}

    public static final class P {
        public String name = "";   // 名字就是身份（save/remove 都按它找）；叫「家」的到了会说「回到家啦」
        public double la, lo;   // 纬度、经度（度）；读不出来当 0
    }

    /** 全部常驻地，按存的先后；一个没有是空表。没名字的项不算，JSON 读坏了就停在坏的地方。 */
    public static List<P> list(Context c) {
        List<P> out = new ArrayList<>();
        try {
            String s = new Prefs(c).placesJson();
            if (s.isEmpty()) return out;
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                P p = new P();
                p.name = o.optString("name", "");
                p.la = o.optDouble("la", 0);
                p.lo = o.optDouble("lo", 0);
                if (!p.name.isEmpty()) out.add(p);
            }
        } catch (Exception ignored) {}
        return out;
    }

    // Rewrites the whole array; on a JSON error the stored value is left as it was.
    private static void write(Context c, List<P> all) {
        try {
            JSONArray a = new JSONArray();
            for (P p : all) a.put(new JSONObject().put("name", p.name).put("la", p.la).put("lo", p.lo));
            new Prefs(c).placesJson(a.toString());
        } catch (Exception ignored) {}
    }

    /** 存下（同名的换成新坐标）。 */
    public static synchronized void save(Context c, String name, double la, double lo) {
        List<P> all = list(c);
        P p = null;
        // Names match exactly; a new name goes to the end of the list.
        for (P x : all) if (x.name.equals(name)) p = x;
        if (p == null) { p = new P(); p.name = name; all.add(p); }
        p.la = la;
        p.lo = lo;
        write(c, all);
    }

    /**
     * 按名字删掉。删的正是现在所在的那个时 lastPlace 不动，
     * 下次定位不在任何常驻地 250 米内就算「出门」。
     */
    public static synchronized void remove(Context c, String name) {
        List<P> all = list(c);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).name.equals(name)) all.remove(i);
        write(c, all);
    }

    /** 每次拿到定位时调用：进了某个常驻地 250 米内触发「到家」，离开上一个地方 500 米外触发「出门」。 */
    public static synchronized void onFix(Context c, double lat, double lon) {
        // 0,0 is taken as "no fix", not as a real spot.
        if (lat == 0 && lon == 0) return;
        List<P> all = list(c);
        if (all.isEmpty() && new Prefs(c).lastPlace().isEmpty()) return;
        Prefs pf = new Prefs(c);
        long now = System.currentTimeMillis();
        String last = pf.lastPlace();
        P near = null, was = null;
        double nearM = Double.MAX_VALUE;
        // One pass finds the nearest place and the place we were last in (by name).
        for (P p : all) {
            double m = Loc.km(p.la, p.lo, lat, lon) * 1000;
            if (m < nearM) { nearM = m; near = p; }
            if (p.name.equals(last)) was = p;
        }
        // Arriving straight from another place fires only Auto's "home" trigger, never "leave"
        // first. Leaving needs a last place: if it was removed since, any fix outside
        // every place's 250 m counts as leaving; otherwise the fix must be over 500 m from it.
        if (near != null && nearM <= NEAR_M) {
            // Already inside this place: no repeat event.
            if (near.name.equals(last)) return;
            pf.lastPlace(near.name);
            pf.placeEvtAt(now);
            say(c, "家".equals(near.name) ? "回到家啦" : "到「" + near.name + "」啦");
            Auto.fire(c, "home");
        } else if (!last.isEmpty() && (was == null || Loc.km(was.la, was.lo, lat, lon) * 1000 > FAR_M)) {
            pf.lastPlace("");
            pf.placeEvtAt(now);
            say(c, "出门啦注意安全");
            Auto.fire(c, "leave");
        }
    }

    /** 让桌上的它说一句（交给 PetService 的 SAY）；服务起不来就算了。 */
    private static void say(Context c, String text) {
        try {
            Intent i = new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY").putExtra("text", text);
            // From API 26 an app in the background may only start the service as a foreground one.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) {}
    }
}
