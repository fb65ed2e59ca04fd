/*
 * Builds one scrolling page for backing up and restoring the pet's memory. onCreate lays out a
 * fixed header, tip block and status line around `content`, which paint() clears and refills on
 * create, on resume and after settings change, so each card shows the current AutoBackup,
 * LuluStore and Prefs state. Exports (doLocal, doCloud) and file reads run on plain threads and
 * post their results back into the shared status text. Every restore source goes through
 * askRestore and then apply. The folder and file pickers report back through onActivityResult,
 * keyed by the two request codes.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 备份与恢复。
 * <p>
 * 把自动备份、本地备份、云备份、恢复全放在<b>一页</b>里。
 * <ul>
 *   <li>自动备份：一张卡 + 一个开关。开着就每 N 天自动存一份，N 和存哪儿都用现成选项。</li>
 *   <li>备份到手机：存进 LuluStore 选好的位置里的 Lulu 文件夹。</li>
 *   <li>备份到服务器：<b>只留最近 3 份</b>，换手机也能拉回来（同一个账号就行）。</li>
 *   <li>恢复：本地列表、手机里另选文件；云端那份从服务器列表里挑（点「查看」）。</li>
 * </ul>
 * 备份/恢复的字节由 {@link Backup} 负责。
 */
public class BackupActivity extends BaseActivity {

    /**
     * The request codes tell the two results in onActivityResult apart: a folder chosen through
     * LuluStore.pick, or a document chosen through ACTION_OPEN_DOCUMENT.
     */
    private static final int REQ_PICK_DIR = 301;
    private static final int REQ_OPEN_FILE = 302;
    /** 服务器上最多留几份。 */
    private static final int CLOUD_KEEP = 3;

    /** 底部的状态文字，各操作的结果都写在这里。 */
    private TextView status;
    /** 中间卡片区，onResume 会整个重画一遍，保证回到这页时状态是新的。 */
    private LinearLayout content;
    /** 恢复用的防连点锁：一次只允许恢复一份。 */
    private boolean restoring;

    /**
     * The page frame is built once here; only `content` is rebuilt later. `status` is assigned
     * before the view is shown, so any click handler that calls say() finds it set.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());

        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 14);
        p.setPadding(pad, pad, pad, pad);

        p.addView(Ui.pageHeader(this, "数据与备份",
                "存一份在手机上，或者存到你自己的网站上",
                v -> finish()));

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        p.addView(content);

        p.addView(Ui.tipBlock(this,
                "备份里装着：" + Backup.whatInside() + "\n\n" +
                "文件叫 Lulu备份-日期.lu，用记事本也能打开看 —— 备份这东西，最要紧的是你在慌的时候能自己确认它还在。\n" +
                "★存到服务器的那些只有你自己能取（用你登录的账号），别人敲网址也拿不到。\n" +
                "★服务器那边只留最近 3 份，传第 4 份的时候最旧那份会被自动顶掉 —— 太老的备份没人会回滚到它，留着只是占地方。手机上的备份不限份数。\n" +
                "★最上面那张卡可以开自动备份：默认每 3 天存一份到服务器，也能改成一天、一周或者自己填天数。\n" +
                "恢复会把现在的记忆整个换掉，确认好再点。"));

        status = new TextView(this);
        status.setTextSize(12);
        status.setTextColor(Pal.sub());
        status.setLineSpacing(Ui.dp(this, 2), 1f);
        status.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 10));
        p.addView(status);

        sv.addView(p);
        setContentView(sv);
        paint();
    }

    /**
     * Repainting on resume picks up changes made elsewhere, such as a login done in
     * SocialActivity. On first launch paint() runs twice, which does no harm because it clears
     * `content` first.
     */
    @Override protected void onResume() {
        super.onResume();
        paint();
    }

    /** 整页重画。开关、目录、登录态都是运行中可能变的，全走这里，不要散着各自 refresh。 */
    private void paint() {
        // The guard covers a call made before onCreate has assigned `content`. Clearing all views
        // first keeps the cards from being added twice.
        if (content == null) return;
        content.removeAllViews();

        // ① 自动备份：开关 + 周期 + 目标，一张卡全包。
        Ui.Card auCard = Ui.card(this, "自动备份", "定好「几天一次」和「存到哪儿」，之后不用你管");
        // The switch starts from AutoBackup.on as it was at paint time; flipping it goes through
        // autoSwitch, which saves the value and repaints.
        auCard.body.addView(Ui.switchRow(this,
                "⏰", Pal.c(0xFF5AC8A8),
                "自动备份", "到点了自己存一份，你不用记着这事",
                AutoBackup.on(this), new Ui.ToggleView.OnCheckedChangeListener() {
                    @Override public void onChanged(Ui.ToggleView t, boolean on) { autoSwitch(on); }
                }));
        auCard.body.addView(Ui.row(this, "📅", Pal.c(0xFF4BB3FD),
                "多久备一次", "一天 / 三天 / 一周，也可以自己填天数",
                "每 " + AutoBackup.days(this) + " 天", new View.OnClickListener() { @Override public void onClick(View v) {
                    pickDays();
                } }));
        auCard.body.addView(Ui.row(this, "📦", Pal.c(0xFF9B7BFF),
                "存到哪儿", "默认存到服务器：手机不在了，那份还在",
                AutoBackup.targetName(AutoBackup.target(this)), new View.OnClickListener() { @Override public void onClick(View v) {
                    pickTarget();
                } }));
        // 状态提示一句话，让用户知道「现在是不是真的有在管」
        TextView tip = new TextView(this);
        tip.setTextSize(12);
        tip.setTextColor(Pal.sub());
        tip.setPadding(0, Ui.dp(this, 4), 0, 0);
        // When on, the line comes from AutoBackup.describe. When off, it previews the saved day
        // count and target, so the user sees what turning it on would do.
        tip.setText(AutoBackup.on(this)
                ? "现在：" + AutoBackup.describe(this)
                : "没开。打开后每 " + AutoBackup.days(this) + " 天存一份到" + AutoBackup.targetName(AutoBackup.target(this)));
        auCard.body.addView(tip);
        content.addView(auCard.root);

        // ② 本地备份
        Ui.Card locCard = Ui.card(this, "备份到手机", "存在你选的位置里，会建一个 Lulu 文件夹");
        locCard.body.addView(Ui.row(this, "💾", Pal.c(0xFF5AC8A8),
                "现在备份到手机", LuluStore.hasDir(this) ? "存进 " + LuluStore.where(this) : "第一次要先选一个位置",
                "备份", new View.OnClickListener() { @Override public void onClick(View v) { doLocal(); } }));
        locCard.body.addView(Ui.row(this, "📂", Pal.c(0xFF8FA3C0),
                "备份位置", LuluStore.hasDir(this) ? "换一个地方存（会重新建 Lulu 文件夹）" : "选一个文件夹，噜噜会在里面建 Lulu",
                LuluStore.hasDir(this) ? "换位置" : "选位置", new View.OnClickListener() { @Override public void onClick(View v) {
                    askDir();
                } }));
        content.addView(locCard.root);

        // ③ 云备份
        Prefs sp = new Prefs(this);
        // `logged` is final because the click listeners capture it. Its value is frozen per paint,
        // and resume repaints refresh it.
        final boolean logged = sp.npLoggedIn();
        Ui.Card cloudCard = Ui.card(this, "备份到服务器", "存到你网站上的 Lulu 文件夹，换手机也能拉回来（只留最近 3 份）");
        cloudCard.body.addView(Ui.row(this, "☁️", Pal.c(0xFF4BB3FD),
                "现在备份到服务器",
                logged ? "用 " + sp.npNick() + " 这个账号存（最多留 3 份）" : "要用发私信那个账号登录",
                "上传", new View.OnClickListener() { @Override public void onClick(View v) { doCloud(); } }));
        cloudCard.body.addView(Ui.row(this, "👤", Pal.c(0xFF9B7BFF),
                "账号",
                logged ? "已登录：" + sp.npNick() + "（噜噜号 " + sp.npUid() + "）" : "还没登录。登一次，备份和私信都能用",
                logged ? "切换" : "去登录", new View.OnClickListener() { @Override public void onClick(View v) { goLogin(); } }));
        cloudCard.body.addView(Ui.row(this, "📁", Pal.c(0xFFFFA940),
                "服务器上的备份",
                logged ? "看看存了哪些，可以直接恢复或删掉" : "登录后才能看",
                logged ? "查看" : "", new View.OnClickListener() { @Override public void onClick(View v) {
                    // With no login the button label is empty, but tapping the row still leads to
                    // login.
                    if (logged) cloudList(); else goLogin();
                } }));
        // A zero value means no upload has been recorded; doCloud stores the time after a
        // successful upload.
        if (sp.bkCloudAt() > 0) {
            String when = "上次传到服务器：" + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(sp.bkCloudAt()));
            TextView lastC = new TextView(this);
            lastC.setTextSize(12);
            lastC.setTextColor(Pal.sub());
            lastC.setPadding(0, Ui.dp(this, 4), 0, 0);
            lastC.setText(when);
            cloudCard.body.addView(lastC);
        }
        content.addView(cloudCard.root);

        // ④ 恢复
        Ui.Card inCard = Ui.card(this, "恢复", "把以前存的那份写回噜噜");
        inCard.body.addView(Ui.row(this, "📂", Pal.c(0xFF5AC8A8),
                "从手机上的备份恢复", "打开 Lulu 文件夹里的一份",
                "选一份", new View.OnClickListener() { @Override public void onClick(View v) { localList(); } }));
        inCard.body.addView(Ui.row(this, "📄", Pal.c(0xFF4BB3FD),
                "从别处的一个文件恢复", "手机里任意位置的 .lu，或者老版本的 .json 备份",
                "选文件", new View.OnClickListener() { @Override public void onClick(View v) { pickFile(); } }));
        content.addView(inCard.root);
    }

    /**
     * Each message replaces the previous one rather than adding to it.
     */
    private void say(String s) {
        if (status != null) status.setText(s);
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    // ===== 自动备份 =====

    /**
     * 开关拨动。开的时候去验一下「该备的地方现在是不是真能备上」，不能的话<b>当场把人带过去</b>，
     * 别让一张没登录的手机默默地「开着自动备份却永远备不上」。
     */
    private void autoSwitch(boolean on) {
        // The choice is saved before the target is checked. The switch therefore stays on even
        // when the target isn't ready, and the user is sent to finish the setup.
        AutoBackup.on(this, on);
        if (!on) {
            say("自动备份关掉了，要存得自己来这一页点一下");
            toast("已关掉自动备份");
            paint();
            return;
        }
        // 开关开了，验一下地方对不对、通不通。
        int t = AutoBackup.target(this);
        // The network check comes first. When it fails, this call skips the folder check.
        if (AutoBackup.wantsNet(t) && !new Prefs(this).npLoggedIn()) {
            say("自动备份开了，但要存到服务器得先有个账号 —— 就是发私信那个");
            toast("先登录一下");
            goLogin();
        } else if (AutoBackup.wantsPhone(t) && !LuluStore.hasDir(this)) {
            say("自动备份开了，但要存到手机得先挑个位置");
            askDir();
        } else {
            // 地方都对，看看能不能当场先存一份。
            boolean went = AutoBackup.maybeRun(this);
            say("好，噜噜每 " + AutoBackup.days(this) + " 天自己存一份到" + AutoBackup.targetName(t) + "，你不用记着这事"
                    + (went ? "。\n这会儿正在存第一份，稍等一下" : ""));
            toast("自动备份已开启");
        }
        paint();
    }

    /** 多久一次：选一个现成的，或者自己填。 */
    private void pickDays() {
        int cur = AutoBackup.days(this);
        Ui.pickSheet(this, "多久备份一次", "现在：每 " + cur + " 天",
                new String[]{"1", "3", "7", "✏️"},
                new String[]{"每天一次", "每 3 天一次", "每 7 天一次（一周）", "自己填一个天数"},
                new String[]{"最勤快，每天都有新的一份", "推荐：真丢了也还能接受", "省事，一周一份", "1 ~ 60 天，自己定"},
                new Ui.OnPick() {
                    // The choice index maps to days by the position of the sheet arrays: 0 → 1, 1
                    // → 3, 2 → 7, and 3 opens askDays. Reordering the labels without changing this
                    // mapping would save the wrong interval.
                    @Override public void pick(int i) {
                        if (i < 3) {
                            AutoBackup.days(BackupActivity.this, i == 0 ? 1 : (i == 1 ? 3 : 7));
                            say("好，每 " + AutoBackup.days(BackupActivity.this) + " 天备一次");
                            paint();
                        } else {
                            askDays();
                        }
                    }
                }).show();
    }

    private void askDays() {
        Ui.inputSheet(this, "自己填一个天数", "1 ~ 60 天。填 10 就是每 10 天备一次", "天数",
                String.valueOf(AutoBackup.days(this)),
                new Ui.OnText() { @Override public void ok(String text) {
                    // If parsing fails, d stays 0 and the range check rejects it. For example
                    // "abc" or blank input is refused, "61" is refused, and "10" is saved as every
                    // 10 days.
                    int d = 0;
                    try { d = Integer.parseInt(text.trim()); } catch (Exception ignored) {}
                    if (d < 1 || d > 60) {
                        say("得填 1 到 60 之间的天数，你写的「" + text.trim() + "」不行");
                        toast("天数不对");
                        return;
                    }
                    AutoBackup.days(BackupActivity.this, d);
                    say("好，每 " + d + " 天备一次");
                    paint();
                } }).show();
    }

    /** 存到哪儿。选完立刻验地方。 */
    private void pickTarget() {
        int cur = AutoBackup.target(this);
        Ui.pickSheet(this, "自动备份存到哪儿", "现在：" + AutoBackup.targetName(cur),
                new String[]{"☁️", "📱", "📦"},
                new String[]{"存到服务器", "存到手机", "两个都存"},
                new String[]{"换手机、手机丢了都还在（推荐）", "存进你自己选的那个 Lulu 文件夹", "两边各一份，最保险"},
                new Ui.OnPick() { @Override public void pick(int i) {
                    // The order of opts must match the three label arrays above: index 1, "存到手机",
                    // maps to TO_PHONE.
                    int[] opts = {AutoBackup.TO_NET, AutoBackup.TO_PHONE, AutoBackup.TO_BOTH};
                    int t = opts[i];
                    AutoBackup.target(BackupActivity.this, t);
                    // The same readiness checks as in autoSwitch run here. They apply even while
                    // auto-backup is off, and the new target has already been saved.
                    if (AutoBackup.wantsNet(t) && !new Prefs(BackupActivity.this).npLoggedIn()) {
                        say("改成存到服务器了，但还得登录一下（发私信那个账号）");
                        toast("先登录一下");
                        goLogin();
                    } else if (AutoBackup.wantsPhone(t) && !LuluStore.hasDir(BackupActivity.this)) {
                        say("改成存到手机了，还得挑个位置放 Lulu 文件夹");
                        askDir();
                    } else {
                        say("好，自动备份存到" + AutoBackup.targetName(t));
                    }
                    paint();
                } }).show();
    }

    // ===== 本地备份 =====

    private void askDir() {
        // The hint is shown before the picker opens. The chosen folder arrives in onActivityResult
        // under REQ_PICK_DIR.
        say("选一个文件夹（想放在手机根目录，就选列表最上面那个存储），噜噜会在里面建一个叫 Lulu 的文件夹存备份");
        LuluStore.pick(this, REQ_PICK_DIR);
    }

    /** 本地备份。动手前再验一道「这位置还在不在」。 */
    private void doLocal() {
        // hasDir is checked first, so stillGood is only asked about a folder that was set.
        if (!LuluStore.hasDir(this) || !LuluStore.stillGood(this)) {
            // 没选过，或者那个位置已经失效了，引导重挑一下就好。
            askDir();
            return;
        }
        say("正在备份…");
        new Thread(new Runnable() { @Override public void run() {
            // Export and write happen off the UI thread. A null export skips the write, so a null
            // file covers both failures with one message.
            final byte[] buf = Backup.exportBytes(BackupActivity.this);
            final String file = buf == null ? null : LuluStore.write(BackupActivity.this, buf, Backup.fileName());
            runOnUiThread(new Runnable() { @Override public void run() {
                if (file == null) {
                    say("备份没做成：那个位置可能失效了，重新选一个吧");
                    toast("备份失败");
                } else {
                    say("已存到 Lulu 文件夹：\n" + file);
                    toast("备份好了");
                    // The cards are repainted only on success, so the location text updates after
                    // a working write.
                    paint();
                }
            } });
        } }).start();
    }

    /** 列出 Lulu 文件夹里的备份，点一份→确认→恢复。恢复会覆盖现在的记忆，先过确认。 */
    private void localList() {
        if (!LuluStore.hasDir(this) || !LuluStore.stillGood(this)) {
            toast("先选一个备份位置");
            askDir();
            return;
        }
        // The folder listing is read on the UI thread, before the sheet opens.
        final List<LuluStore.Item> list = LuluStore.list(this);
        if (list.isEmpty()) {
            say("Lulu 文件夹里还没有备份，先备一份吧");
            toast("这个文件夹里还没有备份");
            return;
        }
        String[] emo = new String[list.size()];
        String[] title = new String[list.size()];
        String[] sub = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            LuluStore.Item it = list.get(i);
            emo[i] = "📄";
            title[i] = it.name;
            // The size rounds up by adding one after integer division: 500 bytes shows as 1 KB,
            // and 2048 bytes shows as 3 KB.
            sub[i] = fmtTime(it.at) + " · " + (it.size / 1024 + 1) + " KB";
        }
        Ui.pickSheet(this, "Lulu 文件夹里的备份", "点一份恢复（会覆盖现在的记忆）",
                emo, title, sub, new Ui.OnPick() {
                    @Override public void pick(int i) {
                        // `list` is final and indexed in the same order as the arrays, so the
                        // tapped row maps to the right item.
                        final LuluStore.Item it = list.get(i);
                        askRestore("把 " + it.name + " 恢复回来？", new Runnable() {
                            @Override public void run() {
                                new Thread(new Runnable() { @Override public void run() {
                                    // The read happens off the UI thread. A null result is handed
                                    // on to apply, which reports it.
                                    final byte[] b = LuluStore.read(BackupActivity.this, it);
                                    runOnUiThread(new Runnable() { @Override public void run() {
                                        apply(b, "手机上的 " + it.name);
                                    } });
                                } }).start();
                            }
                        });
                    }
                }).show();
    }

    // ===== 云备份 =====

    /** 跳到社交页去登录。 */
    private void goLogin() {
        // If startActivity throws, the error is swallowed and nothing is shown.
        try { startActivity(new Intent(this, SocialActivity.class)); } catch (Exception ignored) {}
    }

    /** 把现在的那份记忆传到服务器。不行的时候说人话，成了就如实交代「还剩几份」。 */
    private void doCloud() {
        final Prefs sp = new Prefs(this);
        if (!sp.npLoggedIn()) {
            toast("先登录一下（就是发私信那个账号）");
            goLogin();
            return;
        }
        say("正在传到服务器…");
        new Thread(new Runnable() { @Override public void run() {
            final byte[] buf = Backup.exportBytes(BackupActivity.this);
            if (buf == null) { ui("没读出记忆，备份没做成"); return; }
            // The 3 MB cap (3,145,728 bytes) applies to the raw bytes before Base64, which makes
            // the text about a third larger.
            if (buf.length > 3 * 1024 * 1024) {
                ui("这份备份太大了（超过 3 MB），先清理一下再存"); return;
            }
            final String name = Backup.fileName();
            // NO_WRAP keeps the encoded string on one line, without inserted line breaks.
            String b64 = Base64.encodeToString(buf, Base64.NO_WRAP);
            NovaNet.backupUp(sp.npToken(), name, b64, new NovaNet.Cb() {
                @Override public void on(boolean ok, String msg, JSONObject d) {
                    if (ok) {
                        // The upload time is stored only after the server reports success; paint()
                        // then shows it on the cloud card.
                        new Prefs(BackupActivity.this).bkCloudAt(System.currentTimeMillis());
                        say(cloudDone(name, d));
                        toast("已备份到服务器");
                        paint();
                    } else {
                        say("没传上去：" + msg);
                        toast(msg);
                    }
                }
            });
        } }).start();
    }

    /** 上传成功后的一段说明：最旧那份要是在背后被顶掉了，得告诉人一声。 */
    private String cloudDone(String name, JSONObject d) {
        // Fields missing from the reply fall back to keep = CLOUD_KEEP and count = 0. When count
        // is 0, the "how many are on the server" sentence is left out.
        int keep = d != null ? d.optInt("keep", CLOUD_KEEP) : CLOUD_KEEP;
        int count = d != null ? d.optInt("count", 0) : 0;
        String dropped = "";
        JSONArray drop = d != null ? d.optJSONArray("dropped") : null;
        // The names of dropped backups are joined with 、 into one line for the message.
        if (drop != null && drop.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < drop.length(); i++) {
                if (i > 0) sb.append("、");
                sb.append(drop.optString(i, ""));
            }
            dropped = sb.toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("已传到服务器上的 Lulu 文件夹：\n").append(name).append("\n");
        // Example: count 3, keep 3 and no dropped names adds the "next upload replaces the oldest"
        // warning. The same counts with one dropped name explain that backup's removal instead.
        if (count > 0) sb.append("现在上面有 ").append(count).append(" 份（最多 ").append(keep).append(" 份）");
        if (dropped.length() > 0) {
            // 被顶掉的那份说清楚，别让人以为自己备丢了。
            sb.append("。为了让上面不超过 ").append(keep).append(" 份，最旧的这份已经被新的顶掉了：\n").append(dropped);
        } else if (count >= keep) {
            sb.append("。已经是最多 ").append(keep).append(" 份了，再传一份就会顶掉现在最旧那份");
        }
        sb.append("。\n到时候换手机，在新手机上登录同一个账号就能拉回来。");
        return sb.toString();
    }

    /** 后台线程里回主线程说一句话。 */
    private void ui(final String s) {
        // Lets background threads write to the status line, which must only be touched on the UI
        // thread.
        runOnUiThread(new Runnable() { @Override public void run() { say(s); } });
    }

    /** 服务器上的备份列表。点一份→恢复或删除。 */
    private void cloudList() {
        final Prefs sp = new Prefs(this);
        say("正在问服务器存了哪些…");
        NovaNet.backupList(sp.npToken(), new NovaNet.Cb() {
            @Override public void on(boolean ok, String msg, JSONObject d) {
                if (!ok) { say("没问到：" + msg); toast(msg); return; }
                final JSONArray arr = d.optJSONArray("list");
                if (arr == null || arr.length() == 0) {
                    say("服务器上还没有备份，上面那个「上传」按一下就有了");
                    toast("服务器上还没有备份");
                    return;
                }
                // At most CLOUD_KEEP rows are shown, but the status line counts the whole array.
                // With 5 entries returned, 3 rows appear and the text says 5.
                int n = Math.min(arr.length(), CLOUD_KEEP);   // 最多列出 3 份
                final String[] names = new String[n];
                String[] emo = new String[n];
                String[] title = new String[n];
                String[] sub = new String[n];
                for (int i = 0; i < n; i++) {
                    JSONObject it = arr.optJSONObject(i);
                    // A missing or non-object entry becomes an empty name and an empty time in its
                    // row.
                    names[i] = it != null ? it.optString("name", "") : "";
                    emo[i] = "☁️";
                    title[i] = names[i];
                    sub[i] = (it != null ? it.optString("time", "") : "") + " · "
                            + ((it != null ? it.optInt("size", 0) : 0) / 1024 + 1) + " KB";
                }
                int keep = d.optInt("keep", CLOUD_KEEP);
                say("服务器上有 " + arr.length() + " 份备份（最多留 " + keep + " 份，新的会把最旧的顶掉）");
                Ui.pickSheet(BackupActivity.this, "服务器上的备份", "点一份：可以恢复，也可以删掉",
                        emo, title, sub, new Ui.OnPick() {
                            // `names` is final so the listener can map the tapped row back to the
                            // server file name.
                            @Override public void pick(int i) { cloudItem(names[i]); }
                        }).show();
            }
        });
    }

    /** 一份服务器备份能做的两件事：恢复 / 删除。 */
    private void cloudItem(final String name) {
        // Both actions pass the same name to the server call they make.
        Ui.sheet(this, name, "这份备份要怎么用？", null,
                "恢复这份", new Runnable() { @Override public void run() { cloudDown(name); } },
                "删掉这份", new Runnable() { @Override public void run() { cloudDel(name); } })
                .show();
    }

    /** 从服务器取一份回来，过一道恢复确认。Base64 解出字节，走跟本地恢复同一个 {@link #apply}。 */
    private void cloudDown(final String name) {
        say("正在从服务器取回 " + name + " …");
        NovaNet.backupDown(new Prefs(this).npToken(), name, new NovaNet.Cb() {
            @Override public void on(boolean ok, String msg, JSONObject d) {
                if (!ok) { say("没取回来：" + msg); toast(msg); return; }
                // A reply with no "data" field becomes an empty string. Bad Base64 is caught as an
                // exception, and a zero-length result is rejected before any confirmation is
                // shown.
                String b64 = d != null ? d.optString("data", "") : "";
                final byte[] b;
                // DEFAULT decoding also accepts text produced with NO_WRAP, as in doCloud.
                try { b = Base64.decode(b64, Base64.DEFAULT); } catch (Exception e) {
                    say("取回来的东西读不出来"); return;
                }
                if (b.length == 0) { say("取回来的东西是空的"); return; }
                askRestore("用服务器上的 " + name + " 恢复？", new Runnable() {
                    @Override public void run() { apply(b, "服务器上的 " + name); }
                });
            }
        });
    }

    /**
     * Deleting does not refresh the server list; the user reopens it with 查看 to see the change.
     */
    private void cloudDel(final String name) {
        NovaNet.backupDel(new Prefs(this).npToken(), name, new NovaNet.Cb() {
            @Override public void on(boolean ok, String msg, JSONObject d) {
                toast(ok ? "已删掉这一份" : "没删掉：" + msg);
                say(ok ? "已从服务器删掉 " + name : "没删掉：" + msg);
            }
        });
    }

    // ===== 恢复 =====

    /** 单独一道恢复确认 —— 三个来源都过它。 */
    private void askRestore(String what, Runnable go) {
        // `go` runs only when the user taps 确定恢复. The second action is null, so the sheet offers
        // just that one button.
        Ui.sheet(this, "恢复会覆盖现在的记忆", what + "\n\n现在噜噜记住的一切都会被备份里的内容换掉，恢复完要重新打开噜噜主界面才生效。",
                null, "确定恢复", go, null, null).show();
    }

    /** 从手机里任意位置挑一份备份。 */
    private void pickFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is allowed because both .lu and .json backups are accepted. Checking the
        // contents is left to Backup.importBytes in apply.
        i.setType("*/*");
        try { startActivityForResult(i, REQ_OPEN_FILE); }
        catch (Exception e) { toast("打不开文件选择器"); }
    }

    /** 校验恢复结果并给人话。各来源都来这里收尾。 */
    private void apply(byte[] buf, String from) {
        // Null input is rejected before the lock is taken, so a failed read never leaves
        // `restoring` set.
        if (buf == null) {
            say("没读出这份备份的内容");
            toast("恢复失败");
            return;
        }
        // A second restore started while one is running is dropped without a message. The flag is
        // cleared on the UI thread whether the import succeeds or fails.
        if (restoring) return;
        restoring = true;
        say("正在恢复…");
        // The import on the background thread receives the application context rather than the
        // Activity.
        final Context app = getApplicationContext();
        new Thread(new Runnable() { @Override public void run() {
            final boolean ok = Backup.importBytes(app, buf);
            runOnUiThread(new Runnable() { @Override public void run() {
                restoring = false;
                if (!ok) {
                    say("这份文件读不出来，可能不是噜噜的备份");
                    toast("恢复失败");
                    return;
                }
                say("已用 " + from + " 恢复。重新打开噜噜主界面就生效了。");
                toast("恢复好了，重开主界面");
                // 让常驻服务重新加载记忆。
                try { startService(new Intent(BackupActivity.this, PetService.class)
                            .setAction("com.ralledor.pet.RELOAD")); }
                catch (Exception ignored) {}
            } });
        } }).start();
    }

    /**
     * A non-positive time gives an empty string, so that row's subtitle begins with " · ".
     */
    private String fmtTime(long ms) {
        if (ms <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled pickers return a result other than RESULT_OK and are ignored for both request
        // codes.
        if (res != RESULT_OK) return;

        if (req == REQ_PICK_DIR) {
            // onPicked reports whether the chosen folder was accepted; only then are the cards
            // repainted with the new location.
            if (LuluStore.onPicked(this, data)) {
                say("好，以后备份就存在这里的 Lulu 文件夹里了");
                paint();
            } else {
                say("没选成，再试一次");
            }
            return;
        }

        // A result without a URI is ignored without any message.
        if (req == REQ_OPEN_FILE && data != null && data.getData() != null) {
            final Uri u = data.getData();
            new Thread(new Runnable() { @Override public void run() {
                try {
                    // The whole document is read into memory in 8 KB chunks. Unlike the upload, no
                    // size cap is applied here.
                    InputStream is = getContentResolver().openInputStream(u);
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int n;
                    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                    is.close();
                    final byte[] b = bo.toByteArray();
                    runOnUiThread(new Runnable() { @Override public void run() {
                        // The confirmation sheet is posted back to the UI thread. Only after the
                        // user confirms do the bytes reach apply.
                        askRestore("用这个文件恢复？", new Runnable() {
                            @Override public void run() { apply(b, "这个文件"); }
                        });
                    } });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() { @Override public void run() { toast("读不出这个文件"); } });
                }
            } }).start();
        }
    }
}
