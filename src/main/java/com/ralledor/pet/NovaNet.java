/*
 * Sends each backend action as a form-encoded POST to one endpoint, on a new background thread,
 * and hands the outcome to a callback on the Android main thread. The three call overloads narrow
 * down to the five-argument one, which builds the body, sends it, turns HTTP status and JSON into
 * (ok, msg, data) and routes every result through post. post uses a single shared main-looper
 * Handler. p builds the ordered parameter maps that the many one-line action wrappers pass in, and
 * some wrappers also set a longer timeout.
 */
package com.ralledor.pet;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * NovaPet 后端通信库。
 *
 * - 所有动作都 POST 到同一个 endpoint，动作名放在参数 a 里（如 np.msg.poll），参数为 x-www-form-urlencoded。
 * - 传入 token 时带 Header X-Token。
 * - 返回 {ok:bool, msg:string, data:JSONObject}；HTTP 429 = 「操作太频繁」；5xx = 「服务器开小差了」。
 *   所有失败都通过回调的 msg 给用户看，不抛异常、不阻塞主线程。
 * - 真实 HTTP 在后台线程发起，回调一律投回主线程。
 */
public final class NovaNet {

    public interface Cb {
        /** ok=业务成功；msg=给用户看的中文；data=返回的 JSONObject（可能为空对象）。在主线程回调。 */
        void on(boolean ok, String msg, JSONObject data);
    }

    /**
     * Every action goes to this one URL, and a new connection is opened to it for each call.
     */
    public static final String BASE = "https://pet-server.example/nova_pet.php";

    /**
     * Used for both the connect and the read timeout when a caller passes zero or a negative
     * value.
     */
    private static final int TIMEOUT = 12000; // ms

    /**
     * Created when the class loads and bound to the main looper, so every Runnable posted through
     * it runs on the UI thread whatever thread posts it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NovaNet() {}

    // =====================================================================
    // 通用调用：POST 动作名 + form 参数（有 token 自动带 X-Token 头），后台线程，回调回主线程。
    // =====================================================================
    /** 无 token 的调用。 */
    public static void call(String act, Map<String, String> params, Cb cb) {
        call(act, params, null, cb);
    }

    /** 带 token 的调用：token 放进 X-Token 头。 */
    public static void call(final String act, final Map<String, String> params,
                            final String token, final Cb cb) {
        call(act, params, token, TIMEOUT, cb);
    }

    /**
     * 带 token + 自定超时的调用。
     *
     * @param timeoutMs 读/连接超时（毫秒）；&lt;=0 用默认 TIMEOUT。
     */
    public static void call(final String act, final Map<String, String> params,
                            final String token, final int timeoutMs, final Cb cb) {
        // A null map becomes an empty one. A non-null map is used as passed and read later on the
        // worker thread, so the caller should not change it after calling.
        final Map<String, String> pm = params == null ? new LinkedHashMap<String, String>() : params;
        final int tmo = timeoutMs > 0 ? timeoutMs : TIMEOUT;
        // A null callback is swapped for a no-op, so the worker and post never need to check for
        // null.
        final Cb done = cb == null ? new Cb() {
            @Override public void on(boolean ok, String msg, JSONObject data) {}
        } : cb;
        // One new thread per request with no pool or queue, so concurrent calls run independently
        // and may finish in any order.
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                try {
                    StringBuilder body = new StringBuilder();
                    // The action always comes first as "a". URLEncoder encodes a space as "+", so
                    // action "x y" becomes "a=x+y".
                    body.append("a=").append(URLEncoder.encode(act, "UTF-8"));
                    for (Map.Entry<String, String> e : pm.entrySet()) {
                        // Pairs with a null key or value are dropped here as well as in p, so maps
                        // built by hand are filtered the same way.
                        if (e.getKey() == null || e.getValue() == null) continue;
                        body.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    }
                    // The body is encoded before any connection is opened, so an encoding failure
                    // never leaves a half-sent request.
                    byte[] out = body.toString().getBytes("UTF-8");

                    conn = (HttpURLConnection) new URL(BASE).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(tmo);
                    conn.setReadTimeout(tmo);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // An empty token counts as no token, so the header is left out.
                    if (token != null && token.length() > 0) {
                        conn.setRequestProperty("X-Token", token);
                    }
                    conn.setRequestProperty("Accept", "application/json");

                    // The whole body is written and the stream closed before getResponseCode,
                    // which waits for the server's reply.
                    OutputStream os = conn.getOutputStream();
                    os.write(out);
                    os.flush();
                    os.close();

                    // Only 429 and 5xx get fixed messages. For any other status the body is read
                    // as JSON. HttpURLConnection throws from getInputStream on 4xx codes, so those
                    // end up in the generic catch below.
                    int code = conn.getResponseCode();
                    if (code == 429) {
                        post(done, false, "操作太频繁了，歇一会儿再试", null); return;
                    }
                    if (code >= 500) {
                        post(done, false, "服务器开小差了，稍后再试", null); return;
                    }
                    String raw = readAll(conn.getInputStream());
                    // A body that is not JSON throws JSONException, which the generic catch
                    // reports with its message.
                    JSONObject json = new JSONObject(raw);
                    // A missing "ok" means failure, a missing "msg" becomes "", and a missing or
                    // non-object "data" becomes an empty object.
                    boolean ok = json.optBoolean("ok", false);
                    String msg = json.optString("msg", "");
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) data = new JSONObject();
                    post(done, ok, msg, data);
                } catch (SocketTimeoutException e) {
                    post(done, false, "连不上服务器，等会儿再试试", null);
                } catch (UnknownHostException e) {
                    post(done, false, "没连上网络", null);
                } catch (final Exception e) {
                    // A null exception message is replaced with "", so the text never shows
                    // "null".
                    post(done, false, "网络出了点问题：" + (e.getMessage() == null ? "" : e.getMessage()), null);
                } finally {
                    // Runs on every path, including the early returns after 429 and 5xx, so the
                    // connection is always released.
                    if (conn != null) {
                        try { conn.disconnect(); } catch (Exception ignored) {}
                    }
                }
            }
        }).start();
    }

    /**
     * Turns a null data into an empty JSONObject, so callbacks never see null. Anything the
     * callback throws is swallowed so it cannot break the main looper.
     */
    private static void post(final Cb cb, final boolean ok, final String msg, final JSONObject data) {
        MAIN.post(new Runnable() {
            @Override public void run() {
                try { cb.on(ok, msg, data == null ? new JSONObject() : data); }
                catch (Exception ignored) {}
            }
        });
    }

    /**
     * Reads to end of stream, closes it, and decodes the bytes as UTF-8 whatever charset the
     * response declares.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        return new String(bos.toByteArray(), "UTF-8");
    }

    /** 键值对交替传入组参数表；键或值为 null 的对跳过。 */
    public static Map<String, String> p(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // Goes through the pairs in order and ignores a trailing unpaired key: p("a","1","b")
        // gives {a=1}. A later duplicate key replaces the earlier value but keeps the first
        // position.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i] != null && kv[i + 1] != null) m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    // =====================================================================
    // 便捷方法：每个动作一个。
    // =====================================================================

    /** 版本检查（无 token）。 */
    public static void update(Cb cb) {
        call("np.update", p(), cb);
    }

    public static void check(String nickname, Cb cb) {
        call("np.check", p("nickname", nickname), cb);
    }

    public static void register(String nickname, String password, String device, Cb cb) {
        // Passes "" rather than null, so an empty email field is still sent, because p drops only
        // nulls.
        register(nickname, password, device, "", cb);
    }

    /** 注册（无 token），可带 email。 */
    public static void register(String nickname, String password, String device, String email, Cb cb) {
        call("np.register", p("nickname", nickname, "password", password, "device", device, "email", email), cb);
    }

    /** 登录（无 token）。 */
    public static void login(String nickname, String password, String device, Cb cb) {
        call("np.login", p("nickname", nickname, "password", password, "device", device), cb);
    }

    public static void logout(String token, Cb cb) {
        call("np.logout", p(), token, cb);
    }

    public static void me(String token, Cb cb) {
        call("np.me", p(), token, cb);
    }

    public static void search(String q, String token, Cb cb) {
        call("np.user.search", p("q", q), token, cb);
    }

    /** 随机拉取 n 个用户；skipCsv 为空时不传 skip。 */
    public static void randUsers(String token, int n, String skipCsv, Cb cb) {
        // n is always sent. skip is added only when the string is non-null and non-empty.
        Map<String, String> p = p("n", String.valueOf(n));
        if (skipCsv != null && !skipCsv.isEmpty()) p.put("skip", skipCsv);
        call("np.user.rand", p, token, cb);
    }

    public static void friendList(String token, Cb cb) {
        call("np.friend.list", p(), token, cb);
    }

    public static void friendAdd(String token, int uid, Cb cb) {
        call("np.friend.add", p("uid", String.valueOf(uid)), token, cb);
    }

    public static void friendAccept(String token, int uid, Cb cb) {
        call("np.friend.accept", p("uid", String.valueOf(uid)), token, cb);
    }

    public static void friendReject(String token, int uid, Cb cb) {
        call("np.friend.reject", p("uid", String.valueOf(uid)), token, cb);
    }

    public static void friendDel(String token, int uid, Cb cb) {
        call("np.friend.del", p("uid", String.valueOf(uid)), token, cb);
    }

    public static void thread(String token, int uid, int before, Cb cb) {
        // Fetches a page of 30 messages by default.
        thread(token, uid, before, 30, cb);
    }

    /** 拉会话消息，before / limit 原样传给服务器。 */
    public static void thread(String token, int uid, int before, int limit, Cb cb) {
        call("np.msg.thread", p("uid", String.valueOf(uid), "before", String.valueOf(before), "limit", String.valueOf(limit)), token, cb);
    }

    public static void send(String token, int uid, String content, Cb cb) {
        call("np.msg.send", p("uid", String.valueOf(uid), "content", content), token, cb);
    }

    public static void recall(String token, int msgId, Cb cb) {
        call("np.msg.recall", p("id", String.valueOf(msgId)), token, cb);
    }

    public static void msgDel(String token, int msgId, Cb cb) {
        call("np.msg.del", p("id", String.valueOf(msgId)), token, cb);
    }

    public static void blackAdd(String token, int uid, Cb cb) {
        call("np.black.add", p("uid", String.valueOf(uid)), token, cb);
    }

    public static void blackDel(String token, int uid, Cb cb) {
        call("np.black.del", p("uid", String.valueOf(uid)), token, cb);
    }

    public static void blackList(String token, Cb cb) {
        call("np.black.list", p(), token, cb);
    }

    /** 轮询新消息（不等待）。 */
    public static void poll(String token, int after, Cb cb) {
        poll(token, after, 0, cb);
    }

    /**
     * 同 poll，但可让服务器等待 wait 秒（0-25 封顶）。wait&gt;0 时 HTTP 超时加长到
     * (wait*1000+8000) ms，免得服务器还在等待时客户端先超时断连。
     */
    public static void poll(String token, int after, int wait, Cb cb) {
        // Clamps wait to the range 0 to 25. wait=40 becomes 25 with a 33000 ms timeout, and
        // wait=-3 becomes 0 with the default 12000 ms.
        int w = wait < 0 ? 0 : (wait > 25 ? 25 : wait);
        call("np.msg.poll",
                p("after", String.valueOf(after), "wait", String.valueOf(w)),
                token,
                w > 0 ? (w * 1000 + 8000) : TIMEOUT,
                cb);
    }

    /** 改资料：昵称、邮箱、密码。 */
    public static void profile(String token, String nickname, String mail,
            String oldpw, String newpw, Cb cb) {
        // Any of the four fields passed as null is left out of the request, so only the given
        // fields are sent.
        call("np.profile", p("nickname", nickname, "email", mail,
                "oldpw", oldpw, "newpw", newpw), token, cb);
    }

    /** 设好友关系。 */
    public static void setRel(String token, int uid, int rel, Cb cb) {
        call("np.friend.setrel", p("uid", String.valueOf(uid), "rel", String.valueOf(rel)), token, cb);
    }

    // =====================================================================
    // 云端备份：上传、列表、下载、清除。都带 token。
    // =====================================================================

    /** 上传备份（base64）。超时给 40s。 */
    public static void backupUp(String token, String name, String dataBase64, Cb cb) {
        // Sets a 40000 ms connect and read timeout instead of the default 12000 ms.
        call("np.backup.up", p("name", name, "data", dataBase64), token, 40000, cb);
    }

    /** 列出备份。 */
    public static void backupList(String token, Cb cb) {
        call("np.backup.list", p(), token, cb);
    }

    /** 下载备份。超时给 40s。 */
    public static void backupDown(String token, String name, Cb cb) {
        // Uses the same 40000 ms timeout as upload.
        call("np.backup.down", p("name", name), token, 40000, cb);
    }

    /** 清除云端备份；name 为 null 时不传 name。 */
    public static void backupDel(String token, String name, Cb cb) {
        // A null name is dropped by p, so the request carries only the action and the token.
        call("np.backup.del", p("name", name), token, cb);
    }
}
