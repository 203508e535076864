// Stand-in for the app's own REST server: every call of network/TMB_Interface (Retrofit) and network/Api (Volley), state in memory.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Retrofit replies are {"success", "all", "result"}; Volley replies are {"result", "list"}. A refusal
 * carries both shapes: {"success":false,"all":message,"result":false}, with HTTP 200 for a rule the
 * request breaks, 401 without a valid token, 403/404 for a team search that finds a private or no team.
 * The token is the "access_token" of auth/token or oauth; it is read from the Authorization header
 * (with or without "Bearer ") or, failing that, from the form field "authkey".
 */
public final class BackendServer {
    private static final String[] READING = {"name", "targeturl", "thumbnailurl", "contents"};
    private static final String[] VIDEO = {"parentidx", "title", "url", "thumbnailurl", "description",
            "channelid", "channeltitle", "channelthumbnailurl", "channelurl"};

    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** Sign-up codes by email. */
    private final Map<String, String> codes = new HashMap<>();
    /** Uploaded profile images by file name: {content type, bytes}. */
    private final Map<String, Object[]> images = new HashMap<>();
    private final Map<Integer, Team> teams = new LinkedHashMap<>();
    private final List<Member> members = new ArrayList<>();
    /** bookmark/reading/memo/video items, oldest first; "_owner" is "" for team items, the email for private ones. */
    private final Map<String, List<Map<String, String>>> items = new HashMap<>();
    /** "userId:readingIdx" of every reading a user has read. */
    private final Set<String> reads = new HashSet<>();
    private final Map<String, List<String>> mails = new HashMap<>();
    /** One counter for every id, so ids are numeric and never reused. */
    private int nextId = 1;

    private static final class User {
        int id;
        String email, password, name, thumb = "", provider, providerId, regdate;
    }

    private static final class Team {
        int id, volume, trash;
        String name, rule = "private", domain = "", flagPush = "", regdate, modified;
    }

    private static final class Member {
        int id, team;
        String email, role = "member", memo = "", regdate;
        boolean waiting, invited;
    }

    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Binds 127.0.0.1 on the port (0 = any free one) and serves until stop(). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The body of the last mail sent to the address (sign-up code, invitation...), or null. */
    public synchronized String lastMail(String email) {
        List<String> l = mails.get(email.trim().toLowerCase());
        return l == null ? null : l.get(l.size() - 1);
    }

    public static void main(String[] args) {
        System.out.println(start(Integer.parseInt(args[0])).url());
    }

    private void handle(HttpExchange x) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Req q = new Req(x);
            Object r;
            synchronized (this) {
                r = route(q);
            }
            if (r instanceof Object[]) {
                type = (String) ((Object[]) r)[0];
                out = (byte[]) ((Object[]) r)[1];
            } else {
                out = Json.write(r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = Json.write(map("success", false, "all", f.getMessage(), "result", false)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = Json.write(map("success", false, "all", "Server error: " + e, "result", false)).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    private Object route(Req q) {
        String[] s = q.seg;
        if (q.method.equals("GET") && s.length == 2 && s[0].equals("profile")) {
            Object[] img = images.get(s[1]);
            if (img == null) throw new Fail(404, "No such file");
            return img;
        }
        // Numeric segments are ids: "DELETE team/member/3/7" is routed as "DELETE team/member/*/*".
        StringBuilder key = new StringBuilder();
        for (String p : s) {
            boolean id = p.matches("\\d+");
            if (id) q.ids.add(p);
            key.append(key.length() == 0 ? "" : "/").append(id ? "*" : p);
        }
        switch (q.method + " " + key) {
            case "GET ":
            case "GET team": return ok(myTeams(need(q)));
            case "POST auth/login":
            case "POST auth/token": return login(q);
            case "GET auth/resource":
            case "GET user": return ok(userJson(need(q)));
            case "GET auth/logout": need(q); tokens.remove(token(q)); return ok(map());
            case "GET auth/refresh": { User u = need(q); tokens.remove(token(q)); return ok(newToken(u)); }
            case "POST oauth": return oauth(q);
            case "PUT user": return rename(q);
            case "DELETE user": return deleteUser(need(q));
            case "POST user/join": return sendCode(q);
            case "PUT user/join": return signUp(q);
            case "POST user/join/resend": return resendCode(q);
            case "PUT user/password": return changePassword(q);
            case "PUT user/profile": return uploadProfile(q);
            case "POST user/repassword": return findPassword(q);
            case "POST team": return createTeam(q);
            case "GET team/*": { User u = need(q); return ok(teamJson(teamFor(q, u, false), u)); }
            case "PUT team/*": return modifyTeam(q);
            case "DELETE team/*": { User u = need(q); dropTeam(teamFor(q, u, true)); return ok(myTeams(u)); }
            case "POST team/join": return findTeam(q);
            case "POST team/join/*": return join(q, false);
            case "POST team/join/*/request": return join(q, true);
            case "GET team/member/*": {
                User u = need(q);
                Map<String, Object> t = teamJson(teamFor(q, u, false), u);
                return ok(map("team_member", t.get("team_member"), "wait_member", t.get("wait_member")));
            }
            case "GET team/member/*/*": { User u = need(q); return ok(memberJson(memberById(teamFor(q, u, false), q.ids.get(1)))); }
            case "PUT team/member/*": return confirmMember(q);
            case "POST team/member/*": return invite(q);
            case "POST team/member/*/*": return resendInvitation(q);
            case "DELETE team/member/*": return leave(q);
            case "DELETE team/member/*/*": return removeMember(q);
            case "POST g/bookmark": return show("bookmark", q);
            case "PUT g/bookmark": return putBookmark(q);
            case "POST g/bookmark/d": return delete("bookmark", q);
            case "POST g/reading": return show("reading", q);
            case "PUT g/reading": return add("reading", q, "targeturl", READING);
            case "POST g/reading/d": return delete("reading", q);
            case "PUT g/readed": return markRead(q);
            case "POST g/memo": return show("memo", q);
            case "PUT g/memo": return add("memo", q, "memo", "memo", "profileurl");
            case "POST g/memo/d": return delete("memo", q);
            case "POST g/memo/team": return teamMemos(q);
            case "POST g/videoshare": return show("video", q);
            case "PUT g/videoshare": return add("video", q, "url", VIDEO);
            case "DELETE g/videoshare": return delete("video", q);
            default: throw new Fail(404, "Not found: " + q.method + " /" + String.join("/", s));
        }
    }

    // ---- helpers

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object result) {
        return map("success", true, "all", "", "result", result);
    }

    private static Fail no(String message) {
        return new Fail(200, message);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private void mail(String to, String text) {
        System.out.println("[mail to " + to + "] " + text);
        mails.computeIfAbsent(to.toLowerCase(), k -> new ArrayList<>()).add(text);
    }

    private String token(Req q) {
        for (String t : new String[]{q.auth, q.f.get("authkey")}) {
            if (t == null) continue;
            t = t.trim().replaceFirst("(?i)^bearer\\s+", "");
            if (tokens.containsKey(t)) return t;
        }
        return null;
    }

    private User need(Req q) {
        String t = token(q);
        if (t == null) throw new Fail(401, "Please log in");
        return users.get(tokens.get(t));
    }

    private Map<String, Object> newToken(User u) {
        String t = new BigInteger(160, random).toString(36);
        tokens.put(t, u.id);
        return map("access_token", t, "token_type", "Bearer");
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private User newUser(String email, String password, String name, String provider, String providerId) {
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.password = password;
        u.name = name;
        u.provider = provider;
        u.providerId = providerId;
        u.regdate = now();
        users.put(u.id, u);
        return u;
    }

    private static Map<String, Object> userJson(User u) {
        return map("user_id", "" + u.id, "email", u.email, "name", u.name, "profile_thumb", u.thumb,
                "status", "1", "grade", "", "regdate", u.regdate);
    }

    private Team team(String id) {
        try {
            return teams.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Member member(Team t, String email) {
        for (Member m : members) if (m.team == t.id && m.email.equalsIgnoreCase(email)) return m;
        return null;
    }

    private Member memberById(Team t, String id) {
        for (Member m : members) if (m.team == t.id && String.valueOf(m.id).equals(id)) return m;
        throw no("No such member in this team");
    }

    private Member leader(Team t) {
        for (Member m : members) if (m.team == t.id && m.role.equals("leader")) return m;
        return null;
    }

    /** "" unless the user is a confirmed member. */
    private String role(Team t, User u) {
        Member m = member(t, u.email);
        return m == null || m.waiting ? "" : m.role;
    }

    /** The team of the first path id, if the user is a member (the leader, when asked). */
    private Team teamFor(Req q, User u, boolean leader) {
        Team t = team(q.ids.get(0));
        if (t == null) throw no("No such team");
        String r = role(t, u);
        if (r.isEmpty()) throw no("You are not a member of this team");
        if (leader && !r.equals("leader")) throw no("Only the team leader can do this");
        return t;
    }

    private Member addMember(Team t, String email, boolean waiting) {
        Member m = new Member();
        m.id = nextId++;
        m.team = t.id;
        m.email = email;
        m.waiting = waiting;
        m.regdate = now();
        members.add(m);
        return m;
    }

    private Map<String, Object> memberJson(Member m) {
        User u = byEmail(m.email);
        return map("user_id", u == null ? "" : "" + u.id, "team_member_id", "" + m.id, "email", m.email,
                "name", u == null ? m.email.replaceAll("@.*", "") : u.name, "profile_thumb", u == null ? "" : u.thumb,
                "status", m.waiting ? "0" : "1", "role", m.role, "regdate", m.regdate, "grade", "",
                "memo", m.memo, "invited", m.invited ? "Y" : "N");
    }

    /** One element of the home data, the shape TeamItem(JsonObject) reads. */
    private Map<String, Object> teamJson(Team t, User u) {
        List<Object> in = new ArrayList<>(), wait = new ArrayList<>();
        for (Member m : members) if (m.team == t.id) (m.waiting ? wait : in).add(memberJson(m));
        String r = role(t, u);
        return map("my_role", r, "team", map("team_id", "" + t.id, "name", t.name, "role", r, "join_rule", t.rule,
                "join_protect_domain", t.domain, "regdate", t.regdate, "modified", t.modified, "status", "1",
                "member_count", "" + in.size()), "team_member", in, "wait_member", wait);
    }

    private List<Object> myTeams(User u) {
        List<Object> l = new ArrayList<>();
        for (Team t : teams.values()) if (!role(t, u).isEmpty()) l.add(teamJson(t, u));
        return l;
    }

    private void dropTeam(Team t) {
        teams.remove(t.id);
        members.removeIf(m -> m.team == t.id);
        for (List<Map<String, String>> l : items.values())
            l.removeIf(it -> it.get("groupidx").equals("" + t.id) && it.get("_owner").isEmpty());
    }

    // ---- users

    private Object login(Req q) {
        User u = byEmail(q.get("email"));
        if (u == null || u.password == null || !u.password.equals(q.get("password")))
            throw no("Wrong email or password");
        return ok(newToken(u));
    }

    /** Body {"provider", "data": {"name", "email", "id", "access_token"}} (Common.PARAM_*); the provider token is not checked. */
    private Object oauth(Req q) {
        Map<?, ?> body = q.json instanceof Map ? (Map<?, ?>) q.json : Map.of();
        Map<?, ?> data = body.get("data") instanceof Map ? (Map<?, ?>) body.get("data") : Map.of();
        String provider = String.valueOf(body.get("provider")), id = String.valueOf(data.get("id"));
        String email = String.valueOf(data.get("email")).trim().toLowerCase(), name = String.valueOf(data.get("name")).trim();
        if (!body.containsKey("provider") || !data.containsKey("id") || !email.contains("@")) throw no("Sign-in data is incomplete");
        User u = null;
        for (User v : users.values()) if (provider.equalsIgnoreCase(v.provider) && id.equals(v.providerId)) u = v;
        if (u == null) u = byEmail(email);
        if (u == null) u = newUser(email, null, name.isEmpty() || name.equals("null") ? email.replaceAll("@.*", "") : name, provider, id);
        else if (u.providerId == null) {
            u.provider = provider;
            u.providerId = id;
        }
        return ok(newToken(u));
    }

    private Object sendCode(Req q) {
        String email = q.get("email").toLowerCase(), code = q.get("email_code");
        if (!email.contains("@")) throw no("Enter a valid email address");
        if (byEmail(email) != null) throw no("This email is already signed up");
        if (code.isEmpty()) {
            codes.put(email, String.format("%06d", random.nextInt(1000000)));
            mail(email, "Your sign-up code: " + codes.get(email));
        } else if (!code.equals(codes.get(email))) {
            throw no("Wrong verification code");
        }
        return ok(map("email", email));
    }

    private Object resendCode(Req q) {
        String email = q.get("email").toLowerCase();
        if (byEmail(email) != null) throw no("This email is already signed up");
        if (!codes.containsKey(email)) throw no("No sign-up is waiting for this email");
        mail(email, "Your sign-up code: " + codes.get(email));
        return ok(map("email", email));
    }

    private Object signUp(Req q) {
        String email = q.get("email").toLowerCase(), password = q.get("password"), name = q.get("name");
        if (byEmail(email) != null) throw no("This email is already signed up");
        if (codes.get(email) == null || !codes.get(email).equals(q.get("email_code"))) throw no("Wrong verification code");
        if (password.length() < 6) throw no("The password needs at least 6 characters");
        if (!password.equals(q.get("repassword"))) throw no("The passwords don't match");
        if (name.isEmpty()) throw no("Enter a name");
        codes.remove(email);
        return ok(userJson(newUser(email, password, name, "email", null)));
    }

    private Object findPassword(Req q) {
        User u = byEmail(q.get("email"));
        if (u == null || u.password == null || !u.name.equalsIgnoreCase(q.get("name")))
            throw no("No account has this email and name");
        u.password = new BigInteger(48, random).toString(36);
        mail(u.email, "Your new password: " + u.password);
        return ok(map());
    }

    private Object rename(Req q) {
        User u = need(q);
        if (q.get("name").isEmpty()) throw no("Enter a name");
        u.name = q.get("name");
        return ok(userJson(u));
    }

    private Object changePassword(Req q) {
        User u = need(q);
        String pw = q.get("new_password");
        if (u.password == null) throw no("This account signs in with " + u.provider);
        if (!u.password.equals(q.get("current_password"))) throw no("The current password is wrong");
        if (pw.length() < 6) throw no("The password needs at least 6 characters");
        if (!pw.equals(q.get("new_password_match"))) throw no("The new passwords don't match");
        u.password = pw;
        return ok(map());
    }

    private Object uploadProfile(Req q) {
        User u = need(q);
        Object[] file = q.files.containsKey("filedata") ? q.files.get("filedata")
                : q.files.values().stream().findFirst().orElseThrow(() -> no("No image was sent"));
        String ext = String.valueOf(file[0]).replaceAll("^.*\\.|[^A-Za-z0-9]", "");
        String name = u.id + "-" + nextId++ + (ext.isEmpty() ? "" : "." + ext.toLowerCase());
        images.keySet().removeIf(k -> k.startsWith(u.id + "-"));
        images.put(name, new Object[]{file[1], file[2]});
        u.thumb = "http://" + (q.host == null ? "127.0.0.1:" + port() : q.host) + "/profile/" + name;
        return ok(userJson(u));
    }

    /** Teams the user leads go with the account, with their content. */
    private Object deleteUser(User u) {
        for (Team t : new ArrayList<>(teams.values())) if (role(t, u).equals("leader")) dropTeam(t);
        members.removeIf(m -> m.email.equalsIgnoreCase(u.email));
        tokens.values().removeIf(id -> id == u.id);
        for (List<Map<String, String>> l : items.values()) l.removeIf(it -> it.get("_owner").equals(u.email));
        reads.removeIf(r -> r.startsWith(u.id + ":"));
        images.keySet().removeIf(k -> k.startsWith(u.id + "-"));
        users.remove(u.id);
        return ok(map());
    }

    // ---- teams

    private Object createTeam(Req q) {
        User u = need(q);
        String name = q.get("name");
        if (name.isEmpty()) throw no("Enter a team name");
        for (Team t : teams.values()) if (t.name.equalsIgnoreCase(name)) throw no("A team with this name already exists");
        Team t = new Team();
        t.id = nextId++;
        t.name = name;
        t.regdate = t.modified = now();
        teams.put(t.id, t);
        addMember(t, u.email, false).role = "leader";
        return ok(teamJson(t, u));
    }

    private Object modifyTeam(Req q) {
        User u = need(q);
        Team t = teamFor(q, u, true);
        String rule = q.f.containsKey("join_rule") ? q.get("join_rule") : t.rule;
        if (!List.of("private", "public", "protect").contains(rule)) throw no("Unknown join rule: " + rule);
        t.rule = rule;
        if (q.f.containsKey("join_protect_domain")) t.domain = q.get("join_protect_domain");
        if (!rule.equals("protect")) t.domain = "";
        if (q.get("volume").matches("-?\\d+")) t.volume = Integer.parseInt(q.get("volume"));
        if (q.get("trash_option").matches("-?\\d+")) t.trash = Integer.parseInt(q.get("trash_option"));
        if (q.f.containsKey("flag_push")) t.flagPush = q.get("flag_push");
        t.modified = now();
        return ok(teamJson(t, u));
    }

    /** Exact name, any case. A private team answers 403, no team 404 (TMB_network.findTeam reads only these). */
    private Object findTeam(Req q) {
        User u = need(q);
        Team t = null;
        for (Team v : teams.values()) if (v.name.equalsIgnoreCase(q.get("name"))) t = v;
        if (t == null) throw new Fail(404, "No team found");
        if (t.rule.equals("private")) throw new Fail(403, "This team is private");
        Member m = member(t, u.email);
        User lead = byEmail(leader(t).email);
        int count = 0;
        for (Member c : members) if (c.team == t.id && !c.waiting) count++;
        return ok(map("team", map("team_id", "" + t.id, "name", t.name, "join_rule", t.rule, "join_protect_domain", t.domain),
                "leader", map("role", "leader", "User", map("name", lead.name, "email", lead.email)),
                "joinable", m == null || m.waiting && m.invited, "is_member", m != null && !m.waiting, "count", count));
    }

    /**
     * An invitation is accepted by either call. Otherwise a request (with its message) waits for the
     * leader on public and protect teams, and a direct join needs a protect team whose domain the
     * user's email has (any email when the domain is empty).
     */
    private Object join(Req q, boolean request) {
        User u = need(q);
        Team t = team(q.ids.get(0));
        if (t == null) throw no("No such team");
        Member m = member(t, u.email);
        if (m != null && !m.waiting) throw no("You are already a member of this team");
        if (m != null && m.invited) {
            m.waiting = false;
            m.regdate = now();
            return ok(teamJson(t, u));
        }
        if (m != null) throw no("Your request is waiting for the leader");
        if (t.rule.equals("private")) throw no("This team is private");
        if (request) {
            addMember(t, u.email, true).memo = q.get("memo");
            mail(leader(t).email, u.name + " (" + u.email + ") asks to join " + t.name + ": " + q.get("memo"));
            return ok(teamJson(t, u));
        }
        if (!t.rule.equals("protect")) throw no("This team takes join requests");
        String domain = t.domain.replaceAll(".*@", "").toLowerCase();
        if (!domain.isEmpty() && !u.email.endsWith("@" + domain)) throw no("Only @" + domain + " addresses can join this team");
        addMember(t, u.email, false);
        return ok(teamJson(t, u));
    }

    private Object invite(Req q) {
        User u = need(q);
        Team t = teamFor(q, u, true);
        String email = q.get("email").toLowerCase();
        if (!email.contains("@")) throw no("Enter a valid email address");
        Member m = member(t, email);
        if (m != null) throw no(m.waiting ? email + " is already waiting" : email + " is already a member");
        m = addMember(t, email, true);
        m.invited = true;
        mailInvitation(t, m, u);
        return ok(teamJson(t, u));
    }

    private void mailInvitation(Team t, Member m, User from) {
        mail(m.email, from.name + " (" + from.email + ") invites you to the team " + t.name
                + ". Team id: " + t.id + ", invitation: " + m.id);
    }

    private Object resendInvitation(Req q) {
        User u = need(q);
        Team t = teamFor(q, u, true);
        Member m = memberById(t, q.ids.get(1));
        if (!m.waiting) throw no(m.email + " is already a member");
        mailInvitation(t, m, u);
        return ok(teamJson(t, u));
    }

    private Object confirmMember(Req q) {
        User u = need(q);
        Team t = teamFor(q, u, true);
        Member m = memberById(t, q.get("team_member_id"));
        if (!m.waiting) throw no(m.email + " is already a member");
        m.waiting = false;
        m.regdate = now();
        return ok(teamJson(t, u));
    }

    /** The user leaves (or withdraws a request); the leader can only delete the team. */
    private Object leave(Req q) {
        User u = need(q);
        Team t = team(q.ids.get(0));
        Member m = t == null ? null : q.get("team_member_id").isEmpty() ? member(t, u.email) : memberById(t, q.get("team_member_id"));
        if (m == null || !m.email.equalsIgnoreCase(u.email)) throw no("You are not in this team");
        if (m.role.equals("leader")) throw no("The leader can't leave; delete the team instead");
        members.remove(m);
        return ok(myTeams(u));
    }

    private Object removeMember(Req q) {
        User u = need(q);
        Team t = teamFor(q, u, true);
        Member m = memberById(t, q.ids.get(1));
        if (m.role.equals("leader")) throw no("The leader can't be removed");
        members.remove(m);
        return ok(teamJson(t, u));
    }

    // ---- team content (Volley)

    /** "" for a team the user is a member of; for memos, any other groupidx is the user's private space. */
    private String owner(User u, String g, boolean privateOk) {
        Team t = team(g);
        if (t != null && role(t, u).isEmpty()) throw no("You are not a member of this team");
        if (t == null && !privateOk) throw no("No such team");
        return t == null ? u.email : "";
    }

    private List<Map<String, String>> store(String kind) {
        return items.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private Map<String, String> find(String kind, String g, String owner, String idx) {
        for (Map<String, String> it : store(kind))
            if (it.get("groupidx").equals(g) && it.get("_owner").equals(owner) && it.get("idx").equals(idx)) return it;
        throw no("No such item");
    }

    /** The items of the scope, newest first; bookmarks only under the parent when one is given. */
    private Map<String, Object> reply(String kind, User u, String g, String owner, String parent) {
        List<Object> l = new ArrayList<>();
        for (Map<String, String> it : store(kind)) {
            if (!it.get("groupidx").equals(g) || !it.get("_owner").equals(owner)) continue;
            if (parent != null && !parent.isEmpty() && !parent.equals(it.get("parentidx"))) continue;
            Map<String, String> c = new LinkedHashMap<>(it);
            if (kind.equals("reading")) c.put("readyn", reads.contains(u.id + ":" + it.get("idx")) ? "Y" : "N");
            l.add(c);
        }
        Collections.reverse(l);
        return map("result", true, "list", l);
    }

    private Map<String, Object> show(String kind, Req q) {
        User u = need(q);
        String g = q.get("groupidx");
        return reply(kind, u, g, owner(u, g, kind.equals("memo")), kind.equals("bookmark") ? q.get("parentidx") : null);
    }

    private Map<String, String> newItem(User u, String g, String owner, Req q) {
        Map<String, String> it = new LinkedHashMap<>();
        String d = now();
        it.put("idx", "" + nextId++);
        it.put("groupidx", g);
        it.put("groupname", owner.isEmpty() ? team(g).name : q.get("groupname"));
        it.put("_owner", owner);
        it.put("creatorid", u.email);
        it.put("creatorname", u.name);
        it.put("createdate", d);
        it.put("creatdate", d);
        return it;
    }

    private Object add(String kind, Req q, String required, String... keys) {
        User u = need(q);
        String g = q.get("groupidx"), owner = owner(u, g, kind.equals("memo"));
        if (q.get(required).isEmpty()) throw no("Missing " + required);
        Map<String, String> it = newItem(u, g, owner, q);
        for (String k : keys) it.put(k, q.get(k));
        if (kind.equals("memo") && !q.f.containsKey("profileurl")) it.put("profileurl", u.thumb);
        if (kind.equals("reading") && it.get("name").isEmpty()) it.put("name", it.get("targeturl"));
        if (kind.equals("video") && it.get("thumbnailurl").isEmpty())
            it.put("thumbnailurl", "https://i.ytimg.com/vi/" + it.get("url") + "/hqdefault.jpg");
        store(kind).add(it);
        return reply(kind, u, g, owner, null);
    }

    /**
     * Add (no idx) or edit a bookmark or folder. targeturl/thumbnailurl come URL-encoded inside the
     * form, so they are decoded once more. A positive numeric parentidx must be a folder of the team;
     * any other value is the root. The reply lists the children of the parentidx sent.
     */
    private Object putBookmark(Req q) {
        User u = need(q);
        String g = q.get("groupidx");
        owner(u, g, false);
        boolean edit = !q.get("idx").isEmpty();
        Map<String, String> it = edit ? new LinkedHashMap<>(find("bookmark", g, "", q.get("idx"))) : newItem(u, g, "", q);
        String p = !q.get("parentidx").isEmpty() ? q.get("parentidx") : edit ? it.get("parentidx") : "0";
        Map<String, String> parent = null;
        for (Map<String, String> f : store("bookmark"))
            if (f.get("idx").equals(p) && f.get("groupidx").equals(g) && f.get("folderyn").equals("Y")) parent = f;
        if (parent == null && p.matches("[1-9]\\d*")) throw no("No such folder");
        if (!edit) {
            it.put("folderyn", q.get("folderyn").equalsIgnoreCase("Y") ? "Y" : "N");
            it.putAll(Map.of("name", "", "targeturl", "", "thumbnailurl", "", "quickyn", "N", "position", "0"));
        }
        for (String k : new String[]{"name", "targeturl", "thumbnailurl", "quickyn", "position"}) {
            if (!q.f.containsKey(k)) continue;
            String v = q.get(k);
            if (k.endsWith("url") && !v.contains("://")) v = Req.dec(v);
            if (k.equals("quickyn")) v = v.equalsIgnoreCase("Y") ? "Y" : "N";
            if (k.equals("position") && !v.matches("-?\\d+")) v = "0";
            it.put(k, v);
        }
        it.put("parentidx", p);
        it.put("depth", parent == null ? "0" : "" + (Integer.parseInt(parent.get("depth")) + 1));
        boolean folder = it.get("folderyn").equals("Y");
        if (folder && it.get("name").isEmpty()) throw no("Enter a folder name");
        if (!folder && it.get("targeturl").replace("www.", "").replace("http://", "").replace("https://", "").isEmpty())
            throw no("Missing targeturl");
        if (edit) find("bookmark", g, "", it.get("idx")).putAll(it);
        else store("bookmark").add(it);
        return reply("bookmark", u, g, "", q.get("parentidx"));
    }

    /** Deleting a folder deletes what is inside it. */
    private Object delete(String kind, Req q) {
        User u = need(q);
        String g = q.get("groupidx"), owner = owner(u, g, kind.equals("memo"));
        Map<String, String> it = find(kind, g, owner, q.get("idx"));
        Set<String> gone = new HashSet<>(Set.of(it.get("idx")));
        for (boolean more = true; more; ) {
            more = false;
            for (Map<String, String> c : store(kind)) if (gone.contains(c.get("parentidx")) && gone.add(c.get("idx"))) more = true;
        }
        store(kind).removeIf(c -> gone.contains(c.get("idx")));
        reads.removeIf(r -> gone.contains(r.replaceAll(".*:", "")));
        String p = q.f.containsKey("parentidx") ? q.get("parentidx") : it.get("parentidx");
        return reply(kind, u, g, owner, kind.equals("bookmark") ? p : null);
    }

    /** Marks the reading read for the user. */
    private Object markRead(Req q) {
        User u = need(q);
        String g = q.get("groupidx");
        owner(u, g, false);
        String key = u.id + ":" + find("reading", g, "", q.get("idx")).get("idx");
        reads.add(key);
        return reply("reading", u, g, "", null);
    }

    /** Newest memos of all the user's teams, at most "limit" when given. */
    private Object teamMemos(Req q) {
        User u = need(q);
        List<Object> l = new ArrayList<>();
        for (Map<String, String> it : store("memo")) {
            Team t = it.get("_owner").isEmpty() ? team(it.get("groupidx")) : null;
            if (t != null && !role(t, u).isEmpty()) l.add(it);
        }
        Collections.reverse(l);
        int limit = q.get("limit").matches("\\d+") ? Integer.parseInt(q.get("limit")) : l.size();
        return map("result", true, "list", l.subList(0, Math.min(limit, l.size())));
    }
}
