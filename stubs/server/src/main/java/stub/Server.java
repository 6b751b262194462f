// Stand-in for the app's server, for local runs and tests: REST routes, in-memory state and socket events.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.metadata.certificate.ServerCertificate;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.zkgroup.ServerSecretParams;
import org.signal.libsignal.zkgroup.auth.AuthCredentialPresentation;
import org.signal.libsignal.zkgroup.auth.ServerZkAuthOperations;
import org.signal.libsignal.zkgroup.groups.GroupPublicParams;

public final class Server implements Sio.Handler {
    static final class Dev {
        int id; String name, install; Instant created = Instant.now(), lastSeen = Instant.now();
        Integer regId; String push; JSONObject spk, lastResort; List<JSONObject> pre = new ArrayList<>(), kyber = new ArrayList<>();
        List<Object> features = new ArrayList<>();
    }
    static final class User {
        String id = UUID.randomUUID().toString(), name, pass, key, email, pin, accessKey, photoTag, deletionDue;
        byte[] backup, photo;
        boolean visible = true, recovery;
        Instant lastSeen;
        final TreeMap<Integer, Dev> devs = new TreeMap<>();
        final Set<String> friends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(), trusted = new HashSet<>();
    }
    record Sess(User u, int dev) { }
    record Req(String method, String[] seg, Map<String, String> q, HttpExchange ex, byte[] body, Sess s) {
        JSONObject json() { try { return new JSONObject(new String(body, StandardCharsets.UTF_8)); } catch (Exception e) { return new JSONObject(); } }
        String str(String... keys) { JSONObject j = json(); for (String k : keys) if (j.has(k) && !j.isNull(k)) return j.get(k).toString(); return null; }
        String header(String h) { return ex.getRequestHeaders().getFirst(h); }
    }
    record Resp(int code, byte[] body, String type, Map<String, String> headers) { }
    record Route(String method, String[] pat, boolean auth, BiFunction<Req, Sess, Resp> fn) { }

    int port;
    final SecureRandom rnd = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Sess> tokens = new HashMap<>();
    final Map<String, LinkedHashMap<String, JSONObject>> queues = new HashMap<>(), acked = new HashMap<>();
    final Map<String, String[]> msgMeta = new HashMap<>();
    final Set<String> deliveredRefs = new HashSet<>();
    final Map<String, JSONObject> friendReqs = new LinkedHashMap<>(), approvals = new HashMap<>(), calls = new HashMap<>(),
            groups = new HashMap<>(), channels = new HashMap<>(), linkCodes = new HashMap<>(), staff = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>(), updates = new HashMap<>();
    final Map<String, String> schoolGroups = new TreeMap<>();
    final Set<String> invites = new HashSet<>();
    final List<JSONObject> reports = new ArrayList<>(), diagnostics = new ArrayList<>(), pushes = new ArrayList<>();
    final Map<String, List<Sio.Conn>> online = new HashMap<>();
    final Map<String, Set<Sio.Conn>> watchers = new HashMap<>();
    JSONObject policy = new JSONObject().put("status", "current");
    final List<Route> routes = new ArrayList<>();
    final Sio sio = new Sio(this);
    final Kt kt = new Kt();
    final ECKeyPair trustRoot = Curve.generateKeyPair(), certKey = Curve.generateKeyPair();
    final ServerCertificate serverCert = new ServerCertificate(trustRoot.getPrivateKey(), 1, certKey.getPublicKey());
    final ServerSecretParams zk = ServerSecretParams.generate();

    public static void main(String[] args) throws Exception {
        int port = 0; String portFile = null;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--port-file")) portFile = args[i + 1];
        }
        Server s = new Server();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", s::serve);
        http.start();
        int bound = s.port = http.getAddress().getPort();
        if (portFile != null) Files.writeString(Path.of(portFile), Integer.toString(bound));
        System.out.println("listening on " + bound);
    }

    Server() throws Exception { routes(); }

    // ---------------------------------------------------------------- http plumbing

    void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/socket.io")) { sio.handle(ex); return; }
            byte[] body = ex.getRequestBody().readAllBytes();
            String[] seg = Arrays.stream(path.split("/")).filter(x -> !x.isEmpty()).map(x -> URLDecoder.decode(x, StandardCharsets.UTF_8)).toArray(String[]::new);
            Resp r;
            synchronized (this) { r = dispatch(ex, seg, body); }
            byte[] b = r.body == null ? new byte[0] : r.body;
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.headers != null) r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(r.code, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        } finally { ex.close(); }
    }

    Resp dispatch(HttpExchange ex, String[] seg, byte[] body) {
        String method = ex.getRequestMethod();
        boolean pathFound = false;
        for (Route rt : routes) {
            if (!matches(rt.pat, seg)) continue;
            pathFound = true;
            if (!rt.method.equals(method)) continue;
            Sess s = session(ex.getRequestHeaders().getFirst("Authorization"));
            if (rt.auth && s == null) return err(401, "Neautentificat");
            if (s != null) s.u.devs.get(s.dev).lastSeen = Instant.now();
            try { return rt.fn.apply(new Req(method, seg, query(ex.getRequestURI().getRawQuery()), ex, body, s), s); }
            catch (RuntimeException e) { e.printStackTrace(); return err(400, "Cerere invalidă"); }
        }
        return err(pathFound ? 405 : 404, "Negăsit");
    }

    static boolean matches(String[] pat, String[] seg) {
        if (pat.length != seg.length) return false;
        for (int i = 0; i < pat.length; i++) if (!pat[i].equals("*") && !pat[i].equals(seg[i])) return false;
        return true;
    }

    void on(String method, String path, boolean auth, BiFunction<Req, Sess, Resp> fn) {
        routes.add(new Route(method, Arrays.stream(path.split("/")).filter(x -> !x.isEmpty()).toArray(String[]::new), auth, fn));
    }

    Sess session(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        Sess s = tokens.get(header.substring(7).trim());
        if (s == null || users.get(s.u.id) != s.u || !s.u.devs.containsKey(s.dev)) return null;
        return s;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static Resp ok(Object json) { return json(200, json); }
    static Resp json(int code, Object json) { return new Resp(code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", null); }
    static Resp err(int code, String msg) { return json(code, new JSONObject().put("error", msg)); }
    static Resp bytes(byte[] b) { return new Resp(200, b, "application/octet-stream", null); }
    static Resp done() { return ok(new JSONObject().put("status", "ok")); }
    static String now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(); }
    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }
    static byte[] unb64(String s) { return Base64.getDecoder().decode(s); }
    String id() { byte[] b = new byte[16]; rnd.nextBytes(b); return HexFormat.of().formatHex(b); }
    String token() { byte[] b = new byte[32]; rnd.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    static String hash(String s) {
        try { return b64(MessageDigest.getInstance("SHA-256").digest(("fir-stub|" + s).getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    User find(String ident) {
        if (ident == null) return null;
        User u = users.get(ident);
        if (u != null) return u;
        String n = ident.startsWith("@") ? ident.substring(1) : ident;
        return users.values().stream().filter(x -> x.name.equalsIgnoreCase(n)).findFirst().orElse(null);
    }

    static JSONObject lookup(User u) { return new JSONObject().put("id", u.id).put("user_id", u.id).put("username", u.name).put("public_key", u.key); }

    String issue(User u, int dev) { String t = token(); tokens.put(t, new Sess(u, dev)); return t; }

    void revoke(User u, int dev) {
        tokens.values().removeIf(s -> s.u == u && s.dev == dev);
        queues.remove(u.id + ":" + dev);
        acked.remove(u.id + ":" + dev);
        for (Sio.Conn c : conns(u.id)) if (((Sess) c.session).dev == dev) { c.kick(); sio.close(c); }
    }

    List<Sio.Conn> conns(String userId) { return new ArrayList<>(online.getOrDefault(userId, List.of())); }
    void emitUser(String userId, String event, Object arg) { for (Sio.Conn c : conns(userId)) c.emit(event, arg); }

    // ---------------------------------------------------------------- routes

    void routes() {
        on("GET", "stub/config", false, (r, s) -> ok(new JSONObject().put("trustRoot", b64(trustRoot.getPublicKey().serialize()))
                .put("zkParams", b64(zk.getPublicParams().serialize())).put("ktLogKey", b64(kt.publicKey()))));

        on("POST", "auth/register", false, (r, s) -> {
            String name = Optional.ofNullable(r.str("username")).orElse("").trim(), pass = r.str("password"), key = r.str("publicKey");
            if (!name.matches("[A-Za-z0-9._-]{3,32}")) return err(400, "Nume de utilizator invalid");
            if (pass == null || pass.length() < 6) return err(400, "Parola e prea scurtă");
            if (key == null || key.isBlank()) return err(400, "Cheie publică lipsă");
            if (find(name) != null) return err(409, "Numele de utilizator e deja folosit");
            if (!invites.remove(Optional.ofNullable(r.str("inviteCode")).orElse(""))) return err(403, "Cod de invitație invalid");
            User u = new User();
            u.name = name; u.pass = hash(pass); u.key = key; u.email = r.str("email", "recoveryEmail");
            users.put(u.id, u);
            kt.append(u.id, key);
            return json(201, new JSONObject().put("id", u.id).put("username", u.name));
        });

        on("POST", "auth/login", false, (r, s) -> {
            User u = find(r.str("identifier"));
            String pass = r.str("password"), install = r.str("installId"), devName = r.str("deviceName");
            if (u == null || pass == null || !u.pass.equals(hash(pass))) return err(401, "Date de autentificare greșite");
            Dev phone = u.devs.get(1);
            boolean phoneActive = phone != null && tokens.values().stream().anyMatch(x -> x.u == u && x.dev == 1);
            if (phoneActive && !Objects.equals(phone.install, install) && (install == null || !u.trusted.contains(install))) {
                JSONObject a = new JSONObject().put("id", id()).put("secret", token()).put("userId", u.id)
                        .put("deviceName", devName == null ? "Telefon" : devName).put("installId", install == null ? "" : install)
                        .put("createdAt", now()).put("autoAt", Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS).toString())
                        .put("status", "pending").put("viaEmail", false);
                approvals.put(a.getString("id"), a);
                emitUser(u.id, "loginRequested", new JSONObject().put("id", a.getString("id")).put("deviceName", a.getString("deviceName")));
                return json(202, new JSONObject().put("userId", u.id).put("username", u.name).put("approval", new JSONObject()
                        .put("id", a.getString("id")).put("secret", a.getString("secret")).put("autoAt", a.getString("autoAt"))
                        .put("pin", u.pin != null).put("email", u.email != null)));
            }
            return ok(new JSONObject().put("token", signInPhone(u, install, devName)).put("userId", u.id).put("username", u.name));
        });

        on("POST", "auth/refresh", true, (r, s) -> ok(new JSONObject().put("token", issue(s.u, s.dev)).put("userId", s.u.id).put("username", s.u.name)));
        on("POST", "auth/logout", true, (r, s) -> {
            tokens.remove(r.header("Authorization").substring(7).trim());
            return done();
        });

        on("POST", "auth/approval/enroll", true, (r, s) -> {
            String install = r.str("installId");
            boolean trusted = install != null && s.dev == 1 && install.equals(s.u.devs.get(1).install);
            if (trusted) s.u.trusted.add(install);
            return ok(new JSONObject().put("trusted", trusted));
        });
        on("GET", "auth/approval/pending", true, (r, s) -> {
            JSONArray list = new JSONArray();
            for (JSONObject a : approvals.values()) if (a.getString("userId").equals(s.u.id) && pending(a))
                list.put(new JSONObject().put("id", a.get("id")).put("deviceName", a.get("deviceName")).put("createdAt", a.get("createdAt"))
                        .put("autoAt", a.get("autoAt")).put("viaEmail", a.get("viaEmail")));
            return ok(new JSONObject().put("canApprove", s.dev == 1).put("requests", list));
        });
        on("POST", "auth/approval/*/approve", true, (r, s) -> decide(r.seg[2], s, true));
        on("POST", "auth/approval/*/deny", true, (r, s) -> decide(r.seg[2], s, false));
        on("POST", "auth/approval/status", false, (r, s) -> {
            JSONObject a = approval(r);
            if (a == null) return err(404, "Cerere expirată");
            pending(a);
            JSONObject o = new JSONObject().put("status", a.get("status")).put("autoAt", a.get("autoAt")).put("emailNotBefore", a.opt("emailNotBefore"));
            if (a.getString("status").equals("approved")) {
                User u = users.get(a.getString("userId"));
                if (!a.has("token")) a.put("token", signInPhone(u, a.optString("installId", null), a.getString("deviceName")));
                o.put("token", a.get("token")).put("userId", u.id).put("username", u.name);
            }
            return ok(o);
        });
        on("POST", "auth/approval/pin", false, (r, s) -> {
            JSONObject a = approval(r);
            if (a == null || !pending(a)) return err(404, "Cerere expirată");
            User u = users.get(a.getString("userId"));
            String pin = r.str("pin");
            if (u.pin == null || pin == null || !u.pin.equals(hash(pin))) return err(403, "PIN greșit");
            a.put("status", "approved");
            emitUser(u.id, "loginRequestClosed", new JSONObject().put("id", a.get("id")));
            return ok(new JSONObject().put("ok", true).put("message", "Aprobat"));
        });
        on("POST", "auth/approval/email", false, (r, s) -> {
            JSONObject a = approval(r);
            if (a == null || !pending(a)) return err(404, "Cerere expirată");
            User u = users.get(a.getString("userId"));
            if (u.email == null || !u.email.equalsIgnoreCase(Optional.ofNullable(r.str("email")).orElse("").trim())) return err(403, "Adresa nu corespunde");
            String at = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS).toString();
            a.put("viaEmail", true).put("emailNotBefore", at).put("autoAt", at);
            return ok(new JSONObject().put("ok", true).put("notBefore", at).put("message", "Cererea va fi aprobată automat"));
        });

        on("POST", "users/fcm-token", true, (r, s) -> { s.u.devs.get(s.dev).push = r.str("token"); return done(); });
        on("GET", "users/lookup/*", true, (r, s) -> { User u = find(r.seg[2]); return u == null ? err(404, "Utilizator inexistent") : ok(lookup(u)); });
        on("GET", "users/lookup-id/*", true, (r, s) -> { User u = users.get(r.seg[2]); return u == null ? err(404, "Utilizator inexistent") : ok(lookup(u)); });

        on("POST", "friends/request", true, (r, s) -> {
            User to = find(r.str("username", "identifier", "to", "toUsername", "userId"));
            if (to == null) return err(404, "Utilizator inexistent");
            if (to == s.u) return err(400, "Nu te poți adăuga pe tine");
            if (s.u.friends.contains(to.id) || friendReqs.values().stream().anyMatch(q -> q.getString("from").equals(s.u.id) && q.getString("to").equals(to.id) && q.getString("status").equals("pending")))
                return err(409, "Cerere deja trimisă");
            if (to.blocked.contains(s.u.id)) return done();
            JSONObject q = new JSONObject().put("id", UUID.randomUUID().toString()).put("from", s.u.id).put("to", to.id).put("status", "pending");
            friendReqs.put(q.getString("id"), q);
            emitUser(to.id, "contactRequest", incoming(q));
            return ok(new JSONObject().put("status", "sent").put("id", q.getString("id")));
        });
        on("GET", "friends/requests/incoming", true, (r, s) -> {
            JSONArray a = new JSONArray();
            friendReqs.values().stream().filter(q -> q.getString("to").equals(s.u.id) && q.getString("status").equals("pending")).forEach(q -> a.put(incoming(q)));
            return ok(a);
        });
        on("GET", "friends/requests/sent/accepted", true, (r, s) -> {
            JSONArray a = new JSONArray();
            friendReqs.values().stream().filter(q -> q.getString("from").equals(s.u.id) && q.getString("status").equals("accepted"))
                    .map(q -> users.get(q.getString("to"))).filter(Objects::nonNull).forEach(u -> a.put(lookup(u)));
            return ok(a);
        });
        on("POST", "friends/requests/*/accept", true, (r, s) -> {
            JSONObject q = friendReqs.get(r.seg[2]);
            if (q == null || !q.getString("to").equals(s.u.id)) return err(404, "Cerere inexistentă");
            User from = users.get(q.getString("from"));
            if (from == null) return err(404, "Utilizator inexistent");
            q.put("status", "accepted");
            s.u.friends.add(from.id); from.friends.add(s.u.id);
            emitUser(from.id, "contactAccepted", lookup(s.u).put("requestId", q.get("id")));
            return ok(lookup(from));
        });
        on("POST", "friends/requests/*/reject", true, (r, s) -> {
            JSONObject q = friendReqs.get(r.seg[2]);
            if (q == null || !q.getString("to").equals(s.u.id)) return err(404, "Cerere inexistentă");
            q.put("status", "rejected");
            return done();
        });
        on("GET", "friends/list", true, (r, s) -> {
            JSONArray a = new JSONArray();
            s.u.friends.stream().map(users::get).filter(Objects::nonNull).forEach(u -> a.put(lookup(u)));
            return ok(a);
        });
        on("POST", "friends/block/*", true, (r, s) -> {
            User o = users.get(r.seg[2]);
            if (o == null) return err(404, "Utilizator inexistent");
            s.u.blocked.add(o.id); s.u.friends.remove(o.id); o.friends.remove(s.u.id);
            return done();
        });
        on("POST", "friends/unblock/*", true, (r, s) -> { s.u.blocked.remove(r.seg[2]); return done(); });
        on("GET", "friends/blocked", true, (r, s) -> {
            JSONArray a = new JSONArray();
            s.u.blocked.stream().map(users::get).filter(Objects::nonNull).forEach(u -> a.put(new JSONObject().put("id", u.id).put("username", u.name)));
            return ok(a);
        });

        on("GET", "messages/pending-senders", true, (r, s) -> {
            Set<String> senders = new LinkedHashSet<>(), contacts = new LinkedHashSet<>();
            for (JSONObject m : queue(s).values()) {
                String from = m.optString("sender_id", "");
                if (from.isEmpty() || from.equals(s.u.id)) continue;
                (m.optString("message_type").equals("contact") ? contacts : senders).add(from);
            }
            return ok(new JSONObject().put("senders", senders).put("contactRequests", contacts));
        });
        on("POST", "messages/purge", true, (r, s) -> {
            JSONArray ids = r.json().optJSONArray("ids");
            if (ids != null) for (Object o : ids) for (LinkedHashMap<String, JSONObject> q : List.of(queue(s), kept(s)))
                q.values().removeIf(m -> m.optString("id").equals(o) || m.optString("ref_id").equals(o));
            return done();
        });
        on("GET", "messages/*", true, (r, s) -> {
            String c = r.seg[1];
            JSONArray a = new JSONArray();
            java.util.stream.Stream.concat(kept(s).values().stream(), queue(s).values().stream()).filter(m -> c.equals(m.optString("sender_id")) || c.equals(m.optString("sync_peer_id"))).forEach(a::put);
            return ok(a);
        });

        on("PUT", "profile/contacts-backup", true, (r, s) -> { s.u.backup = r.body; return done(); });
        on("GET", "profile/contacts-backup", true, (r, s) -> s.u.backup == null ? err(404, "Fără copie") : bytes(s.u.backup));
        on("PUT", "profile/photo", true, (r, s) -> { s.u.photo = r.body; s.u.photoTag = id(); return done(); });
        on("DELETE", "profile/photo", true, (r, s) -> { s.u.photo = null; s.u.photoTag = null; return done(); });
        on("GET", "profile/photo/*", false, (r, s) -> {
            User u = users.get(r.seg[2]);
            String ak = r.header("x-fir-access-key");
            boolean allowed = u != null && (s != null ? (s.u == u || u.friends.contains(s.u.id)) || Objects.equals(ak, u.accessKey) : ak != null && ak.equals(u.accessKey));
            if (!allowed) return err(s == null && ak == null ? 401 : 403, "Acces interzis");
            if (u.photo == null) return err(404, "Fără poză");
            String tag = "\"" + u.photoTag + "\"";
            if (tag.equals(r.header("If-None-Match"))) return new Resp(304, null, "application/octet-stream", Map.of("ETag", tag));
            return new Resp(200, u.photo, "application/octet-stream", Map.of("ETag", tag));
        });
        on("POST", "files", true, (r, s) -> {
            String fid = UUID.randomUUID().toString();
            files.put(fid, r.body);
            return ok(new JSONObject().put("attachmentPath", "files/" + fid).put("path", "files/" + fid).put("id", fid).put("size", r.body.length));
        });
        on("GET", "files/*", true, (r, s) -> { byte[] b = files.get(r.seg[1]); return b == null ? err(404, "Fișier inexistent") : bytes(b); });

        on("POST", "recovery/new-identity", true, (r, s) -> {
            String key = r.str("publicKey");
            if (key == null || key.isBlank()) return err(400, "Cheie publică lipsă");
            s.u.key = key;
            for (Dev d : s.u.devs.values()) clearKeys(d);
            kt.append(s.u.id, key);
            return done();
        });
        on("POST", "recovery/request", false, (r, s) -> {
            User u = find(r.str("username"));
            String email = r.str("email");
            if (u == null || u.email == null || email == null || !u.email.equalsIgnoreCase(email.trim())) return err(404, "Date care nu corespund");
            u.recovery = true;
            emitUser(u.id, "recoveryRequested", new JSONObject());
            return done();
        });
        on("POST", "recovery/cancel", true, (r, s) -> { s.u.recovery = false; return done(); });
        on("GET", "recovery/email", true, (r, s) -> ok(new JSONObject().put("set", s.u.email != null)));
        on("POST", "recovery/email", true, (r, s) -> {
            String e = r.str("email", "recoveryEmail");
            s.u.email = e == null || e.isBlank() ? null : e.trim();
            return ok(new JSONObject().put("set", s.u.email != null));
        });

        on("GET", "account/pin", true, (r, s) -> ok(new JSONObject().put("set", s.u.pin != null)));
        on("POST", "account/pin", true, (r, s) -> {
            String pass = r.str("password"), pin = r.str("pin");
            if (pass == null || !s.u.pass.equals(hash(pass))) return err(403, "Parolă greșită");
            s.u.pin = pin == null || pin.isBlank() ? null : hash(pin);
            return ok(new JSONObject().put("set", s.u.pin != null));
        });
        on("POST", "account/password", true, (r, s) -> {
            String old = r.str("oldPassword"), nw = r.str("newPassword");
            if (old == null || !s.u.pass.equals(hash(old))) return err(403, "Parola curentă e greșită");
            if (nw == null || nw.length() < 6) return err(400, "Parola nouă e prea scurtă");
            s.u.pass = hash(nw);
            return ok(new JSONObject().put("token", issue(s.u, s.dev)));
        });
        on("DELETE", "account", true, (r, s) -> {
            String pass = r.str("password");
            if (pass == null || !s.u.pass.equals(hash(pass))) return err(403, "Parolă greșită");
            s.u.deletionDue = Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS).toString();
            emitUser(s.u.id, "accountDeletionRequested", new JSONObject().put("dueAt", s.u.deletionDue));
            return json(202, new JSONObject().put("scheduled", true).put("dueAt", s.u.deletionDue).put("message", "Contul va fi șters la " + s.u.deletionDue));
        });
        on("GET", "account/deletion", true, (r, s) -> ok(new JSONObject().put("pending", s.u.deletionDue != null).put("dueAt", s.u.deletionDue).put("canConfirm", false)));
        on("POST", "account/deletion/cancel", true, (r, s) -> { s.u.deletionDue = null; return done(); });

        on("GET", "devices", true, (r, s) -> {
            JSONArray a = new JSONArray();
            for (Dev d : s.u.devs.values()) a.put(new JSONObject().put("deviceId", d.id).put("name", d.name).put("primary", d.id == 1)
                    .put("createdAt", d.created.truncatedTo(ChronoUnit.MILLIS).toString()).put("lastSeen", d.lastSeen.truncatedTo(ChronoUnit.MILLIS).toString()));
            return ok(new JSONObject().put("currentDeviceId", s.dev).put("devices", a));
        });
        on("DELETE", "devices/*", true, (r, s) -> {
            int d = Integer.parseInt(r.seg[1]);
            if (d == 1 || (s.dev != 1 && s.dev != d)) return err(403, "Nepermis");
            if (s.u.devs.remove(d) == null) return err(404, "Dispozitiv inexistent");
            revoke(s.u, d);
            emitUser(s.u.id, "devicesChanged", new JSONObject().put("removed", d));
            return done();
        });
        on("POST", "devices/link-code", true, (r, s) -> {
            if (s.dev != 1) return err(403, "Doar telefonul poate lega dispozitive");
            if (s.u.devs.size() >= 6) return err(409, "Prea multe dispozitive");
            String code = id();
            linkCodes.put(code, new JSONObject().put("userId", s.u.id).put("exp", System.currentTimeMillis() + 600_000));
            return ok(new JSONObject().put("code", code));
        });
        on("POST", "devices/provision", false, (r, s) -> {
            String cid = id();
            channels.put(cid, new JSONObject().put("browser", Optional.ofNullable(r.header("User-Agent")).orElse("Browser"))
                    .put("ip", r.ex.getRemoteAddress().getAddress().getHostAddress()).put("exp", System.currentTimeMillis() + 180_000));
            return ok(new JSONObject().put("id", cid));
        });
        on("POST", "devices/provision/*/claim", true, (r, s) -> {
            JSONObject c = channel(r.seg[2]);
            if (c == null) return err(404, "Cod expirat");
            if (c.has("claimedBy") && !c.getString("claimedBy").equals(s.u.id)) return err(409, "Cod deja folosit");
            c.put("claimedBy", s.u.id);
            long left = Math.max(0, (c.getLong("exp") - System.currentTimeMillis()) / 1000);
            return ok(new JSONObject().put("browser", c.get("browser")).put("expiresInSec", left)
                    .put("sameNetwork", c.getString("ip").equals(r.ex.getRemoteAddress().getAddress().getHostAddress())));
        });
        on("PUT", "devices/provision/*", true, (r, s) -> {
            JSONObject c = channel(r.seg[2]);
            if (c == null) return err(404, "Cod expirat");
            if (c.has("envelope") || !s.u.id.equals(c.optString("claimedBy", s.u.id))) return err(409, "Cod deja folosit");
            c.put("envelope", r.str("envelope")).put("claimedBy", s.u.id);
            return done();
        });
        on("PUT", "devices/provision/*/history", true, (r, s) -> {
            if (channel(r.seg[2]) == null) return err(404, "Cod expirat");
            files.put("history-" + r.seg[2], r.body);
            return done();
        });
        on("POST", "devices/provision/*/release", true, (r, s) -> { channels.remove(r.seg[2]); return done(); });
        on("GET", "devices/provision/*", false, (r, s) -> {
            JSONObject c = channels.get(r.seg[2]);
            if (c == null) return err(404, "Cod expirat");
            return c.has("envelope") ? ok(new JSONObject().put("envelope", c.get("envelope"))) : new Resp(204, null, "application/json", null);
        });
        on("GET", "devices/provision/*/history", false, (r, s) -> { byte[] b = files.get("history-" + r.seg[2]); return b == null ? err(404, "Fără istoric") : bytes(b); });
        on("POST", "devices/link", false, (r, s) -> {
            JSONObject c = linkCodes.remove(Optional.ofNullable(r.str("code")).orElse(""));
            if (c == null || c.getLong("exp") < System.currentTimeMillis()) return err(403, "Cod invalid");
            User u = users.get(c.getString("userId"));
            Dev d = new Dev();
            d.id = u.devs.lastKey() + 1; d.name = Optional.ofNullable(r.str("name", "deviceName")).orElse("Browser");
            u.devs.put(d.id, d);
            emitUser(u.id, "devicesChanged", new JSONObject().put("added", u.devs.size() - 1).put("name", d.name));
            return ok(new JSONObject().put("token", issue(u, d.id)).put("userId", u.id).put("deviceId", d.id));
        });

        on("POST", "keys/v3/upload", true, (r, s) -> {
            JSONObject j = r.json();
            Dev d = s.u.devs.get(s.dev);
            d.regId = j.getInt("registrationId");
            if (j.optBoolean("replaceOneTime") || j.optBoolean("reset")) { d.pre.clear(); d.kyber.clear(); }
            if (j.optJSONObject("signedPreKey") != null) d.spk = j.getJSONObject("signedPreKey");
            if (j.optJSONObject("lastResortKyberPreKey") != null) d.lastResort = j.getJSONObject("lastResortKyberPreKey");
            for (String k : List.of("preKeys", "oneTimePreKeys")) if (j.optJSONArray(k) != null) for (Object o : j.getJSONArray(k)) d.pre.add((JSONObject) o);
            for (String k : List.of("kyberPreKeys", "oneTimeKyberPreKeys")) if (j.optJSONArray(k) != null) for (Object o : j.getJSONArray(k)) d.kyber.add((JSONObject) o);
            if (j.optJSONArray("features") != null) d.features = j.getJSONArray("features").toList();
            return done();
        });
        on("GET", "keys/v3/status", true, (r, s) -> {
            Dev d = s.u.devs.get(s.dev);
            return ok(new JSONObject().put("features", d.features).put("registrationId", d.regId)
                    .put("signedPreKeyId", d.spk == null ? null : d.spk.get("keyId")).put("signedPreKeyPublic", d.spk == null ? null : d.spk.get("publicKey"))
                    .put("preKeyIds", d.pre.stream().map(k -> k.get("keyId")).toList()).put("kyberPreKeyIds", d.kyber.stream().map(k -> k.get("keyId")).toList())
                    .put("lastResortKyberPreKeyId", d.lastResort == null ? null : d.lastResort.get("keyId")));
        });
        on("GET", "keys/v3/bundle/*", true, (r, s) -> bundle(r.seg[3], 1));
        on("GET", "keys/v3/bundle/*/*", true, (r, s) -> bundle(r.seg[3], Integer.parseInt(r.seg[4])));
        on("GET", "keys/v3/devices/*", true, (r, s) -> {
            User u = users.get(r.seg[3]);
            return u == null ? err(404, "Utilizator inexistent") : ok(new JSONObject().put("devices", keyed(u)));
        });
        on("GET", "keys/v3/features/*", true, (r, s) -> {
            User u = users.get(r.seg[3]);
            if (u == null) return err(404, "Utilizator inexistent");
            Set<Object> f = null;
            for (Dev d : u.devs.values()) if (d.regId != null) { if (f == null) f = new LinkedHashSet<>(d.features); else f.retainAll(d.features); }
            return ok(new JSONObject().put("features", f == null ? List.of() : f));
        });

        on("GET", "sealed/certificate", true, (r, s) -> {
            long exp = System.currentTimeMillis() + 86_400_000L;
            try {
                byte[] raw = unb64(s.u.key);
                ECPublicKey key = raw.length == 32 ? ECPublicKey.fromPublicKeyBytes(raw) : new ECPublicKey(raw);
                byte[] cert = serverCert.issue(certKey.getPrivateKey(), s.u.id, Optional.empty(), s.dev, key, exp).getSerialized();
                return ok(new JSONObject().put("certificate", b64(cert)).put("expires", exp));
            } catch (Exception e) { return err(400, "Cheie de identitate invalidă"); }
        });
        on("PUT", "sealed/access-key", true, (r, s) -> {
            String k = r.str("accessKey");
            if (k == null || k.isBlank()) return err(400, "Cheie lipsă");
            s.u.accessKey = k;
            return done();
        });
        on("GET", "sealed/inbox", true, (r, s) -> {
            JSONArray a = new JSONArray();
            queue(s).values().stream().filter(m -> m.optInt("protocol_version") == 4).forEach(a::put);
            return ok(new JSONObject().put("messages", a));
        });
        on("POST", "sealed/ack", true, (r, s) -> {
            JSONArray ids = r.json().optJSONArray("ids");
            if (ids != null) for (Object o : ids) queue(s).remove(o.toString());
            return done();
        });
        on("POST", "sealed/send", false, (r, s) -> {
            JSONObject j = r.json();
            User to = users.get(j.optString("receiverId"));
            String ak = r.header("x-fir-access-key");
            if (to == null) return err(404, "Utilizator inexistent");
            if (ak == null || to.accessKey == null || !to.accessKey.equals(ak)) return err(401, "Cheie de acces respinsă");
            JSONArray msgs = j.optJSONArray("messages");
            if (msgs == null || msgs.isEmpty()) return err(400, "Mesaje lipsă");
            JSONObject mismatch = mismatch(to, msgs, -1, true);
            if (mismatch != null) return json(409, mismatch);
            String ref = UUID.randomUUID().toString(), at = now();
            for (Object o : msgs) {
                JSONObject m = (JSONObject) o;
                deliver(to.id, m.getInt("deviceId"), new JSONObject().put("id", UUID.randomUUID().toString()).put("receiver_id", to.id)
                        .put("ciphertext", m.getString("ciphertext")).put("protocol_version", 4).put("message_type", "sealed")
                        .put("created_at", at).put("ref_id", ref).put("delivered", false).put("seen", false).put("urgent", j.optBoolean("urgent"))
                        .put("attachment_path", j.opt("attachmentPath")).put("attachment_size", j.opt("attachmentSize")), null);
            }
            return ok(new JSONObject().put("refId", ref).put("createdAt", at));
        });

        on("GET", "kt/sth", true, (r, s) -> { try { return ok(kt.sth()); } catch (Exception e) { throw new IllegalStateException(e); } });
        on("GET", "kt/consistency", true, (r, s) -> {
            int first = Integer.parseInt(r.q.get("first")), second = Integer.parseInt(r.q.get("second"));
            if (first < 1 || first > second || second > kt.entries.size()) return err(400, "Interval invalid");
            return ok(new JSONObject().put("first", first).put("second", second).put("proof", kt.consistency(first, second)));
        });
        on("GET", "kt/proof/*", true, (r, s) -> {
            int size = Integer.parseInt(r.q.get("treeSize"));
            if (size < 1 || size > kt.entries.size()) return err(400, "Dimensiune invalidă");
            for (int i = size - 1; i >= 0; i--) {
                JSONObject e = kt.entries.get(i);
                if (e.getString("userId").equals(r.seg[2])) return ok(new JSONObject(e.toString()).put("treeSize", size).put("proof", kt.inclusion(i, 0, size)));
            }
            return err(404, "Fără intrare");
        });
        on("GET", "kt/entries", true, (r, s) -> {
            int start = Math.max(0, Integer.parseInt(r.q.get("start"))), end = Math.min(kt.entries.size(), Integer.parseInt(r.q.get("end")));
            return ok(new JSONObject().put("entries", start < end ? kt.entries.subList(start, end) : List.of()));
        });

        on("GET", "groups2/params", false, (r, s) -> ok(new JSONObject().put("serverPublicParams", b64(zk.getPublicParams().serialize()))));
        on("GET", "groups2/credentials", true, (r, s) -> {
            UUID pni = UUID.nameUUIDFromBytes(("pni:" + s.u.id).getBytes(StandardCharsets.UTF_8));
            ServerZkAuthOperations ops = new ServerZkAuthOperations(zk);
            long today = Instant.now().getEpochSecond() / 86400 * 86400;
            JSONArray a = new JSONArray();
            for (int i = 0; i < 7; i++) {
                long day = today + i * 86400L;
                a.put(new JSONObject().put("redemptionTime", day).put("credential", b64(ops.issueAuthCredentialWithPniZkc(rnd,
                        new ServiceId.Aci(UUID.fromString(s.u.id)), new ServiceId.Pni(pni), Instant.ofEpochSecond(day)).serialize())));
            }
            return ok(new JSONObject().put("pni", pni.toString()).put("salt", b64(uuidBytes(pni))).put("credentials", a));
        });
        on("POST", "groups2", false, (r, s) -> {
            JSONObject j = r.json();
            try {
                GroupPublicParams gp = new GroupPublicParams(unb64(j.getString("publicParams")));
                String gid = Base64.getUrlEncoder().withoutPadding().encodeToString(gp.getGroupIdentifier().serialize());
                String me = presenter(r, gp);
                if (me == null) return err(403, "Prezentare invalidă");
                if (groups.containsKey(gid)) return err(409, "Grupul există");
                JSONObject members = new JSONObject();
                for (Object o : j.getJSONArray("members")) members.put(((JSONObject) o).getString("member"), ((JSONObject) o).getInt("role"));
                if (members.optInt(me, -1) != 1) return err(403, "Creatorul trebuie să fie administrator");
                groups.put(gid, new JSONObject().put("params", j.getString("publicParams")).put("version", 0).put("state", j.getString("state")).put("members", members));
                return json(201, new JSONObject().put("id", gid).put("version", 0));
            } catch (Exception e) { return err(400, "Grup invalid"); }
        });
        on("GET", "groups2/*", false, (r, s) -> {
            JSONObject g = groups.get(r.seg[1]);
            String me = g == null ? null : presenter(r, g);
            if (me == null || !g.getJSONObject("members").has(me)) return err(403, "Nu ești membru");
            JSONArray a = new JSONArray();
            JSONObject mm = g.getJSONObject("members");
            for (String k : mm.keySet()) a.put(new JSONObject().put("member", k).put("role", mm.getInt(k)));
            return ok(new JSONObject().put("version", g.getInt("version")).put("state", g.getString("state")).put("members", a));
        });
        on("POST", "groups2/*/changes", false, (r, s) -> {
            JSONObject g = groups.get(r.seg[1]), j = r.json();
            String me = g == null ? null : presenter(r, g);
            JSONObject mm = g == null ? null : g.getJSONObject("members");
            if (me == null || !mm.has(me)) return err(403, "Nu ești membru");
            if (j.optInt("version", -1) != g.getInt("version")) return err(409, "Versiune depășită");
            JSONArray add = j.optJSONArray("add"), remove = j.optJSONArray("remove"), roles = j.optJSONArray("roles");
            boolean selfLeave = remove != null && remove.length() == 1 && me.equals(remove.getString(0)) && (add == null || add.isEmpty()) && (roles == null || roles.isEmpty()) && !j.has("state");
            if (!selfLeave && mm.getInt(me) != 1) return err(403, "Doar administratorii pot modifica grupul");
            if (add != null) for (Object o : add) mm.put(((JSONObject) o).getString("member"), ((JSONObject) o).getInt("role"));
            if (remove != null) for (Object o : remove) mm.remove(o.toString());
            if (roles != null) for (Object o : roles) if (mm.has(((JSONObject) o).getString("member"))) mm.put(((JSONObject) o).getString("member"), ((JSONObject) o).getInt("role"));
            if (j.has("state")) g.put("state", j.getString("state"));
            g.put("version", g.getInt("version") + 1);
            if (mm.isEmpty()) { groups.remove(r.seg[1]); return ok(new JSONObject().put("deleted", true).put("version", g.getInt("version"))); }
            return ok(new JSONObject().put("version", g.getInt("version")));
        });

        on("GET", "calls/offer/*", true, (r, s) -> {
            JSONObject c = calls.get(r.seg[2]);
            if (c == null || !c.getString("to").equals(s.u.id)) return err(404, "Apel inexistent");
            return ok(new JSONObject(c.toString()).put("to", (Object) null));
        });
        on("GET", "calls/turn-credentials", true, (r, s) -> {
            String user = (System.currentTimeMillis() / 1000 + 86400) + ":" + s.u.id;
            return ok(new JSONObject().put("urls", new JSONArray().put("turn:127.0.0.1:" + port + "?transport=udp")).put("username", user).put("password", hash(user)));
        });
        on("POST", "reports", true, (r, s) -> {
            JSONObject j = r.json().put("id", UUID.randomUUID().toString()).put("by", s.u.id).put("at", now());
            if (!users.containsKey(j.optString("reportedUserId"))) return err(404, "Utilizator inexistent");
            reports.add(j);
            return ok(new JSONObject().put("ok", true).put("id", j.get("id")));
        });

        on("GET", "school/me", true, (r, s) -> {
            JSONObject m = staff.get(s.u.id);
            return ok(m == null ? new JSONObject().put("member", false) : new JSONObject(m.toString()).put("member", true).put("active", true));
        });
        on("GET", "school/directory", true, (r, s) -> {
            if (!staff.containsKey(s.u.id)) return err(403, "Nu ești în școală");
            return ok(new JSONObject().put("staff", staff.values()));
        });
        on("GET", "school/admin/groups", true, (r, s) -> staff.containsKey(s.u.id) ? ok(new JSONObject().put("groups", schoolGroups)) : err(403, "Nu ești în școală"));
        on("PUT", "school/admin/groups/*", true, (r, s) -> {
            JSONObject m = staff.get(s.u.id);
            if (m == null || !List.of("admin", "director").contains(m.optString("role"))) return err(403, "Doar conducerea poate înregistra grupuri");
            String gid = r.str("groupId");
            if (gid == null) return err(400, "groupId lipsă");
            schoolGroups.put(r.seg[3], gid);
            return done();
        });
        on("POST", "stub/school", false, (r, s) -> {
            JSONObject j = r.json();
            User u = find(j.optString("userId", j.optString("username")));
            if (u == null) return err(404, "Utilizator inexistent");
            staff.put(u.id, j.put("id", staff.containsKey(u.id) ? staff.get(u.id).getInt("id") : staff.size() + 1).put("userId", u.id).put("username", u.name));
            return ok(j);
        });

        on("GET", "updates/policy", false, (r, s) -> ok(policy));
        // The administrator hands out invite codes; each one registers a single account.
        on("POST", "stub/invites", false, (r, s) -> { String code = id().substring(0, 8); invites.add(code); return ok(new JSONObject().put("code", code)); });
        on("POST", "stub/policy", false, (r, s) -> { policy = r.json(); return ok(policy); });
        on("GET", "updates/*", false, (r, s) -> { byte[] b = updates.get(r.seg[1]); return b == null ? err(404, "Fișier inexistent") : new Resp(200, b, "application/vnd.android.package-archive", null); });
        on("PUT", "updates/*", false, (r, s) -> { updates.put(r.seg[1], r.body); return done(); });
        on("POST", "diagnostics/error", false, (r, s) -> {
            if (diagnostics.size() >= 500) diagnostics.remove(0);
            diagnostics.add(r.json().put("at", now()));
            return done();
        });
        on("GET", "stub/diagnostics", false, (r, s) -> ok(new JSONArray(diagnostics)));
        // What the push service was handed: content-free, to the token of a device that was not connected.
        on("GET", "stub/pushes", false, (r, s) -> ok(new JSONArray(pushes)));
        // How many rows wait for a user's phone (device 1), and how many of them are sealed: a test knows that way a
        // message has left before it signs out.
        on("GET", "stub/queued/*", false, (r, s) -> {
            User u = find(r.seg[2]);
            if (u == null) return err(404, "Utilizator inexistent");
            Collection<JSONObject> q = queues.getOrDefault(u.id + ":1", new LinkedHashMap<>()).values();
            return ok(new JSONObject().put("count", q.size()).put("sealed", q.stream().filter(m -> "sealed".equals(m.optString("message_type"))).count()));
        });
    }

    // ---------------------------------------------------------------- helpers for routes

    String signInPhone(User u, String install, String name) {
        Dev d = u.devs.get(1);
        if (d == null || !Objects.equals(d.install, install)) {
            if (d != null) revoke(u, 1);
            d = new Dev();
            d.id = 1; d.install = install;
            u.devs.put(1, d);
        }
        if (name != null) d.name = name;
        if (d.name == null) d.name = "Telefon";
        return issue(u, 1);
    }

    boolean pending(JSONObject a) {
        if (a.getString("status").equals("pending") && Instant.parse(a.getString("autoAt")).isBefore(Instant.now())) a.put("status", "approved");
        return a.getString("status").equals("pending");
    }

    JSONObject approval(Req r) {
        JSONObject a = approvals.get(Optional.ofNullable(r.str("id")).orElse(""));
        return a != null && a.getString("secret").equals(r.str("secret")) ? a : null;
    }

    Resp decide(String id, Sess s, boolean approve) {
        JSONObject a = approvals.get(id);
        if (a == null || !a.getString("userId").equals(s.u.id) || !pending(a)) return err(404, "Cerere inexistentă");
        if (s.dev != 1) return err(403, "Doar telefonul poate aproba");
        a.put("status", approve ? "approved" : "denied");
        emitUser(s.u.id, "loginRequestClosed", new JSONObject().put("id", id));
        return done();
    }

    JSONObject incoming(JSONObject q) {
        User f = users.get(q.getString("from"));
        return new JSONObject().put("id", q.get("id")).put("from_user_id", f.id).put("from_username", f.name).put("from_public_key", f.key);
    }

    JSONObject channel(String cid) {
        JSONObject c = channels.get(cid);
        if (c != null && c.getLong("exp") < System.currentTimeMillis()) { channels.remove(cid); return null; }
        return c;
    }

    static void clearKeys(Dev d) { d.regId = null; d.spk = null; d.lastResort = null; d.pre.clear(); d.kyber.clear(); }

    static List<Integer> keyed(User u) { return u.devs.values().stream().filter(d -> d.regId != null).map(d -> d.id).toList(); }

    Resp bundle(String userId, int dev) {
        User u = users.get(userId);
        Dev d = u == null ? null : u.devs.get(dev);
        if (d == null || d.regId == null || d.spk == null || (d.kyber.isEmpty() && d.lastResort == null)) return err(404, "Fără chei");
        JSONObject kyber = d.kyber.isEmpty() ? d.lastResort : d.kyber.remove(0);
        return ok(new JSONObject().put("registrationId", d.regId).put("deviceId", d.id).put("identityKey", u.key)
                .put("signedPreKey", d.spk).put("preKey", d.pre.isEmpty() ? null : d.pre.remove(0)).put("kyberPreKey", kyber));
    }

    static byte[] uuidBytes(UUID u) {
        return java.nio.ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    }

    String presenter(Req r, JSONObject g) {
        try { return presenter(r, new GroupPublicParams(unb64(g.getString("params")))); } catch (Exception e) { return null; }
    }

    String presenter(Req r, GroupPublicParams gp) {
        String auth = r.header("X-Fir-Group-Auth");
        String h = r.header("Authorization");
        if (auth == null && h != null && h.startsWith("Basic ")) auth = h.substring(6).trim();
        if (auth == null) return null;
        try {
            AuthCredentialPresentation p = new AuthCredentialPresentation(unb64(auth));
            new ServerZkAuthOperations(zk).verifyAuthCredentialPresentation(gp, p, Instant.now());
            return b64(p.getUuidCiphertext().serialize());
        } catch (Exception e) { return null; }
    }

    LinkedHashMap<String, JSONObject> queue(Sess s) { return queues.computeIfAbsent(s.u.id + ":" + s.dev, k -> new LinkedHashMap<>()); }
    /** Acknowledged rows stay readable through GET messages/{id} until the app purges them. */
    LinkedHashMap<String, JSONObject> kept(Sess s) { return acked.computeIfAbsent(s.u.id + ":" + s.dev, k -> new LinkedHashMap<>()); }

    void deliver(String userId, int dev, JSONObject row, String sender) {
        queues.computeIfAbsent(userId + ":" + dev, k -> new LinkedHashMap<>()).put(row.getString("id"), row);
        if (sender != null) msgMeta.put(row.getString("id"), new String[]{sender, row.getString("ref_id"), userId});
        boolean live = false;
        for (Sio.Conn c : conns(userId)) if (((Sess) c.session).dev == dev) { c.emit("message", row); live = true; }
        Dev d = users.containsKey(userId) ? users.get(userId).devs.get(dev) : null;
        if (!live && d != null && d.push != null)
            pushes.add(new JSONObject().put("token", d.push).put("data", new JSONObject().put("type", "new_message")));
    }

    JSONObject mismatch(User u, JSONArray copies, int skip, boolean full) {
        Set<Integer> want = new TreeSet<>(keyed(u)), got = new TreeSet<>();
        want.remove(skip);
        JSONArray stale = new JSONArray();
        for (Object o : copies == null ? new JSONArray() : copies) {
            JSONObject m = (JSONObject) o;
            int d = m.getInt("deviceId");
            got.add(d);
            Dev dev = u.devs.get(d);
            if (dev != null && dev.regId != null && m.has("registrationId") && m.getInt("registrationId") != dev.regId) stale.put(d);
        }
        Set<Integer> missing = new TreeSet<>(want), extra = new TreeSet<>(got);
        missing.removeAll(got);
        extra.removeAll(want);
        if (!full) missing.clear();
        if (missing.isEmpty() && extra.isEmpty() && stale.isEmpty()) return null;
        return new JSONObject().put("error", "mismatched_devices").put("missingDevices", missing).put("extraDevices", extra).put("staleDevices", stale);
    }

    // ---------------------------------------------------------------- socket events

    @Override public Object connect(Sio.Conn c, JSONObject auth) {
        synchronized (this) { return session("Bearer " + auth.optString("token")); }
    }

    @Override public synchronized void closed(Sio.Conn c) {
        Sess s = (Sess) c.session;
        List<Sio.Conn> l = online.get(s.u.id);
        if (l != null) l.remove(c);
        watchers.values().forEach(w -> w.remove(c));
        if (l == null || l.isEmpty()) { online.remove(s.u.id); s.u.lastSeen = Instant.now(); presence(s.u); }
    }

    JSONObject presenceOf(User u) {
        if (!u.visible) return new JSONObject().put("userId", u.id).put("hidden", true);
        return new JSONObject().put("userId", u.id).put("online", online.containsKey(u.id))
                .put("lastSeen", u.lastSeen == null ? JSONObject.NULL : u.lastSeen.truncatedTo(ChronoUnit.MILLIS).toString());
    }

    void presence(User u) { for (Sio.Conn c : watchers.getOrDefault(u.id, Set.of())) c.emit("presence", presenceOf(u)); }

    @Override public synchronized void event(Sio.Conn c, String name, JSONArray args, Integer ackId) {
        Sess s = (Sess) c.session;
        if (users.get(s.u.id) != s.u || !s.u.devs.containsKey(s.dev)) { c.kick(); sio.close(c); return; }
        JSONObject p = args.optJSONObject(0);
        switch (name) {
            case "$connect" -> {
                boolean was = online.containsKey(s.u.id);
                online.computeIfAbsent(s.u.id, k -> new ArrayList<>()).add(c);
                for (JSONObject row : queue(s).values()) c.emit("message", row);
                if (!was) presence(s.u);
            }
            case "sendMessage" -> {
                JSONObject res = send(s, p == null ? new JSONObject() : p);
                if (ackId != null) c.ack(ackId, res);
            }
            case "ack" -> {
                String mid = args.optString(0);
                JSONObject row = queue(s).remove(mid);
                if (row != null) kept(s).put(mid, row);
                String[] meta = msgMeta.get(mid);
                boolean silent = args.optJSONObject(1) != null && args.getJSONObject(1).optBoolean("silent");
                if (meta != null && !silent && !meta[0].equals(s.u.id) && deliveredRefs.add(meta[1]))
                    emitUser(meta[0], "messageDelivered", new JSONObject().put("messageId", meta[1]));
            }
            case "markSeen" -> {
                JSONArray ids = p == null ? null : p.optJSONArray("messageIds");
                if (ids == null) return;
                Map<String, JSONArray> bySender = new HashMap<>();
                Set<String> convs = new LinkedHashSet<>();
                for (Object o : ids) {
                    String[] meta = msgMeta.get(o.toString());
                    if (meta == null) meta = msgMeta.values().stream().filter(m -> m[1].equals(o.toString()) && m[2].equals(s.u.id)).findFirst().orElse(null);
                    if (meta == null || meta[0].equals(s.u.id)) continue;
                    bySender.computeIfAbsent(meta[0], k -> new JSONArray()).put(meta[1]);
                    convs.add(meta[0]);
                }
                if (p.optBoolean("receipt", true)) bySender.forEach((u, refs) -> emitUser(u, "messagesSeen", new JSONObject().put("messageIds", refs)));
                JSONArray cv = p.optJSONArray("conversations");
                JSONObject sync = new JSONObject().put("messageIds", ids).put("conversations", cv != null ? cv : new JSONArray(convs)).put("readAt", System.currentTimeMillis());
                for (Sio.Conn o : conns(s.u.id)) if (((Sess) o.session).dev != s.dev) o.emit("readSync", sync);
            }
            case "setPresenceVisibility" -> { s.u.visible = p == null || p.optBoolean("visible", true); presence(s.u); }
            case "appState" -> s.u.devs.get(s.dev).lastSeen = Instant.now();
            case "subscribePresence" -> {
                String uid = p != null ? p.optString("userId") : args.optString(0);
                User t = users.get(uid);
                if (t == null) return;
                boolean allowed = t.friends.contains(s.u.id) || (p != null && t.accessKey != null && t.accessKey.equals(p.optString("ak")));
                if (!allowed || t.blocked.contains(s.u.id)) { c.emit("presence", new JSONObject().put("userId", t.id).put("hidden", true)); return; }
                watchers.computeIfAbsent(uid, k -> new HashSet<>()).add(c);
                c.emit("presence", presenceOf(t));
            }
            case "unsubscribePresence" -> watchers.getOrDefault(args.optString(0), new HashSet<>()).remove(c);
            case "typing" -> relay(s, p, "typing", new JSONObject().put("isTyping", p != null && p.optBoolean("isTyping")));
            case "callOffer" -> {
                if (p == null) return;
                String callId = UUID.randomUUID().toString();
                JSONObject out = new JSONObject().put("sdp", p.optString("sdp")).put("callType", p.optString("callType", "audio"))
                        .put("callId", callId).put("auth", p.opt("auth")).put("isRetry", p.optBoolean("isRetry"));
                calls.put(callId, new JSONObject(out.toString()).put("fromUserId", s.u.id).put("to", p.optString("receiverId")));
                relay(s, p, "incomingCall", out);
            }
            case "callAnswer" -> relay(s, p, "callAnswered", new JSONObject().put("sdp", p == null ? "" : p.optString("sdp")).put("auth", p == null ? null : p.opt("auth")));
            case "iceCandidate" -> relay(s, p, "iceCandidate", new JSONObject().put("candidate", p == null ? null : p.opt("candidate")));
            case "callReject" -> relay(s, p, "callRejected", new JSONObject());
            case "callEnd" -> relay(s, p, "callEnded", new JSONObject());
            case "callDelivered" -> { }
            default -> { if (ackId != null) c.ack(ackId, new JSONObject().put("error", "Eveniment necunoscut")); }
        }
    }

    void relay(Sess s, JSONObject p, String event, JSONObject out) {
        User to = p == null ? null : users.get(p.optString("receiverId"));
        if (to == null || to.blocked.contains(s.u.id)) return;
        emitUser(to.id, event, out.put("fromUserId", s.u.id));
    }

    JSONObject send(Sess s, JSONObject p) {
        boolean opaque = p.optBoolean("opaque"), syncOnly = p.optBoolean("syncOnly");
        User to = opaque ? s.u : users.get(p.optString("receiverId"));
        if (to == null) return new JSONObject().put("error", "Utilizator inexistent");
        if (to.blocked.contains(s.u.id)) return new JSONObject().put("error", "Utilizator blocat");
        JSONArray dm = p.optJSONArray("deviceMessages"), sm = p.optJSONArray("syncMessages");
        if (dm == null && sm == null && p.has("ciphertext")) {
            dm = new JSONArray();
            for (int d : keyed(to).isEmpty() ? List.of(1) : keyed(to)) dm.put(new JSONObject().put("deviceId", d).put("ciphertext", p.get("ciphertext")).put("ratchetEnvelope", p.opt("ratchetEnvelope")));
        } else if (dm != null && !syncOnly && !opaque) {
            JSONObject mm = mismatch(to, dm, -1, p.optInt("protocolVersion", 3) >= 3);
            if (mm != null) return mm.put("sync", false);
        }
        if (sm != null && !sm.isEmpty()) {
            JSONObject mm = mismatch(s.u, sm, s.dev, true);
            if (mm != null) return mm.put("sync", true);
        }
        String ref = p.optString("refId", UUID.randomUUID().toString()), at = now();
        String type = opaque ? "sealed" : p.optString("messageType", "text");
        for (int pass = 0; pass < 2; pass++) {
            JSONArray list = pass == 0 ? (syncOnly || opaque ? null : dm) : sm;
            if (list == null) continue;
            for (Object o : list) {
                JSONObject m = (JSONObject) o;
                JSONObject row = new JSONObject().put("id", UUID.randomUUID().toString()).put("sender_id", s.u.id).put("receiver_id", to.id)
                        .put("ciphertext", m.getString("ciphertext")).put("delivered", false).put("seen", false).put("created_at", at)
                        .put("message_type", type).put("attachment_path", p.opt("attachmentPath")).put("attachment_size", p.opt("attachmentSize"))
                        .put("protocol_version", p.optInt("protocolVersion", 3)).put("ratchet_envelope", m.opt("ratchetEnvelope"))
                        .put("sender_device_id", s.dev).put("ref_id", ref);
                if (pass == 1 && !opaque) row.put("sync_peer_id", to.id);
                deliver(pass == 0 ? to.id : s.u.id, m.getInt("deviceId"), row, pass == 0 ? s.u.id : null);
            }
        }
        return new JSONObject().put("message", new JSONObject().put("id", ref).put("ref_id", ref).put("created_at", at));
    }
}
