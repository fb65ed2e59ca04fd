// Stand-in for the pet server (POST https://pet-server.example/nova_pet.php, action in field "a") and the crash
// upload (POST https://crash.example/nova_pet.php?a=np.crash), written from the app's callers (NovaNet, NovaMsg,
// NovaReply, SocialActivity, ChatActivity, BackupActivity, AutoBackup, SettingsActivity, MainActivity, Crash), not
// from the real service. Replies are {ok, msg, data}; msg is the Chinese line the pages show.
//
// It keeps accounts (passwords as given, tokens), friends and requests, blacklists, messages (poll
// watermark = message id, recall), profiles, cloud backups, the update record and crash reports in one
// tab-separated file it owns, rewritten after every change. The update record comes from release.properties
// the first time the file is made.

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class PetServer {

    static final int KEEP = 3;                       // cloud backups kept per account
    static final int MAX_BACKUP = 3 * 1024 * 1024;   // raw bytes, as the callers check
    static final long RECALL_MS = 2 * 60_000L;       // a message can be recalled this long after sending
    static final int MAX_MSG = 500;                  // NovaReply.MAX
    static final Set<String> READ_ONLY = Set.of("np.update", "np.check", "np.me", "np.user.search", "np.user.rand",
            "np.friend.list", "np.black.list", "np.backup.list", "np.backup.down", "np.msg.poll");

    /** Thrown for a refused action: msg goes back as the reply's msg; auth marks a bad or missing token. */
    static final class Fail extends Exception {
        final boolean auth;
        Fail(String msg) { this(msg, false); }
        Fail(String msg, boolean auth) { super(msg); this.auth = auth; }
    }

    static final class User {
        int uid; String nick, email = "", password, device = ""; long at;
        final Map<Integer, Integer> friends = new LinkedHashMap<>();   // peer uid → the relation I gave them
        final Set<Integer> asks = new LinkedHashSet<>();               // uids asking to be my friend
        final Set<Integer> black = new LinkedHashSet<>();
        final List<Backup> backups = new ArrayList<>();                // oldest first
    }

    static final class Msg {
        int id, from, to; String content; long at; boolean recalled, read, goneFrom, goneTo;
    }

    record Backup(String name, long at, int size, String data) {}

    record Crash(long at, String type, String dev, String log) {}

    private final Path file;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final List<Crash> crashes = new ArrayList<>();
    private final Map<String, String> release = new LinkedHashMap<>();
    private int nextUid = 10001, nextMsg = 1;
    private final SecureRandom rnd = new SecureRandom();

    PetServer(Path file, Path releaseFile) throws Exception {
        this.file = file;
        if (Files.exists(file)) load();
        else {
            Properties p = new Properties();
            try (var in = Files.newBufferedReader(releaseFile, StandardCharsets.UTF_8)) { p.load(in); }
            for (String k : p.stringPropertyNames()) release.put(k, p.getProperty(k));
            save();
        }
    }

    // ───── the two endpoints ─────

    Stubs.Reply crash(Stubs.Req q) throws Exception {
        if (!"np.crash".equals(q.query().get("a")) || !"POST".equals(q.method())) return new Stubs.Reply(404, "{}");
        Map<String, String> f = q.form();
        synchronized (this) {
            crashes.add(new Crash(System.currentTimeMillis(), f.getOrDefault("type", "crash"),
                    f.getOrDefault("dev", ""), cut(f.getOrDefault("log", ""), 20000)));
            save();
        }
        return Stubs.ok(Stubs.obj("ok", true));
    }

    Stubs.Reply pet(Stubs.Req q) throws Exception {
        if (!"POST".equals(q.method()) || !q.path().endsWith("/nova_pet.php")) return new Stubs.Reply(404, "{}");
        String a = q.form().getOrDefault("a", "");
        synchronized (this) {
            try {
                Object data = act(a, q.form(), q.token());
                if (!READ_ONLY.contains(a)) save();
                return Stubs.ok(Stubs.obj("ok", true, "msg", "", "data", data));
            } catch (Fail e) {
                return Stubs.ok(Stubs.obj("ok", false, "msg", e.getMessage(),
                        "data", e.auth ? Stubs.obj("authExpired", true) : Stubs.obj()));
            }
        }
    }

    private Object act(String a, Map<String, String> f, String token) throws Exception {
        switch (a) {
            case "np.update": return Stubs.obj("code", Integer.parseInt(release.getOrDefault("code", "0")),
                    "name", release.get("name"), "note", release.get("note"), "time", release.get("time"),
                    "url", release.get("url"), "size", Long.parseLong(release.getOrDefault("size", "0")),
                    "force", Boolean.parseBoolean(release.get("force")));
            case "np.check": return Stubs.obj("nickname", freeNick(f.get("nickname"), null));
            case "np.register": return register(f);
            case "np.login": return login(f);
            default: break;
        }
        User me = auth(token);
        int uid = (int) Stubs.num(f, "uid", 0);
        switch (a) {
            case "np.logout": tokens.remove(token); return Stubs.obj();
            case "np.me": return Stubs.obj("uid", me.uid, "nick", me.nick, "email", me.email);
            case "np.profile": return profile(me, f);
            case "np.user.search": return search(me, f.getOrDefault("q", "").trim());
            case "np.user.rand": return rand(me, (int) Stubs.num(f, "n", 8), f.getOrDefault("skip", ""));
            case "np.friend.list": return friendList(me);
            case "np.friend.add": return friendAdd(me, peer(uid));
            case "np.friend.accept":
                if (!me.asks.remove(uid)) throw new Fail("这个申请已经不在了");
                befriend(me, peer(uid));
                return Stubs.obj();
            case "np.friend.reject":
                if (!me.asks.remove(uid)) throw new Fail("这个申请已经不在了");
                return Stubs.obj();
            case "np.friend.del":
                if (me.friends.remove(uid) == null) throw new Fail("你们不是好友");
                peer(uid).friends.remove(me.uid);
                return Stubs.obj();
            case "np.friend.setrel": {
                int rel = (int) Stubs.num(f, "rel", -1);
                if (!me.friends.containsKey(uid)) throw new Fail("你们不是好友");
                if (rel < 0 || rel > 5) throw new Fail("没有这种关系");
                me.friends.put(uid, rel);
                return Stubs.obj("uid", uid, "rel", rel);
            }
            case "np.msg.thread": return thread(me, peer(uid), (int) Stubs.num(f, "before", 0), (int) Stubs.num(f, "limit", 30));
            case "np.msg.send": return send(me, peer(uid), f.getOrDefault("content", ""));
            case "np.msg.recall": {
                Msg m = msg((int) Stubs.num(f, "id", 0));
                if (m == null || m.from != me.uid) throw new Fail("只能撤回自己发的消息");
                if (!m.recalled && System.currentTimeMillis() - m.at > RECALL_MS) throw new Fail("超过 2 分钟了，撤不回来了");
                m.recalled = true;
                m.content = "";
                return Stubs.obj("id", m.id);
            }
            case "np.msg.del": {
                Msg m = msg((int) Stubs.num(f, "id", 0));
                if (m == null || (m.from != me.uid && m.to != me.uid)) throw new Fail("没有这条消息");
                if (m.from == me.uid) m.goneFrom = true;
                if (m.to == me.uid) m.goneTo = true;
                return Stubs.obj("id", m.id);
            }
            case "np.msg.poll": return poll(me, (int) Stubs.num(f, "after", 0), (int) Stubs.num(f, "wait", 0));
            case "np.black.add":
                if (peer(uid) == me) throw new Fail("不能拉黑自己");
                me.black.add(uid);
                me.asks.remove(uid);
                return Stubs.obj();
            case "np.black.del":
                if (!me.black.remove(uid)) throw new Fail("他不在黑名单里");
                return Stubs.obj();
            case "np.black.list": {
                List<Object> l = new ArrayList<>();
                for (int b : me.black) if (users.containsKey(b)) l.add(card(users.get(b)));
                return Stubs.obj("list", l);
            }
            case "np.backup.up": return backupUp(me, f.getOrDefault("name", "").trim(), f.getOrDefault("data", ""));
            case "np.backup.list": {
                List<Object> l = new ArrayList<>();
                for (int i = me.backups.size() - 1; i >= 0; i--) {
                    Backup b = me.backups.get(i);
                    l.add(Stubs.obj("name", b.name(), "time", time("yyyy-MM-dd HH:mm", b.at()), "size", b.size()));
                }
                return Stubs.obj("list", l, "keep", KEEP);
            }
            case "np.backup.down": {
                Backup b = backup(me, f.get("name"));
                return Stubs.obj("name", b.name(), "size", b.size(), "data", b.data());
            }
            case "np.backup.del":
                // Without a name every backup of the account goes.
                if (f.get("name") == null) me.backups.clear();
                else me.backups.remove(backup(me, f.get("name")));
                return Stubs.obj("count", me.backups.size());
            default: throw new Fail("服务器不认识这个操作：" + a);
        }
    }

    // ───── accounts ─────

    private String freeNick(String nick, User self) throws Fail {
        String n = nick == null ? "" : nick.trim();
        if (n.length() < 2 || n.length() > 16) throw new Fail("昵称要 2 到 16 个字");
        for (User u : users.values())
            if (u != self && u.nick.equalsIgnoreCase(n)) throw new Fail("这个昵称已经有人用了");
        return n;
    }

    private Map<String, Object> register(Map<String, String> f) throws Exception {
        User u = new User();
        u.nick = freeNick(f.get("nickname"), null);
        u.email = mail(f.get("email"));
        u.password = f.getOrDefault("password", "");
        u.device = f.getOrDefault("device", "");
        u.at = System.currentTimeMillis();
        u.uid = nextUid++;
        users.put(u.uid, u);
        return signIn(u);
    }

    private Map<String, Object> login(Map<String, String> f) throws Exception {
        String n = f.getOrDefault("nickname", "").trim(), pw = f.getOrDefault("password", "");
        for (User u : users.values()) {
            if (u.nick.equalsIgnoreCase(n) && u.password.equals(pw)) {
                u.device = f.getOrDefault("device", u.device);
                return signIn(u);
            }
        }
        throw new Fail("昵称或密码不对");
    }

    private Map<String, Object> signIn(User u) {
        String t = HexFormat.of().formatHex(bytes(24));
        tokens.put(t, u.uid);
        return Stubs.obj("token", t, "uid", u.uid, "nick", u.nick);
    }

    private User auth(String token) throws Fail {
        Integer uid = token == null ? null : tokens.get(token);
        if (uid == null || !users.containsKey(uid)) throw new Fail("请先登录", true);
        return users.get(uid);
    }

    private Map<String, Object> profile(User me, Map<String, String> f) throws Exception {
        String nick = f.get("nickname") == null ? me.nick : freeNick(f.get("nickname"), me);
        String mail = f.get("email") == null ? me.email : mail(f.get("email"));
        String nw = f.get("newpw");
        if (nw != null) {
            if (!me.password.equals(f.getOrDefault("oldpw", ""))) throw new Fail("现在的密码不对");
            me.password = nw;
        }
        me.nick = nick;
        me.email = mail;
        return Stubs.obj("uid", me.uid, "nick", me.nick, "email", me.email);
    }

    private static String mail(String m) throws Fail {
        String s = m == null ? "" : m.trim();
        if (!s.isEmpty() && !s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("邮箱格式不对");
        return s;
    }

    private byte[] bytes(int n) { byte[] b = new byte[n]; rnd.nextBytes(b); return b; }

    // ───── people and friends ─────

    private User peer(int uid) throws Fail {
        User u = users.get(uid);
        if (u == null) throw new Fail("没有这个噜噜号");
        return u;
    }

    private static Map<String, Object> card(User u) { return Stubs.obj("uid", u.uid, "nick", u.nick); }

    private Map<String, Object> search(User me, String q) throws Fail {
        if (q.isEmpty()) throw new Fail("搜点什么吧");
        List<Object> l = new ArrayList<>();
        for (User u : users.values())
            if (u != me && (u.nick.toLowerCase().contains(q.toLowerCase()) || String.valueOf(u.uid).equals(q)) && l.size() < 20)
                l.add(card(u));
        return Stubs.obj("list", l);
    }

    private Map<String, Object> rand(User me, int n, String skipCsv) {
        Set<String> skip = Set.of(skipCsv.split(","));
        List<User> pool = new ArrayList<>();
        for (User u : users.values()) if (u != me && !skip.contains(String.valueOf(u.uid))) pool.add(u);
        Collections.shuffle(pool, rnd);
        List<Object> l = new ArrayList<>();
        for (User u : pool.subList(0, Math.min(Math.max(1, Math.min(n, 20)), pool.size()))) l.add(card(u));
        return Stubs.obj("list", l);
    }

    private Map<String, Object> friendList(User me) {
        List<Object> fs = new ArrayList<>(), ap = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : me.friends.entrySet()) {
            User u = users.get(e.getKey());
            int unread = 0;
            for (Msg m : msgs) if (m.from == u.uid && m.to == me.uid && !m.read && !m.recalled && !m.goneTo) unread++;
            fs.add(Stubs.obj("uid", u.uid, "nick", u.nick, "rel", e.getValue(), "unread", unread));
        }
        for (int a : me.asks) if (users.containsKey(a)) ap.add(card(users.get(a)));
        return Stubs.obj("friends", fs, "applies", ap);
    }

    private Map<String, Object> friendAdd(User me, User to) throws Fail {
        if (to == me) throw new Fail("不能加自己");
        if (me.friends.containsKey(to.uid)) throw new Fail("你们已经是好友了");
        if (to.black.contains(me.uid)) throw new Fail("对方暂时不接受你的申请");
        if (me.asks.remove(to.uid)) {
            // They had asked me already: asking back makes us friends.
            befriend(me, to);
            return Stubs.obj("friend", true);
        }
        to.asks.add(me.uid);
        return Stubs.obj("friend", false);
    }

    private static void befriend(User a, User b) {
        a.friends.putIfAbsent(b.uid, 0);
        b.friends.putIfAbsent(a.uid, 0);
        b.asks.remove(a.uid);
    }

    // ───── messages ─────

    private Msg msg(int id) {
        for (Msg m : msgs) if (m.id == id) return m;
        return null;
    }

    private Map<String, Object> send(User me, User to, String content) throws Fail {
        String say = content.trim();
        if (say.isEmpty()) throw new Fail("说点什么吧");
        if (say.length() > MAX_MSG) throw new Fail("一条最多 " + MAX_MSG + " 个字");
        if (!me.friends.containsKey(to.uid) || !to.friends.containsKey(me.uid)) throw new Fail("你们还不是好友，先加好友吧");
        if (to.black.contains(me.uid)) throw new Fail("对方不收你的消息了");
        Msg m = new Msg();
        m.id = nextMsg++;
        m.from = me.uid;
        m.to = to.uid;
        m.content = say;
        m.at = System.currentTimeMillis();
        msgs.add(m);
        notifyAll();   // wakes the long polls
        return Stubs.obj("id", m.id, "time", time("MM-dd HH:mm", m.at));
    }

    private Map<String, Object> thread(User me, User peer, int before, int limit) {
        List<Msg> mine = new ArrayList<>();
        for (Msg m : msgs) {
            boolean out = m.from == me.uid && m.to == peer.uid && !m.goneFrom;
            boolean in = m.from == peer.uid && m.to == me.uid && !m.goneTo;
            if ((out || in) && (before <= 0 || m.id < before)) mine.add(m);
        }
        List<Object> l = new ArrayList<>();
        for (Msg m : mine.subList(Math.max(0, mine.size() - Math.max(1, Math.min(limit, 100))), mine.size())) {
            if (m.to == me.uid) m.read = true;
            l.add(Stubs.obj("id", m.id, "from", m.from, "to", m.to, "content", m.content,
                    "time", time("MM-dd HH:mm", m.at), "recalled", m.recalled));
        }
        return Stubs.obj("list", l);
    }

    /** New messages to me after the watermark; with wait > 0 holds the request up to wait seconds for one. */
    private Map<String, Object> poll(User me, int after, int wait) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(0, Math.min(wait, 25)) * 1000L;
        List<Object> l = new ArrayList<>();
        for (;;) {
            for (Msg m : msgs) {
                if (m.to != me.uid || m.id <= after || m.recalled || m.goneTo || me.black.contains(m.from)) continue;
                User u = users.get(m.from);
                l.add(Stubs.obj("id", m.id, "from", m.from, "nick", u.nick, "content", m.content,
                        "rel", me.friends.getOrDefault(m.from, 0), "time", time("MM-dd HH:mm", m.at)));
            }
            long left = end - System.currentTimeMillis();
            if (!l.isEmpty() || left <= 0) break;
            wait(left);
        }
        return Stubs.obj("messages", l.subList(Math.max(0, l.size() - 100), l.size()), "applies", me.asks.size());
    }

    // ───── backups ─────

    private Map<String, Object> backupUp(User me, String name, String data) throws Fail {
        if (name.isEmpty()) throw new Fail("备份要有个名字");
        byte[] raw;
        try { raw = Base64.getDecoder().decode(data); } catch (IllegalArgumentException e) { throw new Fail("备份内容读不出来"); }
        if (raw.length == 0) throw new Fail("备份是空的");
        if (raw.length > MAX_BACKUP) throw new Fail("备份太大了（超过 3 MB）");
        me.backups.removeIf(b -> b.name().equals(name));
        me.backups.add(new Backup(name, System.currentTimeMillis(), raw.length, data));
        List<Object> dropped = new ArrayList<>();
        while (me.backups.size() > KEEP) dropped.add(me.backups.remove(0).name());
        return Stubs.obj("name", name, "size", raw.length, "keep", KEEP, "count", me.backups.size(), "dropped", dropped);
    }

    private static Backup backup(User me, String name) throws Fail {
        for (Backup b : me.backups) if (b.name().equals(name)) return b;
        throw new Fail("服务器上没有这份备份");
    }

    // ───── the file ─────

    private static String time(String fmt, long at) { return new SimpleDateFormat(fmt).format(new Date(at)); }

    private static String cut(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }

    private static String esc(Object o) {
        return String.valueOf(o).replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
        }
        return b.toString();
    }

    private static void line(StringBuilder b, Object... f) {
        for (int i = 0; i < f.length; i++) b.append(i == 0 ? "" : "\t").append(esc(f[i]));
        b.append('\n');
    }

    private void save() throws Exception {
        StringBuilder b = new StringBuilder("# 噜噜 pet-server stand-in state: one record a line, tab-separated\n");
        line(b, "next", nextUid, nextMsg);
        for (Map.Entry<String, String> e : release.entrySet()) line(b, "release", e.getKey(), e.getValue());
        for (User u : users.values()) {
            line(b, "user", u.uid, u.nick, u.email, u.password, u.device, u.at);
            for (Map.Entry<Integer, Integer> e : u.friends.entrySet()) line(b, "friend", u.uid, e.getKey(), e.getValue());
            for (int a : u.asks) line(b, "ask", u.uid, a);
            for (int k : u.black) line(b, "black", u.uid, k);
            for (Backup k : u.backups) line(b, "backup", u.uid, k.name(), k.at(), k.size(), k.data());
        }
        for (Map.Entry<String, Integer> e : tokens.entrySet()) line(b, "token", e.getKey(), e.getValue());
        for (Msg m : msgs) line(b, "msg", m.id, m.from, m.to, m.at, m.recalled, m.read, m.goneFrom, m.goneTo, m.content);
        for (Crash c : crashes) line(b, "crash", c.at(), c.type(), c.dev(), c.log());
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, b, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void load() throws Exception {
        for (String ln : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (ln.isEmpty() || ln.startsWith("#")) continue;
            String[] f = ln.split("\t", -1);
            for (int i = 0; i < f.length; i++) f[i] = unesc(f[i]);
            switch (f[0]) {
                case "next" -> { nextUid = Integer.parseInt(f[1]); nextMsg = Integer.parseInt(f[2]); }
                case "release" -> release.put(f[1], f[2]);
                case "user" -> {
                    User u = new User();
                    u.uid = Integer.parseInt(f[1]); u.nick = f[2]; u.email = f[3]; u.password = f[4];
                    u.device = f[5]; u.at = Long.parseLong(f[6]);
                    users.put(u.uid, u);
                }
                case "friend" -> users.get(Integer.parseInt(f[1])).friends.put(Integer.parseInt(f[2]), Integer.parseInt(f[3]));
                case "ask" -> users.get(Integer.parseInt(f[1])).asks.add(Integer.parseInt(f[2]));
                case "black" -> users.get(Integer.parseInt(f[1])).black.add(Integer.parseInt(f[2]));
                case "backup" -> users.get(Integer.parseInt(f[1])).backups.add(
                        new Backup(f[2], Long.parseLong(f[3]), Integer.parseInt(f[4]), f[5]));
                case "token" -> tokens.put(f[1], Integer.parseInt(f[2]));
                case "msg" -> {
                    Msg m = new Msg();
                    m.id = Integer.parseInt(f[1]); m.from = Integer.parseInt(f[2]); m.to = Integer.parseInt(f[3]);
                    m.at = Long.parseLong(f[4]); m.recalled = Boolean.parseBoolean(f[5]); m.read = Boolean.parseBoolean(f[6]);
                    m.goneFrom = Boolean.parseBoolean(f[7]); m.goneTo = Boolean.parseBoolean(f[8]); m.content = f[9];
                    msgs.add(m);
                }
                case "crash" -> crashes.add(new Crash(Long.parseLong(f[1]), f[2], f[3], f[4]));
                default -> { }
            }
        }
    }
}
