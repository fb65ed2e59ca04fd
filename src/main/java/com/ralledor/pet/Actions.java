/*
 * Keeps a user-editable list of quick shortcuts as a JSON array in the "nova_pet" preferences, and
 * dispatches string action ids sent by tiles, launcher shortcuts and the quick panel. runToken is
 * the outer entry point: it trims the token, handles the panel, status-bar and show/hide ids
 * itself, hands other "__" ids to run, and sends "app:", "sc:" and "wd:" tokens to app launch, app
 * shortcuts and widget pinning. run checks the id against a long chain of exact matches. Each
 * match opens an activity, sends an action intent to PetService, flips a Prefs flag and shows a
 * toast, or builds a sentence for the pet to say. Ids that match nothing are looked up among the
 * stored shortcuts and run by their type in exec. Most launch and service-start paths catch
 * exceptions and show a short toast instead.
 */
package com.ralledor.pet;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 可自定义的快捷动作，以及磁贴/捷径/面板共用的动作分发。
 */
public final class Actions {

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private Actions() {
    }

    /**
     * The shortcut list, the "muted" flag and the saved music volume all live in this one
     * preferences file. load, save, displayLabel and toggleMute all depend on the name staying the
     * same.
     */
    private static final String SP = "nova_pet";
    /**
     * save writes the whole list as one JSON array string under this key, and load reads it back
     * from the same key.
     */
    private static final String KEY = "actions";

    // 预置类型
    public static final String[] TYPES = {
            "torch", "mute", "home", "hide", "screenshot", "screenoff", "dash", "app", "settings", "manage"
    };
    /**
     * NAMES and ICONS run parallel to TYPES by index, so entry i of each describes TYPES[i]. A new
     * type must be added to all three arrays at the same position. If it is not, typeName and
     * typeIcon return another type's entry or fail with an index out of range.
     */
    private static final String[] NAMES = {
            "手电筒", "静音", "回桌面", "收起噜噜", "截图", "熄屏", "跑一圈", "打开应用", "设置", "管理"
    };
    /**
     * typeIcon reads this array using the index that typeIndex returns, so its order must match
     * TYPES.
     */
    private static final String[] ICONS = {
            "🔦", "🔇", "🏠", "🙈", "📷", "🔒", "🏃", "📱", "⚙️", "➕"
    };

    /**
     * Linear search over TYPES. A null or unknown t never matches, because equals returns false
     * for it, so the result is -1. load uses that -1 to drop stored entries whose type is no
     * longer listed.
     */
    public static int typeIndex(String t) {
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(t)) return i;
        return -1;
    }

    public static String typeName(String t) {
        // For example, "torch" gives index 0 and NAMES[0]. An unknown type such as "xyz" gives -1,
        // and the generic fallback label is returned instead.
        int i = typeIndex(t);
        return i < 0 ? "功能" : NAMES[i];
    }

    public static String typeIcon(String t) {
        // Uses the same index lookup as typeName. A type missing from TYPES gets the generic
        // sparkle icon rather than an exception.
        int i = typeIndex(t);
        return i < 0 ? "✨" : ICONS[i];
    }

    /** 默认快捷列表。 */
    public static List<Shortcut> defaults() {
        // Builds a new list on every call, so callers may change it freely. It holds fixed ids a1
        // to a4 for the first four TYPES, with labels taken from typeName so they follow NAMES.
        // The last argument is empty in each, because none of them opens an app.
        List<Shortcut> l = new ArrayList<>();
        l.add(new Shortcut("a1", "torch",      typeName("torch"),      ""));
        l.add(new Shortcut("a2", "mute",       typeName("mute"),       ""));
        l.add(new Shortcut("a3", "home",       typeName("home"),       ""));
        l.add(new Shortcut("a4", "hide",       typeName("hide"),       ""));
        return l;
    }

    /** 读取快捷列表（无则用默认）。 */
    public static List<Shortcut> load(Context c) {
        // If the key is missing, the default empty string is returned, and the parse below is
        // skipped.
        String raw = c.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(KEY, "");
        List<Shortcut> out = new ArrayList<>();
        // Both a null and an empty string skip parsing and go straight to the defaults check.
        if (raw != null && !raw.isEmpty()) {
            try {
                // A string that is not a JSON array throws here and is swallowed by the catch. If
                // a failure happens partway through the loop, the entries already added are kept.
                // The defaults apply only when nothing was added.
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    // optJSONObject gives null for elements that are not objects. An entry is kept
                    // only if fromJson returns non-null and its type is still in TYPES. For
                    // example, a stored type "foo" is dropped silently.
                    Shortcut s = Shortcut.fromJson(arr.optJSONObject(i));
                    if (s != null && typeIndex(s.type) >= 0) out.add(s);
                }
            } catch (Exception e) {
                // 损坏则用默认
            }
        }
        // An empty result is replaced by defaults, whether it came from no data, unreadable data
        // or every entry being filtered out. So load never returns an empty list.
        if (out.isEmpty()) out = defaults();
        return out;
    }

    /**
     * Overwrites the whole stored array in list order, and load keeps that order. apply writes to
     * disk in the background, but SharedPreferences updates its in-memory copy at once, so a load
     * right after sees the new list.
     */
    public static void save(Context c, List<Shortcut> list) {
        JSONArray arr = new JSONArray();
        for (Shortcut s : list) arr.put(s.toJson());
        c.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit().putString(KEY, arr.toString()).apply();
    }

    /** 取一个可显示的名字：app 类型显示应用名。 */
    public static String displayLabel(Context c, Shortcut s) {
        // For an app shortcut, the installed app's name is shown. If pkg is empty or the package
        // can't be resolved, the generic "app" type name is shown instead.
        if ("app".equals(s.type)) {
            String n = appLabel(c, s.pkg);
            return n != null ? n : typeName("app");
        }
        // The mute label ignores any stored custom label. It follows the "muted" flag that
        // toggleMute writes to the same preferences file, so the text says what a tap would do
        // next.
        if ("mute".equals(s.type)) {
            boolean muted = c.getSharedPreferences(SP, Context.MODE_PRIVATE).getBoolean("muted", false);
            return muted ? "取消静音" : "静音";
        }
        // For all other types, a custom label is used when present. A null or empty label falls
        // back to the type's name.
        return (s.label == null || s.label.isEmpty()) ? typeName(s.type) : s.label;
    }

    /** 取应用名，取不到返回 null。 */
    public static String appLabel(Context c, String pkg) {
        // Returns null straight away for a missing package name, without calling PackageManager.
        if (pkg == null || pkg.isEmpty()) return null;
        try {
            PackageManager pm = c.getPackageManager();
            // getApplicationInfo throws NameNotFoundException for a package that is not installed.
            // The catch turns that, and a failed String cast of the CharSequence label, into null.
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            return (String) pm.getApplicationLabel(ai);
        } catch (Exception e) {
            return null;
        }
    }

    /** 安全启动一个 Intent，打不开就提示原因，不闪退。 */
    public static void open(Context c, Intent i, String what) {
        try {
            // The flags are added to the caller's own Intent object. NEW_TASK is required when c
            // is not an Activity, such as a service or a tile, because starting an activity from
            // such a context fails without it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            c.startActivity(i);
        } catch (Exception e) {
            // 打不开时给句人话，不闪退
            String m = e.getMessage();
            // An exception without a message gets a fixed explanation instead. The toast has its
            // own try because showing a toast can itself throw, for example on a thread without a
            // Looper.
            try {
                Toast.makeText(c, "「" + what + "」打不开：" + (m == null ? "被系统拦住了" : m),
                        Toast.LENGTH_SHORT).show();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * The checks run top to bottom, and the first match returns, so order matters only where ids
     * overlap. The "__focus" prefix check excludes "__focuslog", which is handled further down. A
     * null id passes every exact check, because each one calls equals on the constant. It also
     * skips the null-guarded prefix checks, matches no stored shortcut id in the final loop, and
     * so does nothing.
     */
    public static void run(Context c, String id) {
        if ("__manage".equals(id)) {
            open(c, new Intent(c, ActionsActivity.class), "快捷动作");
            return;
        }
        // Weather and play share one service start and differ only in the action string. A ternary
        // chooses WEATHER for "__weather" and PLAY for "__play".
        if ("__weather".equals(id) || "__play".equals(id)) {
            // 天气/小游戏交给服务
            Intent i = new Intent(c, PetService.class).setAction("__weather".equals(id)
                    ? "com.ralledor.pet.WEATHER" : "com.ralledor.pet.PLAY");
            startSvc(c, i);
            return;
        }
        if ("__screenoff".equals(id)) {
            screenOff(c);
            return;
        }
        // The outer test lets only these four ids in, so the final else of the nested ternary can
        // only be "__level", which maps to LEVEL.
        if ("__pat".equals(id) || "__feed".equals(id) || "__find".equals(id) || "__level".equals(id)) {
            String act = "__pat".equals(id) ? "com.ralledor.pet.PAT"
                    : "__feed".equals(id) ? "com.ralledor.pet.FEED"
                    : "__find".equals(id) ? "com.ralledor.pet.FIND" : "com.ralledor.pet.LEVEL";
            startSvc(c, new Intent(c, PetService.class).setAction(act));
            return;
        }
        // "__log" has no extras. Like the other PetService branches it goes through startSvc,
        // which picks the start call by API level and toasts on failure.
        if ("__log".equals(id)) {
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.LOG"));
            return;
        }
        // The branches here build an Intent and use the public open overload, which toasts
        // "「name」打不开". Later branches pass a Class to the private overload instead. Both add
        // NEW_TASK and CLEAR_TOP.
        if ("__foot".equals(id)) {
            open(c, new Intent(c, FootprintActivity.class), "足迹");
            return;
        }
        if ("__wx".equals(id)) {
            open(c, new Intent(c, WeatherActivity.class), "天气");
            return;
        }
        if ("__remind".equals(id)) {
            open(c, new Intent(c, RemindActivity.class), "提醒");
            return;
        }
        if ("__ambient".equals(id)) {
            // Cycles the manual ambient kind through Ambient.KINDS, sets the ambient mode to 1,
            // and only then starts the service with the AMBIENT action, so both values are stored
            // before the service is asked to act.
            Prefs p = new Prefs(c);
            // 循环切到下一种小世界
            String[] ks = Ambient.KINDS;
            String cur = p.ambManual();
            int at = 0;
            // Keeps the index of the last kind that matches the stored one. If nothing matches,
            // for example on first use, at stays 0, and the next kind chosen is KINDS[1].
            for (int i = 0; i < ks.length; i++) if (ks[i].equals(cur)) at = i;
            p.ambMode(1);
            // The modulo wraps at the end of the list. For example, with four kinds and the
            // current one at index 3, (3 + 1) % 4 = 0, so the cycle returns to the first kind.
            p.ambManual(ks[(at + 1) % ks.length]);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.AMBIENT"));
            try {
                // The toast reads ambManual back, so it names the kind just stored, not the one
                // that was active before.
                android.widget.Toast.makeText(c, "噜噜的小世界：" + Ambient.nameOf(p.ambManual()),
                        android.widget.Toast.LENGTH_SHORT).show();
            } catch (Exception ignore) {
            }
            return;
        }
        if ("__quest".equals(id)) {
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.QUEST"));
            return;
        }
        if ("__mind".equals(id)) {
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.MIND"));
            return;
        }
        if ("__voice".equals(id)) {
            // The flipped value is worked out from ttsOn but not written back here. It travels to
            // the service as the "on" extra, and the toast describes the requested state.
            Prefs p = new Prefs(c);
            boolean on = !p.ttsOn();
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.VOICE")
                    .putExtra("on", on));
            try {
                android.widget.Toast.makeText(c, on ? "噜噜开口啦 🔊" : "噜噜不出声了",
                        android.widget.Toast.LENGTH_SHORT).show();
            } catch (Exception ignore) {
            }
            return;
        }
        if ("__story".equals(id)) {
            open(c, new Intent(c, StoryActivity.class), "回忆录");
            return;
        }
        // Any id that begins with "__focus", but "__focuslog" (the ledger page, below), is handled
        // here and returns. The text after those
        // seven characters is read as minutes. If there is no suffix, or it is not a number, the
        // value stays 25. For example "__focus45" gives 45, and plain "__focus" gives 25.
        if (id != null && id.startsWith("__focus") && !"__focuslog".equals(id)) {
            // __focus15/25/45/60
            int min = 25;
            if (id.length() > 7) {
                try { min = Integer.parseInt(id.substring(7)); } catch (Throwable ignore) {}
            }
            // While a focus session is active, any focus id ends it whatever its minutes are. So
            // tapping "__focus45" during a running session cancels it rather than starting 45
            // minutes.
            if (Focus.active(c)) {
                Focus.cancel(c);
                android.widget.Toast.makeText(c, "专注结束啦，去歇会儿吧～",
                        android.widget.Toast.LENGTH_SHORT).show();
            } else {
                // The parsed minutes go to the service as the "min" extra without any range check
                // here. The toast repeats the same number.
                startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.FOCUS")
                        .putExtra("min", min));
                try {
                    android.widget.Toast.makeText(c, "噜噜开始陪你专注 " + min + " 分钟 🤫",
                            android.widget.Toast.LENGTH_SHORT).show();
                } catch (Throwable ignore) {}
            }
            return;
        }
        if ("__places".equals(id)) {
            open(c, new Intent(c, PlacesActivity.class), "常驻地");
            return;
        }
        if ("__backup".equals(id)) {
            open(c, new Intent(c, BackupActivity.class), "备份");
            return;
        }
        if ("__screen".equals(id)) {
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SCREEN"));
            return;
        }
        if ("__widget".equals(id)) {
            // NovaWidget.requestAdd handles this case fully, and the branch adds no toast of its
            // own.
            NovaWidget.requestAdd(c);
            return;
        }
        // These three ids start their activity inline rather than through the open helper. The
        // result is the same: NEW_TASK plus CLEAR_TOP, and a toast carrying the exception message
        // on failure.
        if ("__auto".equals(id)) {
            try {
                c.startActivity(new Intent(c, AutoActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (Exception e) {
                android.widget.Toast.makeText(c, "打不开场景自动化：" + e.getMessage(),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if ("__weekly".equals(id)) {
            try {
                c.startActivity(new Intent(c, WeeklyActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (Exception e) {
                android.widget.Toast.makeText(c, "打不开周报：" + e.getMessage(),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if ("__rps".equals(id) || "__dice".equals(id) || "__luck".equals(id)) {
            // Maps each game id to a short name sent as the "game" extra on the one GAME action.
            // The final else of the ternary can only be "__luck".
            String g = "__rps".equals(id) ? "rps" : "__dice".equals(id) ? "dice" : "luck";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.GAME")
                    .putExtra("game", g));
            return;
        }
        if ("__say".equals(id)) {
            try {
                c.startActivity(new Intent(c, SayActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (Exception e) {
                android.widget.Toast.makeText(c, "打不开输入框：" + e.getMessage(),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if ("__card".equals(id)) {
            Card.share(c);
            return;
        }
        if ("__notifyset".equals(id)) {
            // Uses the private Class overload near the end of the file. It builds the Intent, adds
            // the flags and toasts "打不开" plus the name on failure.
            open(c, NotifyActivity.class, "通知陪伴设置");
            return;
        }
        if ("__focuslog".equals(id)) {
            open(c, FocusActivity.class, "专注账本");
            return;
        }
        if ("__checkup".equals(id)) {
            open(c, CheckActivity.class, "一键体检");
            return;
        }
        if ("__eco".equals(id)) {
            // Flips the stored eco flag, then sends SENSE to the service so it reacts to the new
            // setting. The toast reads the flag back after the write, so it reports the new state.
            // "__shake" and "__steps" follow the same three steps.
            Prefs p = new Prefs(c);
            p.ecoOn(!p.ecoOn());
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SENSE"));
            android.widget.Toast.makeText(c, p.ecoOn()
                    ? "省电模式已开：电量低时噜噜自动收敛"
                    : "省电模式关掉了", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if ("__shake".equals(id)) {
            Prefs p = new Prefs(c);
            p.shakeOn(!p.shakeOn());
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SENSE"));
            android.widget.Toast.makeText(c, p.shakeOn()
                    ? "摇一摇开了：甩一下手机试试" : "摇一摇关掉了",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if ("__habit".equals(id)) {
            open(c, HabitActivity.class, "习惯打卡");
            return;
        }
        if ("__days".equals(id)) {
            open(c, DaysActivity.class, "倒数日");
            return;
        }
        if ("__note".equals(id)) {
            open(c, NoteActivity.class, "快速便签");
            return;
        }
        if ("__quicknote".equals(id)) {
            open(c, QuickNoteActivity.class, "便签输入框");
            return;
        }
        if ("__sched".equals(id)) {
            open(c, SchedActivity.class, "日程");
            return;
        }
        if ("__mood".equals(id)) {
            open(c, MoodActivity.class, "心情打卡");
            return;
        }
        if ("__sit".equals(id)) {
            // Unlike eco, shake and steps, the sit reminder toggle writes only the pref and starts
            // no service. When the reminder is on, the toast adds Sit.summary.
            Prefs p = new Prefs(c);
            p.sitOn(!p.sitOn());
            android.widget.Toast.makeText(c, p.sitOn()
                    ? "久坐提醒开了：" + Sit.summary(c) : "久坐提醒关掉了",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if ("__steps".equals(id)) {
            Prefs p = new Prefs(c);
            p.stepsOn(!p.stepsOn());
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SENSE"));
            android.widget.Toast.makeText(c, p.stepsOn()
                    ? "记步开了：噜噜跟着你数今天走了多少"
                    : "记步关掉了", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if ("__morning".equals(id) || "__night".equals(id)) {
            // Morning and night share the RITUAL action and differ only in the "which" extra.
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.RITUAL")
                    .putExtra("which", "__morning".equals(id) ? "morning" : "night"));
            return;
        }
        if ("__omni".equals(id)) {
            open(c, OmniActivity.class, "找东西");
            return;
        }
        if ("__profile".equals(id)) {
            open(c, ProfileActivity.class, "它的档案");
            return;
        }
        if ("__today".equals(id)) {
            // The sentence is built in this process and sent with the SAY action in the "text"
            // extra, for the service to speak. Many later "...say" branches follow this same
            // pattern.
            String t = Today.speak(c);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__insight".equals(id)) {
            String t = Insight.oneLine(c);
            // Insight.oneLine returns null when it has nothing to say, and a fixed hint takes its
            // place so SAY never gets a null text.
            if (t == null) t = "还没攒够数据呢。再记几天心情，它就能看出点什么了。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__water".equals(id)) {
            // drink records one cup and returns today's count. For example, with a goal of 8, the
            // fifth cup gives n = 5 and "还差 3 杯". At n = 8 or more, the goal phrase is used
            // instead.
            int n = Water.drink(c);
            int g = Water.goal(c);
            String t = n >= g
                    ? "💧 " + Water.phrase(c) + "够了够了。"
                    : "💧 记一杯，今天第 " + n + " 杯，还差 " + (g - n) + " 杯。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__waterstat".equals(id)) {
            // Only reads the water phrase. Unlike "__water" it records nothing.
            String t = Water.phrase(c);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__ledger".equals(id)) {
            open(c, QuickLedgerActivity.class, "记一笔");
            return;
        }
        if ("__ledgersay".equals(id)) {
            String t = Ledger.monthPhrase(c);
            if (t == null) t = "还没记过一笔账呢。想记的时候抖一下手机就记上了。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__capsule".equals(id)) {
            open(c, CapsuleActivity.class, "写给以后");
            return;
        }
        if ("__talk".equals(id)) {
            open(c, TalkActivity.class, "跟噜噜说话");
            return;
        }
        if ("__talkquick".equals(id)) {
            open(c, QuickTalkActivity.class, "跟噜噜说句话");
            return;
        }
        if ("__social".equals(id)) {
            Prefs ps = new Prefs(c);
            // Goes straight into a chat only when all three are true: logged in, unread count
            // above 0, and a known last sender id above 0. Otherwise the friends page opens.
            if (ps.npLoggedIn() && ps.npUnread() > 0 && ps.npLastFrom() > 0) {
                // 有未读：直接进最近发来消息的那个人的聊天
                NovaMsg.openChat(c, ps.npLastFrom(), ps.npLastFromNick(), 0);
            } else {
                open(c, SocialActivity.class, "噜噜好友");
            }
            return;
        }
        if ("__quickreply".equals(id)) {
            Prefs qr = new Prefs(c);
            // Needs no unread messages, only a known last sender. openReply returns false when the
            // reply box can't open, and the chat is opened instead.
            if (qr.npLoggedIn() && qr.npLastFrom() > 0) {
                // 先试回复框，打不开就进聊天
                if (!NovaMsg.openReply(c, qr.npLastFrom(), qr.npLastFromNick(), 0, ""))
                    NovaMsg.openChat(c, qr.npLastFrom(), qr.npLastFromNick(), 0);
            } else {
                open(c, SocialActivity.class, "噜噜好友");
            }
            return;
        }
        if ("__diary".equals(id)) {
            open(c, DiaryActivity.class, "今天这篇");
            return;
        }
        if ("__wish".equals(id)) {
            open(c, WishActivity.class, "心愿储蓄罐");
            return;
        }
        if ("__wishsay".equals(id)) {
            String t = Wish.phrase(c);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__sound".equals(id)) {
            open(c, SoundActivity.class, "旁边的声音");
            return;
        }
        if ("__soundplay".equals(id)) {
            // Handled by toggleSound below, which stops or restarts the last ambient sound and
            // toasts the result.
            toggleSound(c);
            return;
        }
        if ("__trace".equals(id)) {
            open(c, TraceActivity.class, "这一整天");
            return;
        }
        if ("__scene".equals(id)) {
            open(c, SceneActivity.class, "情景模式");
            return;
        }
        // The text after the prefix is passed as the scene id. For example, "__scene_abc" runs
        // "abc", and a bare "__scene_" passes an empty id. Scene.run returning false means no
        // scene was run, and that triggers the toast.
        if (id != null && id.startsWith("__scene_")) {
            String sid = id.substring("__scene_".length());
            if (!Scene.run(c, sid)) {
                try { android.widget.Toast.makeText(c, "这个情景找不到了（可能删过）",
                        android.widget.Toast.LENGTH_SHORT).show(); } catch (Throwable ig) {}
            }
            return;
        }
        if ("__limit".equals(id)) {
            open(c, LimitActivity.class, "这个能玩多久");
            return;
        }
        if ("__limitsay".equals(id)) {
            String t = Limit.phrase(c);
            if (t == null) t = "还没给哪个应用划过线。划了之后到点它有个数。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__breathe".equals(id)) {
            open(c, BreatheActivity.class, "呼吸一下");
            return;
        }
        if ("__breathesay".equals(id)) {
            String t = Breathe.phrase(c);
            if (t == null) t = "今天还没跟着它呼吸过。急的时候去那儿坐一分钟，真的管用。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__inbox".equals(id)) {
            open(c, InboxActivity.class, "收件盒");
            return;
        }
        if ("__inboxsay".equals(id)) {
            String t = Inbox.phrase(c);
            if (t == null) t = "收件盒是空的。看到好东西点分享，选噜噜就存进来了。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__alarm".equals(id)) {
            open(c, AlarmActivity.class, "叫我起来");
            return;
        }
        if ("__alarmnext".equals(id)) {
            // Alarm.NONE is a marker value that nextText returns when no alarm is on. It is
            // compared by equals to choose between an offer to set one and "下一次" plus the time.
            String t = Alarm.nextText(c);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", Alarm.NONE.equals(t)
                            ? "没有开着的闹钟，要排一个吗？" : "下一次 " + t));
            return;
        }
        if ("__split".equals(id)) {
            open(c, SplitActivity.class, "人情账");
            return;
        }
        if ("__splitsay".equals(id)) {
            String t = Split.summary(c);
            if (t == null) t = "谁也不欠谁的，干净。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__score".equals(id)) {
            open(c, ScoreActivity.class, "今天几分");
            return;
        }
        if ("__scoresay".equals(id)) {
            // Score.today above 0 counts as scored, and the comment for today's key is added. Any
            // value of 0 or less is treated as not yet scored.
            int s = Score.today(c);
            String t = s > 0
                    ? "你给今天打了 " + s + " 分。" + Score.comment(c, Score.todayKey())
                    : "今天还没打分。睡前给它一个数字，以后回头看特别有用。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__quote".equals(id)) {
            open(c, QuoteActivity.class, "句子本");
            return;
        }
        if ("__quotesay".equals(id)) {
            Quote.Q q = Quote.daily(c);
            // With no quote stored, a hint is spoken instead. Otherwise the quote is spoken,
            // followed by its source in brackets, and an empty source is left out.
            String t = q == null
                    ? "句子本还是空的。看到喜欢的句子，抄一句进来。"
                    : q.quote() + "。"
                            + (q.from.isEmpty() ? "" : "（" + q.from + "）");
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__watch".equals(id)) {
            open(c, StopwatchActivity.class, "掐表");
            return;
        }
        if ("__watchstart".equals(id)) {
            // Starts the stopwatch with an empty name. The toast is the only feedback, and nothing
            // is sent to the service.
            Stopwatch.start(c, "");
            android.widget.Toast.makeText(c, "开始掐了", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if ("__watchstop".equals(id)) {
            // stop returns null when no stopwatch is running, and that case is spoken as "现在没在掐表".
            // Otherwise the name and duration of the finished run are spoken.
            Stopwatch.R r = Stopwatch.stop(c);
            String t = r == null ? "现在没在掐表。"
                    : "这一趟 " + r.nameText() + " 花了 " + r.durText() + "。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__subs".equals(id)) {
            open(c, SubsActivity.class, "每月这笔");
            return;
        }
        if ("__subssay".equals(id)) {
            String t = Subs.phrase(c);
            if (t == null) t = "没有记过固定要付的钱。房租、会员这些，添一遍它就替你盯着日子。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__weight".equals(id)) {
            open(c, WeightActivity.class, "这几斤");
            return;
        }
        if ("__weightsay".equals(id)) {
            String t = Weight.phrase(c);
            if (t == null) t = "还没称过。一天一次，别一天称三回——看的是那条七天平线。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__export".equals(id)) {
            open(c, ExportActivity.class, "导出去");
            return;
        }
        if ("__meds".equals(id)) {
            open(c, MedsActivity.class, "吃药");
            return;
        }
        if ("__medstake".equals(id)) {
            // 直接给第一种还没吃够的记一次，不开页面
            List<Meds.M> pend = Meds.pending(c);
            if (pend.isEmpty()) {
                android.widget.Toast.makeText(c, "今天的都按数吃完了",
                        android.widget.Toast.LENGTH_SHORT).show();
            } else {
                Meds.M m = pend.get(0);
                int n = Meds.take(c, m);
                startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                        .putExtra("text", m.nameText() + " 记上了，今天第 " + n + " 次。"));
            }
            return;
        }
        if ("__medssay".equals(id)) {
            String t = Meds.phrase(c);
            if (t == null) t = "还没添过要按时吃的东西。常用的那几种添一遍，它就替你数着。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__keep".equals(id)) {
            open(c, KeepActivity.class, "别忘了联络");
            return;
        }
        if ("__keepsay".equals(id)) {
            String t = Keep.phrase(c);
            if (t == null) t = "还没记着谁。把不该走散的人写进来，噜噜替你数着日子。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__shop".equals(id)) {
            open(c, ShopActivity.class, "买点什么");
            return;
        }
        if ("__shopsay".equals(id)) {
            String t = Shop.phrase(c);
            if (t == null) t = "清单是空的。想买什么添进去，买过的会自己回到「常买」里。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__data".equals(id)) {
            open(c, DataActivity.class, "水表");
            return;
        }
        if ("__datasay".equals(id)) {
            String t = Data.phrase(c);
            if (t == null) t = Data.supported()
                    ? "这个月还没读到数。你在用的时候它自己会往上走。"
                    : "这台机器读不到移动数据的计数，噜噜拿不到数。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__timer".equals(id)) {
            open(c, TimerActivity.class, "一会儿之后");
            return;
        }
        if ("__timerquick".equals(id)) {
            // 20 * 60000L is 1,200,000 milliseconds, or 20 minutes. The L suffix makes the product
            // a long.
            Timer.add(c, "二十分钟", 20 * 60000L);
            android.widget.Toast.makeText(c, "算二十分钟，到点叫你", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if ("__timersay".equals(id)) {
            String t = Timer.sayText(c);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__chore".equals(id)) {
            open(c, ChoresActivity.class, "家里这些事");
            return;
        }
        if ("__choresay".equals(id)) {
            String t = Chores.phrase(c);
            if (t == null) t = "还没记过家里那些轮换着做的事。换床单、洗滤网这种，添一遍它就替你数着日子。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__clip".equals(id)) {
            open(c, ClipActivity.class, "常用那几句");
            return;
        }
        if ("__clippaste".equals(id)) {
            // Copies the top saved phrase through Clip.copy without opening a page. If no phrase
            // is saved, top returns null and only a toast appears.
            Clip.P p = Clip.top(c);
            if (p == null) android.widget.Toast.makeText(c, "还没存过常用的句子",
                    android.widget.Toast.LENGTH_SHORT).show();
            else Clip.copy(c, p);
            return;
        }
        if ("__space".equals(id)) {
            open(c, SpaceActivity.class, "还剩多少地方");
            return;
        }
        if ("__spacesay".equals(id)) {
            String t = Space.phrase(c);
            if (t == null) t = "这台机器读不到还剩多少地方。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__park".equals(id)) {
            open(c, ParkActivity.class, "车停哪儿了");
            return;
        }
        if ("__parksay".equals(id)) {
            String t = Park.phrase(c);
            if (t == null) t = "还没停过车呢。停下了在这儿说一声，位置它替你记着。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__turn".equals(id)) {
            open(c, TurnActivity.class, "轮到谁了");
            return;
        }
        if ("__turnsay".equals(id)) {
            String t = Turn.phrase(c);
            if (t == null) t = "还没有轮着来的事。添一个，它就知道下一次该谁了。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__turnnext".equals(id)) {
            // 直接把第一件在轮的事换到下一个人，不开页面
            String t = null;
            // Picks the first group that is not switched off and has a current person, moves it on
            // with Turn.next, and records a "turn_next" event on Bus. Any exception, or no such
            // group, leaves t null, and the fallback sentence is spoken.
            try {
                List<Turn.G> all = Turn.all(c);
                Turn.G first = null;
                for (Turn.G g : all) {
                    if (!g.off && Turn.who(g) != null) { first = g; break; }
                }
                if (first != null) {
                    String nx = Turn.next(c, first);
                    Bus.good(c, "turn_next", 1);
                    t = first.nameText() + "做完了，下一个轮到 " + nx + "。";
                }
            } catch (Exception ignore) {}
            if (t == null) t = "没有在轮的事，一时还不知道该换谁。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__parcel".equals(id)) {
            open(c, ParcelActivity.class, "还搁在那儿的");
            return;
        }
        if ("__parcelsay".equals(id)) {
            String t = Parcel.phrase(c);
            if (t == null) t = "柜子清了，没有等着你的东西。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__review".equals(id)) {
            open(c, ReviewActivity.class, "还没记住的那些");
            return;
        }
        if ("__reviewsay".equals(id)) {
            String t = Review.phrase(c);
            if (t == null) t = "还没有添过要记住的东西。写一条进来，它就替你排起来了。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__borrow".equals(id)) {
            open(c, BorrowActivity.class, "借出去的");
            return;
        }
        if ("__borrowsay".equals(id)) {
            String t = Borrow.phrase(c);
            if (t == null) t = "外头没有你的东西，都在家。";
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__guard".equals(id)) {
            open(c, GuardActivity.class, "还在保的那些");
            return;
        }
        if ("__guardsay".equals(id)) {
            // Guard.dueSay may return null. That result is still passed to sayText, and a null
            // from sayText falls back to the general phrase.
            Guard.G nearest = Guard.dueSay(c);
            String t = Guard.sayText(c, nearest);
            if (t == null) t = Guard.phrase(c);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__meter".equals(id)) {
            open(c, MeterActivity.class, "还在变的那些数");
            return;
        }
        if ("__metersay".equals(id)) {
            String t = Meter.phrase(c);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__decide".equals(id)) {
            open(c, DecideActivity.class, "拿不定主意的时候");
            return;
        }
        if ("__promise".equals(id)) {
            open(c, PromiseActivity.class, "答应了的事");
            return;
        }
        if ("__promisesay".equals(id)) {
            // Pattern shared by the "...say" ids that follow: dueSay returns the item that needs
            // attention, or null. A found item is spoken through alertText, and otherwise phrase
            // gives a summary. Several later branches also call markTold once an item was found,
            // before speaking.
            Promise.P p = Promise.dueSay(c);
            String t = p == null ? Promise.phrase(c) : Promise.alertText(p);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__since".equals(id)) {
            open(c, SinceActivity.class, "从那天起");
            return;
        }
        if ("__sincesay".equals(id)) {
            Since.S s = Since.dueSay(c);
            String t = s == null ? Since.phrase(c) : Since.alertText(s);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__seen".equals(id)) {
            open(c, WatchActivity.class, "看到哪儿了");
            return;
        }
        if ("__seensay".equals(id)) {
            Watch.W wx = Watch.dueSay(c);
            String t = wx == null ? Watch.phrase(c) : Watch.alertText(wx);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__reckon".equals(id)) {
            open(c, ReckonActivity.class, "后来呢");
            return;
        }
        if ("__reckonsay".equals(id)) {
            Reckon.R rx = Reckon.dueSay(c);
            String t = rx == null ? Reckon.phrase(c) : Reckon.alertText(rx);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__await".equals(id)) {
            open(c, AwaitActivity.class, "还在等回音");
            return;
        }
        if ("__awaitsay".equals(id)) {
            Await.W aw = Await.dueSay(c);
            String t = aw == null ? Await.phrase(c) : Await.alertText(aw);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__cook".equals(id)) {
            open(c, CookActivity.class, "这道菜上次");
            return;
        }
        if ("__cooksay".equals(id)) {
            Cook.C ck = Cook.dueSay(c);
            String t = ck == null ? Cook.phrase(c) : Cook.alertText(ck);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__pack".equals(id)) {
            open(c, PackActivity.class, "出门带上");
            return;
        }
        if ("__packsay".equals(id)) {
            // Pack works the other way round from its neighbours. alertText takes the context and
            // may return null, and in that case the general phrase is spoken.
            String t = Pack.alertText(c);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t == null ? Pack.phrase(c) : t));
            return;
        }
        if ("__ache".equals(id)) {
            open(c, AcheActivity.class, "什么时候开始");
            return;
        }
        if ("__achesay".equals(id)) {
            Ache.A ac = Ache.dueSay(c);
            String t = ac == null ? Ache.phrase(c) : Ache.alertText(ac);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__size".equals(id)) {
            open(c, SizeActivity.class, "这是个多少");
            return;
        }
        if ("__sizesay".equals(id)) {
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", Size.phrase(c)));
            return;
        }
        if ("__supply".equals(id)) {
            open(c, SupplyActivity.class, "用完了才想起的");
            return;
        }
        if ("__supplysay".equals(id)) {
            Supply.S sy = Supply.dueSay(c);
            String t = sy == null ? Supply.phrase(c) : Supply.alertText(sy);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__stash".equals(id)) {
            open(c, StashActivity.class, "收在哪儿了");
            return;
        }
        if ("__stashsay".equals(id)) {
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", Stash.phrase(c)));
            return;
        }
        if ("__shelf".equals(id)) {
            open(c, ShelfActivity.class, "撂下的那些");
            return;
        }
        if ("__shelfsay".equals(id)) {
            Shelf.P sh = Shelf.dueSay(c);
            String t = sh == null ? Shelf.phrase(c) : Shelf.alertText(sh);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__hold".equals(id)) {
            open(c, HoldActivity.class, "搁我这儿的");
            return;
        }
        if ("__holdsay".equals(id)) {
            Hold.I hd = Hold.dueSay(c);
            // First looks for an item that is due, then for one that has sat too long. markTold is
            // called only when one of the two found something, and here it takes no item, unlike
            // the Due and Ship branches that pass an id.
            if (hd == null) hd = Hold.idleSay(c);   // 没有到期的就找搁久了的
            if (hd != null) Hold.markTold(c);
            String t = hd == null ? Hold.phrase(c) : Hold.alertText(hd);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__due".equals(id)) {
            open(c, DueActivity.class, "还没回来的钱");
            return;
        }
        if ("__duesay".equals(id)) {
            Due.D dd = Due.dueSay(c);
            // Marks the found entry as told by its id before the text is built. If dueSay returned
            // null, nothing is marked.
            if (dd != null) Due.markTold(c, dd.id);
            String t = dd == null ? Due.phrase(c) : Due.alertText(dd);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__taste".equals(id)) {
            open(c, TasteActivity.class, "他会不会喜欢");
            return;
        }
        if ("__tastesay".equals(id)) {
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", Taste.phrase(c)));
            return;
        }
        if ("__loop".equals(id)) {
            open(c, LoopActivity.class, "每次这一套");
            return;
        }
        if ("__loopsay".equals(id)) {
            // Follows the same shape as the due branches, but with wearSay, markWear and wearText.
            Loop.L lp = Loop.wearSay(c);
            if (lp != null) Loop.markWear(c);
            String t = lp == null ? Loop.phrase(c) : Loop.wearText(lp);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__wane".equals(id)) {
            open(c, WaneActivity.class, "开封多久了");
            return;
        }
        if ("__wanesay".equals(id)) {
            Wane.I wp = Wane.dueSay(c);
            if (wp != null) Wane.markTold(c);
            String wt = wp == null ? Wane.phrase(c) : Wane.alertText(wp);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", wt));
            return;
        }
        if ("__ticket".equals(id)) {
            open(c, TicketActivity.class, "还剩几次");
            return;
        }
        if ("__ticketsay".equals(id)) {
            Ticket.I tp = Ticket.dueSay(c);
            if (tp != null) Ticket.markTold(c);
            String tt = tp == null ? Ticket.phrase(c)
                    : Ticket.alertText(tp);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", tt));
            return;
        }
        if ("__ship".equals(id)) {
            // AwaitActivity also serves "__await" with no section. The "ship" section extra
            // chooses a different view in the same activity, just as "__mend" does.
            open(c, AwaitActivity.class, "寄出去了", "ship");
            return;
        }
        if ("__shipsay".equals(id)) {
            Ship.I sp = Ship.dueSay(c);
            if (sp != null) Ship.markTold(c, sp.id);
            String st = sp == null ? Ship.phrase(c) : Ship.alertText(sp);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", st));
            return;
        }
        if ("__quirk".equals(id)) {
            open(c, QuirkActivity.class, "那边的讲究");
            return;
        }
        if ("__quirksay".equals(id)) {
            Quirk.I qp = Quirk.dueSay(c);
            if (qp != null) Quirk.markTold(c, qp.id);
            String qt = qp == null ? Quirk.phrase(c) : Quirk.alertText(qp);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", qt));
            return;
        }
        if ("__tend".equals(id)) {
            // ChoresActivity opens with the "tend" section here, while "__chore" opens it with no
            // section.
            open(c, ChoresActivity.class, "该养护了", "tend");
            return;
        }
        if ("__tendsay".equals(id)) {
            Tend.I tendP = Tend.dueSay(c);
            if (tendP != null) Tend.markTold(c);
            String tendT = tendP == null ? Tend.phrase(c) : Tend.alertText(tendP);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", tendT));
            return;
        }
        if ("__mend".equals(id)) {
            open(c, AwaitActivity.class, "哪儿坏了", "mend");
            return;
        }
        if ("__mendsay".equals(id)) {
            Mend.I mendP = Mend.dueSay(c);
            if (mendP != null) Mend.markTold(c);
            String mendT = mendP == null ? Mend.phrase(c) : Mend.alertText(mendP);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", mendT));
            return;
        }
        if ("__favor".equals(id)) {
            open(c, FavorActivity.class, "人情往来");
            return;
        }
        if ("__favorsay".equals(id)) {
            Favor.I favorP = Favor.dueSay(c);
            if (favorP != null) Favor.markTold(c);
            String favorT = favorP == null ? Favor.phrase(c) : Favor.alertText(favorP);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", favorT));
            return;
        }
        if ("__bargain".equals(id)) {
            open(c, BargainActivity.class, "上次买成多少");
            return;
        }
        if ("__bargainsay".equals(id)) {
            Bargain.Rise riseP = Bargain.dueSay(c);
            if (riseP != null) Bargain.markTold(c);
            String riseT = riseP == null ? Bargain.phrase(c)
                    : Bargain.alertText(riseP);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", riseT));
            return;
        }
        if ("__cred".equals(id)) {
            // GuardActivity serves "__guard" with no section, "__cred" with "cred" and "__return"
            // with "return".
            open(c, GuardActivity.class, "证件事", "cred");
            return;
        }
        if ("__credsay".equals(id)) {
            Cred.I credP = Cred.dueSay(c);
            if (credP != null) Cred.markTold(c);
            String credT = credP == null ? Cred.phrase(c) : Cred.alertText(credP);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", credT));
            return;
        }
        if ("__trash".equals(id)) {
            open(c, TrashActivity.class, "今晚扔什么");
            return;
        }
        if ("__trashsay".equals(id)) {
            // This dueSay returns a list. A non-null list marks the items as told, even if the
            // list is empty. alertText is called even on null, and a null text falls back to the
            // phrase. "__movesay" below works the same way.
            List<Trash.I> trashL = Trash.dueSay(c);
            if (trashL != null) Trash.markTold(c);
            String trashT = Trash.alertText(trashL);
            if (trashT == null) trashT = Trash.phrase(c);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", trashT));
            return;
        }
        if ("__wash".equals(id)) {
            open(c, WashActivity.class, "洗到一半");
            return;
        }
        if ("__washsay".equals(id)) {
            Wash.I washP = Wash.dueSay(c);
            if (washP != null) Wash.markTold(c);
            String washT = washP == null ? Wash.phrase(c)
                    : Wash.alertText(washP);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", washT));
            return;
        }
        if ("__taboo".equals(id)) {
            // TasteActivity opens with the "taboo" section, while "__taste" opens it with no
            // section.
            open(c, TasteActivity.class, "忌口", "taboo");
            return;
        }
        if ("__taboosay".equals(id)) {
            Taboo.I tabooP = Taboo.dueSay(c);
            String tabooT = tabooP == null ? Taboo.phrase(c) : Taboo.alertText(tabooP);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", tabooT));
            return;
        }
        if ("__reach".equals(id)) {
            open(c, ReachActivity.class, "什么时候能打给他");
            return;
        }
        if ("__reachsay".equals(id)) {
            Reach.I reachP = Reach.dueSay(c);
            // Reach.markTold takes the found item itself. Last does the same, while Return takes
            // the item field of its Say result.
            if (reachP != null) Reach.markTold(c, reachP);
            String reachT = reachP == null ? Reach.phrase(c) : Reach.alertText(reachP);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", reachT));
            return;
        }
        if ("__move".equals(id)) {
            open(c, MoveActivity.class, "这批箱子");
            return;
        }
        if ("__movesay".equals(id)) {
            List<Move.I> moveL = Move.dueSay(c);
            if (moveL != null) Move.markTold(c);
            String moveT = Move.alertText(moveL);
            if (moveT == null) moveT = Move.phrase(c);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", moveT));
            return;
        }
        if ("__return".equals(id)) {
            open(c, GuardActivity.class, "还能不能退", "return");
            return;
        }
        if ("__returnsay".equals(id)) {
            Return.Say returnS = Return.dueSay(c);
            if (returnS != null) Return.markTold(c, returnS.item);
            String returnT = returnS == null ? Return.phrase(c) : Return.alertText(returnS);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", returnT));
            return;
        }
        if ("__last".equals(id)) {
            open(c, LastActivity.class, "末班车几点");
            return;
        }
        if ("__lastsay".equals(id)) {
            Last.I lastP = Last.dueSay(c);
            if (lastP != null) Last.markTold(c, lastP);
            String lastT = lastP == null ? Last.phrase(c) : Last.alertText(lastP);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", lastT));
            return;
        }
        if ("__todo".equals(id)) {
            open(c, TodoActivity.class, "待办清单");
            return;
        }
        if ("__todoadd".equals(id)) {
            open(c, QuickTodoActivity.class, "加一条待办");
            return;
        }
        if ("__battery".equals(id)) {
            // Joins the battery status and today's charging text into one sentence for the pet to
            // say.
            String t = "电量 " + Battery.statusText(c) + "。" + Battery.todayText(c);
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__sleep".equals(id)) {
            // Sleep.phrase returns null before any night has been measured, and a hint about
            // leaving the screen off overnight is spoken instead.
            String s = Sleep.phrase(c);
            String t = s == null
                    ? "还不知道呢。晚上把手机熄屏放着，明早我来告诉你。" : s;
            startSvc(c, new Intent(c, PetService.class).setAction("com.ralledor.pet.SAY")
                    .putExtra("text", t));
            return;
        }
        if ("__chime".equals(id)) {
            Prefs p = new Prefs(c);
            // Like "__sit", this toggle only writes the pref. When on, the toast adds
            // Chime.summary.
            p.chimeOn(!p.chimeOn());
            android.widget.Toast.makeText(c, p.chimeOn()
                    ? "整点报时开了：" + Chime.summary(c) : "整点报时关掉了",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // Any id not matched above is looked up among the stored shortcuts, or the defaults when
        // none are stored. The first one with an equal id runs through exec. For example, "a1"
        // with the default list toggles the torch. An id that matches nothing does nothing.
        List<Shortcut> list = load(c);
        for (Shortcut s : list) {
            if (s.id.equals(id)) {
                exec(c, s);
                return;
            }
        }
    }

    /** 放/停上次那首环境音。 */
    private static void toggleSound(Context c) {
        try {
            // When a sound is playing, it is stopped. Otherwise the last mode and minutes are
            // restarted. The mode number is used as an index into Sound.EM and Sound.NAME for the
            // toast.
            if (Sound.playing()) {
                Sound.stop();
                ToastIt(c, "声音停了");
            } else {
                boolean ok = Sound.start(c, Sound.lastMode(c), Sound.lastMinutes(c));
                // A positive minute count means the sound stops on its own. For example, 30 gives
                // "30 分钟后自己停". Zero or less means it keeps playing. An index or other exception
                // goes to the catch below.
                if (ok) ToastIt(c, Sound.EM[Sound.lastMode(c)] + " " + Sound.NAME[Sound.lastMode(c)]
                        + "，" + (Sound.lastMinutes(c) > 0 ? (Sound.lastMinutes(c) + " 分钟后自己停") : "会一直放着"));
                else ToastIt(c, "这台机器现在给不出声音轨道");
            }
        } catch (Exception e) {
            ToastIt(c, "声音没起来：" + e.getMessage());
        }
    }

    private static void ToastIt(Context c, String s) {
        // Unlike the toasts in open, this call has no try of its own. Inside toggleSound, a
        // failure here is caught by the surrounding catch, whose handler then calls ToastIt again.
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }

    /** 安全启动一个 Activity。 */
    private static void open(Context c, Class<?> cls, String name) {
        // Passes a null section, so no "section" extra is added.
        open(c, cls, name, null);
    }

    /**
     * 安全启动一个 Activity。section 不为空时带上 "section" extra。
     */
    private static void open(Context c, Class<?> cls, String name, String section) {
        try {
            android.content.Intent i = new android.content.Intent(c, cls)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The section extra lets one activity serve several ids. For example, AwaitActivity
            // opens with no section for "__await", "ship" for "__ship" and "mend" for "__mend".
            if (section != null) i.putExtra("section", section);
            c.startActivity(i);
        } catch (Exception e) {
            // The toast joins the caller's name and the exception message. A null message is shown
            // as the text "null".
            Toast.makeText(c, "打不开" + name + "：" + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static void exec(Context c, Shortcut s) {
        // One catch covers every branch, including exceptions from openApp's own activity starts.
        // Every type in TYPES has a branch, and any other type does nothing. For home, NEW_TASK is
        // the only flag. Settings and manage also add CLEAR_TOP.
        try {
            if ("mute".equals(s.type)) {
                toggleMute(c);
            } else if ("torch".equals(s.type)) {
                toggleTorch(c);
            } else if ("app".equals(s.type)) {
                openApp(c, s);
            } else if ("home".equals(s.type)) {
                // ACTION_MAIN with CATEGORY_HOME goes to the launcher, which is the same intent
                // runToken uses for "__home".
                Intent h = new Intent(Intent.ACTION_MAIN);
                h.addCategory(Intent.CATEGORY_HOME);
                h.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(h);
            } else if ("dash".equals(s.type)) {
                Intent i = new Intent(c, PetService.class).setAction("com.ralledor.pet.DASH");
                startSvc(c, i);
            } else if ("hide".equals(s.type)) {
                Intent i = new Intent(c, PetService.class).setAction("com.ralledor.pet.HIDE");
                startSvc(c, i);
            } else if ("screenshot".equals(s.type)) {
                // Screenshots are left to ShotActivity, which is started as a new task.
                c.startActivity(new Intent(c, ShotActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if ("screenoff".equals(s.type)) {
                screenOff(c);
            } else if ("settings".equals(s.type)) {
                c.startActivity(new Intent(c, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else if ("manage".equals(s.type)) {
                c.startActivity(new Intent(c, ActionsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        } catch (Exception e) {
            Toast.makeText(c, "没能做到：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ---------- 磁贴/捷径/快捷面板 共用分发 ----------

    /**
     * 统一分发一个动作标识：内置 __ 动作、应用直启 {@code app:<包名>}、应用快捷方式
     * {@code sc:<包>/<shortcutId>}、小部件 {@code wd:<包>/<类>}，其余交给快捷面板。
     */
    public static void runToken(Context c, String token) {
        // A null context or token returns without doing anything. There is no toast, since there
        // may be no context to show one with.
        if (c == null || token == null) return;
        // Trimming lets a token such as " __dash " work. An empty or all-blank token opens the
        // quick panel.
        String s = token.trim();
        if (s.isEmpty()) {   // 没指定动作：打开快捷面板
            QuickPanel.show(c);
            return;
        }
        if (s.startsWith("__")) {   // 内置动作：面板/通知栏/显隐在这里处理，其余交给 run()
            // These ids are handled here and never reach run. "__qpanel" hides PanelWindow before
            // showing QuickPanel, and "__panel" does the reverse, so each one hides the other
            // surface first.
            switch (s) {
                case "__qpanel": PanelWindow.hide(c); QuickPanel.show(c); return;
                case "__panel": QuickPanel.hide(c); PanelWindow.show(c); return;
                // In expandBar, false pulls down the notifications and true pulls down quick
                // settings.
                case "__notify": expandBar(c, false); return;
                case "__quickset": expandBar(c, true); return;
                case "__hide": {
                    Intent i = new Intent(c, PetService.class).setAction("com.ralledor.pet.HIDE");
                    startSvc(c, i);
                    return;
                }
                case "__show": {
                    Intent i = new Intent(c, PetService.class).setAction("com.ralledor.pet.SHOW");
                    startSvc(c, i);
                    return;
                }
                case "__dash": {
                    Intent i = new Intent(c, PetService.class).setAction("com.ralledor.pet.DASH");
                    startSvc(c, i);
                    return;
                }
                case "__home":
                    // Going home through the Intent overload of open means a failed start shows a
                    // toast.
                    open(c, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                            "桌面");
                    return;
            }
            // All other "__" ids go to run, including "__scene_<id>" and focus ids with minutes
            // such as "__focus45".
            run(c, s);
            return;
        }
        // 应用直启：app:<包名>
        if (s.startsWith("app:")) {
            // Wraps the package in a one-off app Shortcut, so exec and openApp handle it just like
            // a stored shortcut. A bare "app:" gives an empty package, so AppPickActivity opens
            // with "sid" set to "__dbl_app".
            exec(c, new Shortcut("__dbl_app", "app", "", s.substring("app:".length())));
            return;
        }
        // 应用快捷方式：sc:<包>/<shortcutId>，包名取到第一个 / 为止
        if (s.startsWith("sc:")) {
            // The search starts after the prefix, and w > 3 requires a non-empty package. For
            // example, "sc:pkg/id" gives w = 6, package "pkg" and id "id". "sc:/id" gives w = 3
            // and is rejected, and a missing slash gives -1. Both of those do nothing and show no
            // toast. Only the first slash splits, so the id may contain more slashes.
            int w = s.indexOf('/', "sc:".length());
            if (w > "sc:".length())
                if (!AppShortcuts.launch(c,
                        s.substring("sc:".length(), w),
                        s.substring(w + 1)))
                    Toast.makeText(c, "这个功能打不开了，可能应用已经改版",
                            Toast.LENGTH_SHORT).show();
            return;
        }
        // 小部件：wd:<包>/<类>，包名取到第一个 / 为止
        if (s.startsWith("wd:")) {
            int slash = s.indexOf('/', "wd:".length());
            // Uses the same split as the sc: branch. A token with no package or no slash returns
            // without pinning and without a message.
            if (slash > "wd:".length()) {
                AppWidgets.pin(c,
                        s.substring("wd:".length(), slash),
                        s.substring(slash + 1));
            }
            return;
        }
        // A token that matches no prefix is passed to the quick panel as one of its own function
        // tokens.
        QuickPanel.execToken(c, s);
    }

    /** 为动作标识选一个可读标签；空标识时是"打开快捷面板"。 */
    public static String tokenLabel(Context c, String token) {
        // Mirrors runToken's routing so every token can be shown as text. A null or blank token
        // gets the quick-panel label, just as runToken opens the panel for it.
        if (token == null || token.trim().isEmpty()) return "打开快捷面板";
        String s = token.trim();
        if (s.startsWith("__")) {
            // 情景：__scene_<id> → 找得到就叫出情景名
            if (s.startsWith("__scene_")) {
                try {
                    // Any failure in the scene lookup, or a scene that is missing, ends at the
                    // generic "run that scene" label.
                    Scene.S it = Scene.byId(c, s.substring("__scene_".length()));
                    if (it != null) return "切到「" + it.name + "」";
                } catch (Exception ignore) {}
                return "跑一遍那个情景";
            }
            // Unlisted "__" ids fall to default and show the raw token. Only focus lengths 15, 25,
            // 45 and 60 have labels, so "__focus30" would show as "__focus30" even though run
            // accepts it.
            switch (s) {   // 对齐 run()：每个入口都有自己的标签
                case "__qpanel": return "快捷面板";           case "__panel": return "侧边工具条";
                case "__play": return "逗一下噜噜";           case "__weather": return "看天气";
                case "__notify": return "下拉通知栏";         case "__quickset": return "下拉快捷设置";
                case "__hide": return "收起噜噜";             case "__show": return "召唤噜噜";
                case "__dash": return "让噜噜跑一圈";         case "__home": return "回桌面";
                case "__manage": return "管理快捷功能";       case "__screenoff": return "熄屏";
                case "__pat": return "摸摸噜噜的头";          case "__feed": return "喂噜噜一口";
                case "__find": return "找一找噜噜";           case "__level": return "看噜噜的成长";
                case "__log": return "今天的小日子";          case "__foot": return "噜噜去过哪儿";
                case "__wx": return "看天气";                 case "__remind": return "噜噜提醒你";
                case "__ambient": return "换一幕小世界";      case "__quest": return "今天的小任务";
                case "__mind": return "让噜噜说一句";         case "__voice": return "噜噜会说话（开关）";
                case "__story": return "噜噜和你";            case "__focus": return "专注 25 分钟";
                case "__focus15": return "专注 15 分钟";      case "__focus45": return "专注 45 分钟";
                case "__focus60": return "专注 60 分钟";      case "__places": return "我的常驻地";
                case "__backup": return "数据备份与恢复";     case "__screen": return "今天玩了多久手机";
                case "__widget": return "把噜噜放到桌面（小部件）";
                case "__auto": return "场景自动化（如果…就…）";
                case "__weekly": return "陪伴周报";           case "__rps": return "和噜噜猜拳";
                case "__dice": return "让噜噜掷骰子";         case "__luck": return "问问今日运势";
                case "__say": return "让噜噜替你说一句";      case "__card": return "生成陪伴卡片";
                case "__notifyset": return "通知陪伴（设置）";case "__focuslog": return "看看专注账本";
                case "__checkup": return "一键体检（权限）";  case "__eco": return "省电模式（开关）";
                case "__shake": return "摇一摇（开关）";      case "__habit": return "习惯打卡";
                case "__days": return "倒数日";               case "__note": return "快速便签";
                case "__quicknote": return "记一条便签";      case "__sched": return "今天有什么事（日程）";
                case "__mood": return "记一下今天的心情";     case "__sit": return "久坐提醒（开关）";
                case "__steps": return "今日步数（开关）";    case "__morning": return "来一趟早安";
                case "__night": return "来一趟晚安";          case "__omni": return "找东西（全局搜索）";
                case "__profile": return "它的档案";          case "__today": return "让它说说今天怎么样";
                case "__insight": return "它最近发现了什么";  case "__water": return "喝了一杯水（记一笔）";
                case "__waterstat": return "今天喝了多少水";  case "__ledger": return "随手记一笔账";
                case "__ledgersay": return "这个月花了多少";  case "__capsule": return "写给未来的自己";
                case "__talk": return "跟噜噜说话";           case "__talkquick": return "随手问它一句";
                case "__social": return "给好友发消息";       case "__quickreply": return "快速回一句消息";
                case "__diary": return "写下今天这篇";        case "__wish": return "心愿储蓄罐";
                case "__wishsay": return "心愿攒到多少了";    case "__sound": return "旁边的声音";
                case "__soundplay": return "放/停上次那首环境音";
                case "__trace": return "今天这一整天";        case "__scene": return "情景模式";
                case "__limit": return "应用限时";            case "__limitsay": return "这几个应用今天用了多久";
                case "__inbox": return "收件盒";              case "__inboxsay": return "收件盒里还有几条没看";
                case "__alarm": return "叫我起来（闹钟）";    case "__alarmnext": return "下一次闹钟是什么时候";
                case "__split": return "人情账";              case "__splitsay": return "还收得回来多少钱";
                case "__score": return "今天几分";            case "__scoresay": return "今天打了多少分";
                case "__quote": return "句子本";              case "__quotesay": return "今天这句";
                case "__breathe": return "呼吸一下";          case "__breathesay": return "今天呼吸了几轮";
                case "__watch": return "掐表";                case "__watchstart": return "开始掐一趟";
                case "__watchstop": return "停了这趟，记下来"; case "__subs": return "每月这笔";
                case "__subssay": return "这几天该付多少";    case "__weight": return "这几斤";
                case "__weightsay": return "体重是多少";      case "__export": return "把数据导出去";
                case "__meds": return "吃药（一天几次）";     case "__medstake": return "记一次药";
                case "__medssay": return "今天还剩几顿没记";  case "__keep": return "别忘了联络";
                case "__keepsay": return "多久没联络了";      case "__shop": return "买点什么";
                case "__shopsay": return "清单上还剩几样";    case "__data": return "水表（流量）";
                case "__datasay": return "这个月用了多少流量";case "__timer": return "一会儿之后（倒计时）";
                case "__timerquick": return "计二十分钟";     case "__timersay": return "还剩多久到点";
                case "__chore": return "家里这些事（周期家务）";
                case "__choresay": return "家里有谁到日子了"; case "__clip": return "常用那几句";
                case "__clippaste": return "贴一句常用的";     case "__space": return "还剩多少地方";
                case "__spacesay": return "还有多少空间、多久见底"; case "__park": return "车停哪儿了";
                case "__parksay": return "这趟停了多久、免费还剩几分钟";
                case "__turn": return "轮到谁了";             case "__turnsay": return "这回轮到谁";
                case "__turnnext": return "换下一个人";       case "__parcel": return "还搁在那儿的包裹";
                case "__parcelsay": return "还有几件没取";
                case "__review": return "还没记住的那些";
                case "__reviewsay": return "今天该回头看哪几条";
                case "__borrow": return "借出去的";
                case "__borrowsay": return "谁那儿还搁着我的东西";
                case "__guard": return "还在保的那些";
                case "__guardsay": return "最近有什么要到期";
                case "__meter": return "还在变的那些数";
                case "__metersay": return "自己记的那几个数";
                case "__decide": return "拿不定主意的时候";
                case "__promise": return "答应了的事";
                case "__promisesay": return "有没有该兑现的话";
                case "__since": return "从那天起";
                case "__sincesay": return "今天是第几天";
                case "__seen": return "看到哪儿了";
                case "__seensay": return "最近在看到哪儿";
                case "__reckon": return "后来呢";
                case "__reckonsay": return "该回头看的那句话";
                case "__await": return "还在等回音";
                case "__awaitsay": return "有没有该问一声的";
                case "__cook": return "这道菜上次";
                case "__cooksay": return "最近做的那几道";
                case "__pack": return "出门带上";
                case "__packsay": return "这一趟带齐了没有";
                case "__ache": return "什么时候开始";
                case "__achesay": return "最近身体记着的";
                case "__size": return "这是个多少";
                case "__sizesay": return "那些要填的数";
                case "__supply": return "用完了才想起的";
                case "__supplysay": return "有什么该换了";
                case "__stash": return "收在哪儿了";
                case "__stashsay": return "那样东西在哪儿";
                case "__shelf": return "撂下的那些";
                case "__shelfsay": return "搁着的那件事";
                case "__hold": return "搁我这儿的";
                case "__holdsay": return "手上还搁着谁的";
                case "__due": return "还没回来的钱";
                case "__duesay": return "外面还挂着多少";
                case "__taste": return "他会不会喜欢";
                case "__tastesay": return "谁忌什么来着";
                case "__loop": return "每次这一套";
                case "__loopsay": return "那一套怎么走来着";
                case "__wane": return "开封多久了";
                case "__wanesay": return "有什么开着忘了处理";
                case "__ticket": return "还剩几次";
                case "__ticketsay": return "那张卡还剩几次";
                case "__ship": return "寄出去了";
                case "__shipsay": return "寄出去的到了没";
                case "__quirk": return "那边的讲究";
                case "__quirksay": return "这一带有什么讲究";
                case "__tend": return "该养护了";
                case "__tendsay": return "有该照料的东西吗";
                case "__mend": return "哪儿坏了";
                case "__mendsay": return "报修的有没有下文";
                case "__favor": return "人情往来";
                case "__favorsay": return "有没有挂着的人情";
                case "__bargain": return "上次买成多少";
                case "__bargainsay": return "有没有买贵的";
                case "__cred": return "证件事";
                case "__credsay": return "有没有该办的证";
                case "__trash": return "今晚扔什么";
                case "__trashsay": return "今晚该拎出去哪袋";
                case "__wash": return "洗到一半";
                case "__washsay": return "有没有洗好了没晾的";
                case "__taboo": return "忌口";
                case "__taboosay": return "有人忌口吗";
                case "__reach": return "什么时候能打给他";
                case "__reachsay": return "这会儿谁能打";
                case "__move": return "这批箱子";
                case "__movesay": return "还有哪些箱没拆";
                case "__return": return "还能不能退";
                case "__returnsay": return "有快过退货期的吗";
                case "__last": return "末班车几点";
                case "__lastsay": return "该动身了吗";
                case "__todo": return "待办清单";            case "__todoadd": return "加一条待办";
                case "__battery": return "电量多少、今天充了几回";
                case "__sleep": return "昨晚睡了多久";
                case "__chime": return "整点报时（开关）";
                default: return s;
            }
        }
        if (s.startsWith("app:")) {
            // 应用直启：用应用名写成"打开 X"，取不到就用包名
            String n = appLabel(c, s.substring("app:".length()));
            // Shows "打开" plus the app name, or the package name when the app can't be resolved,
            // for example after it was uninstalled.
            return "打开 " + (n != null ? n : s.substring("app:".length()));
        }
        if (s.startsWith("sc:")) {
            // 应用快捷方式：功能名（来源应用名）
            int w = s.indexOf('/', "sc:".length());
            // Shows the shortcut name with the source app in brackets. A malformed sc: token skips
            // this block, falls past the wd: check and ends at QuickPanel.funcName.
            if (w > "sc:".length()) {
                String pkg = s.substring("sc:".length(), w);
                String an = appLabel(c, pkg);
                return AppShortcuts.labelOf(c, null, pkg, s.substring(w + 1))
                        + "（" + (an != null ? an : pkg) + "）";
            }
        }
        if (s.startsWith("wd:")) {
            // 小部件："贴小部件：X"
            int slash = s.indexOf('/', "wd:".length());
            // A malformed wd: token also falls through to QuickPanel.funcName.
            if (slash > "wd:".length()) {
                return "贴小部件：" + AppWidgets.labelOf(c,
                        s.substring("wd:".length(), slash),
                        s.substring(slash + 1));
            }
        }
        // Anything left over is named by the quick panel, which also runs these tokens in
        // runToken.
        return QuickPanel.funcName(s);
    }

    /** 下拉通知栏/快捷设置：先走 AliveService，不行再反射 statusbar，最后引导开无障碍。 */
    public static void expandBar(Context c, boolean quickSettings) {
        // There are three tiers. AliveService goes first and returns at once on success.
        if (AliveService.expandBar(quickSettings)) return;
        // 兜底：反射 statusbar 服务
        try {
            // The reflective call needs the "statusbar" service object. If getSystemService
            // returns null, this tier is skipped without an exception.
            Object sb = c.getSystemService("statusbar");
            if (sb != null) {
                Method m = sb.getClass().getMethod(
                        quickSettings ? "expandSettingsPanel" : "expandNotificationsPanel");
                // Any reflection failure, such as a missing method or an exception inside invoke,
                // is caught as a Throwable and control moves to the settings fallback.
                m.invoke(sb);
                return;
            }
        } catch (Throwable t) { /* 反射不到就往下走 */ }
        // 两头都落空——不静默：明说怎么打开
        try {
            // If neither tier expanded the bar, the accessibility settings open with a long toast
            // naming the helper to turn on. If even that start fails, a short toast says the phone
            // can't do it.
            Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            Toast.makeText(c, "拉开通知栏需要无障碍：在列表里打开「噜噜保活助手」就行",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(c, "这台手机不支持一键下拉通知栏", Toast.LENGTH_SHORT).show();
        }
    }

    private static void startSvc(Context c, Intent i) {
        try {
            // From API 26 on, startForegroundService is used, and the platform then expects the
            // started service to call startForeground soon. Older versions use startService. A
            // refused start, for example one blocked by background-start limits, becomes a toast.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception e) {
            try {
                Toast.makeText(c, "启动失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Throwable ignore) {
            }
        }
    }

    private static void openApp(Context c, Shortcut s) {
        // An app shortcut with no package opens AppPickActivity and passes the shortcut id as
        // "sid".
        if (s.pkg == null || s.pkg.isEmpty()) {
            c.startActivity(new Intent(c, AppPickActivity.class)
                    .putExtra("sid", s.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // getLaunchIntentForPackage returns null for a package that is not installed or has no
        // launcher activity. The user is told, and the picker opens again with the same "sid".
        Intent it = c.getPackageManager().getLaunchIntentForPackage(s.pkg);
        if (it == null) {
            Toast.makeText(c, "找不到这个应用了，重新选一个吧", Toast.LENGTH_SHORT).show();
            c.startActivity(new Intent(c, AppPickActivity.class)
                    .putExtra("sid", s.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The launch is recorded before startActivity, so it is counted even if the start then
        // fails.
        UsageRank.noteLaunch(c, s.pkg);   // 记一次启动
        try {
            c.startActivity(it);
        } catch (Throwable t) {
            // 打不开时告诉人，不静默
            Toast.makeText(c, "没能打开它，也许已经被停用了", Toast.LENGTH_SHORT).show();
        }
    }

    /** 静音/取消静音。 */
    public static void toggleMute(Context c) {
        // The muted state comes from the stored flag, not from the current volume, so each call
        // flips whatever was last recorded. A null AudioManager returns without a toast.
        SharedPreferences sp = c.getSharedPreferences(SP, Context.MODE_PRIVATE);
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        boolean muted = sp.getBoolean("muted", false);
        try {
            if (!muted) {   // 进静音：记下当前音量，然后静
                // The music volume is saved before it is set to zero, so unmuting can restore it.
                // The ringer change has its own try, so a failure there still leaves the music
                // muted and the flag set.
                int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                sp.edit().putInt("vol_music", cur).putBoolean("muted", true).apply();
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                try { am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE); } catch (Throwable ignore) {}
                Toast.makeText(c, "已静音 🔇", Toast.LENGTH_SHORT).show();
            } else {   // 解静音：按记录恢复
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // If no volume was saved, the default is a third of the maximum but at least 1.
                // For example, a maximum of 15 gives 5. The value is clamped to the maximum, so a
                // saved 20 on a device whose maximum is 15 restores 15.
                int v = sp.getInt("vol_music", Math.max(1, max / 3));
                am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(v, max), 0);
                try { am.setRingerMode(AudioManager.RINGER_MODE_NORMAL); } catch (Throwable ignore) {}
                // The flag is cleared only after the volume call succeeds. If setStreamVolume
                // throws, the flag stays true and the catch shows the error.
                sp.edit().putBoolean("muted", false).apply();
                Toast.makeText(c, "已取消静音 🔊", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(c, "改不了音量：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static void toggleTorch(Context c) {
        try {
            CameraManager cm = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
            // A missing camera service is turned into an exception, so it reaches the same toast
            // as any other torch failure.
            if (cm == null) throw new Exception("没有相机服务");
            // Uses the first camera id. An empty id list throws an index exception, which the
            // catch below reports.
            String id = cm.getCameraIdList()[0];
            // The on/off state comes from Prefs, not from the device. It is saved only after
            // setTorchMode succeeds, so a failed switch leaves the stored state unchanged.
            boolean on = !new Prefs(c).torchOn();
            cm.setTorchMode(id, on);
            new Prefs(c).torchOn(on);
            Toast.makeText(c, on ? "手电筒开了 🔦" : "手电筒关了", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(c, "手电筒开不了：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static void screenOff(Context c) {
        // 无障碍锁屏优先
        if (AliveService.lockScreen()) return;
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName cn = new ComponentName(c, AdminReceiver.class);
        if (dpm != null && dpm.isAdminActive(cn)) {
            try {
                // When lockNow fails, a toast appears and the method still returns, so no
                // permission setup is offered.
                dpm.lockNow();
            } catch (Exception e) {
                Toast.makeText(c, "锁屏失败", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // 还不是设备管理员：先引导开保活助手，之后点一下就能锁
        try {
            // Without admin rights, the accessibility settings page is offered first, and a
            // successful start returns here. The device-admin request below runs only if that
            // settings page can't be opened.
            Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            Toast.makeText(c, "在列表里找到「噜噜保活助手」并开启，以后点一下就能熄屏", Toast.LENGTH_LONG).show();
            return;
        } catch (Exception ignore) { /* 设置页开不了，改请设备管理员授权 */ }
        try {
            // Asks for admin rights for AdminReceiver and shows the given explanation on the
            // system prompt. If that also fails to start, the user is told the phone doesn't
            // support one-tap screen off.
            Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn);
            i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "噜噜只想帮你一键熄屏，只会用到「锁定屏幕」，不会查看或上传任何数据。");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            Toast.makeText(c, "授权一次，以后点一下就能熄屏", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(c, "这台手机不支持一键熄屏", Toast.LENGTH_SHORT).show();
        }
    }
}
