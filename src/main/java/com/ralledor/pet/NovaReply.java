/*
 * Checks a reply, then hands it to NovaNet with the stored token. On success it moves the stored
 * last message id forward and starts an immediate message check. Failures go to the callback and,
 * unless quiet is set, to a toast. Also loads and saves the quick-reply phrases as one preference
 * string joined by char code 1, falling back to three defaults.
 */
package com.ralledor.pet;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 回消息的统一入口：校验、发送、失败提示、成功后刷一次消息。
 */
public final class NovaReply {

    /**
     * The limit is counted in chars after trimming; longer text is refused before any network
     * call.
     */
    public static final int MAX = 500;

    private NovaReply() {}

    /**
     * Each send() calls it once: at once on a failed check, or later from the network callback.
     */
    public interface Done {
        /** ok 时 id 是新消息 id，没有则为 0。 */
        void on(boolean ok, String msg, int id);
    }

    /**
     * 回一条给 peer。成功后立刻 {@link NovaMsg#checkNow}。
     *
     * @param quiet true 时失败不弹 Toast
     */
    public static void send(final Context ctx, int peer, String msg,
                            final boolean quiet, final Done cb) {
        // The checks run in order (bad arguments, blank text, over MAX, not logged in), and each
        // failure calls cb with id 0 and returns. A 501-char reply is refused with a message
        // naming 500 and 501.
        if (ctx == null || peer <= 0) {
            if (cb != null) cb.on(false, "参数不对", 0);
            return;
        }
        final String say = msg == null ? "" : msg.trim();
        if (say.isEmpty()) {
            if (cb != null) cb.on(false, "说点什么吧", 0);
            return;
        }
        if (say.length() > MAX) {
            if (cb != null) cb.on(false, "一条最多 " + MAX + " 个字，这条有 " + say.length() + " 个", 0);
            return;
        }
        final Prefs np = new Prefs(ctx);
        if (!np.npLoggedIn()) {
            if (cb != null) cb.on(false, "请先登录", 0);
            return;
        }
        NovaNet.send(np.npToken(), peer, say, new NovaNet.Cb() {
            @Override public void on(boolean ok, String m, JSONObject d) {
                // A non-empty server message wins; otherwise a default chosen by ok is used.
                String show = (m != null && !m.isEmpty()) ? m : (ok ? "已发送" : "没发出去");
                if (ok) {
                    int id = d == null ? 0 : d.optInt("id", 0);
                    // The stored last id only moves forward: with 120 stored, id 118 is ignored
                    // and 125 is saved.
                    if (id > 0 && id > np.npLastId()) np.npLastId(id);
                    // 立刻去收一次消息。
                    NovaMsg.checkNow(ctx, false);
                } else if (!quiet) {
                    try { Toast.makeText(ctx, show, Toast.LENGTH_SHORT).show(); }
                    catch (Exception ignored) {}
                }
                // cb gets the id from the response whether or not the send succeeded, or 0 when
                // there is none.
                if (cb != null) cb.on(ok, show, d == null ? 0 : d.optInt("id", 0));
            }
        });
    }

    /** 快捷短语，没设过就给三条默认的。 */
    public static List<String> quicks(Context ctx) {
        List<String> out = new ArrayList<>();
        if (ctx != null) {
            String s = new Prefs(ctx).npQuick();
            if (s != null && !s.isEmpty()) {
                // Char code 1 separates phrases; entries that are blank after trimming are
                // dropped.
                for (String p : s.split(Character.toString((char) 1))) {
                    String t = p == null ? "" : p.trim();
                    if (!t.isEmpty()) out.add(t);
                }
            }
        }
        // When nothing usable is stored, including after saving an empty list, DEF is returned, so
        // callers always get at least one phrase.
        if (out.isEmpty()) {
            for (String d : DEF) out.add(d);
        }
        return out;
    }

    /** 存快捷短语。空行会被跳过。 */
    public static void saveQuicks(Context ctx, List<String> list) {
        if (ctx == null) return;
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (String s : list) {
                String t = s == null ? "" : s.trim();
                if (t.isEmpty()) continue;
                // The separator goes only between kept phrases, so a list of a, a blank and b is
                // saved as a and b and reads back as two phrases.
                if (sb.length() > 0) sb.append((char) 1);
                sb.append(t);
            }
        }
        new Prefs(ctx).npQuick(sb.toString());
    }

    private static final String[] DEF = {"在忙，一会儿回你", "收到", "好"};
}
