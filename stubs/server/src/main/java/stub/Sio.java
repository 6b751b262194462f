// Stand-in for the app's server, for local runs and tests: Engine.IO v4 long-polling and Socket.IO v4 packets.
package stub;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

final class Sio {
    static final int PING_MS = 25000, TIMEOUT_MS = 20000;

    interface Handler {
        Object connect(Conn c, JSONObject auth);
        void event(Conn c, String name, JSONArray args, Integer ackId);
        void closed(Conn c);
    }

    static final class Conn {
        final String sid = UUID.randomUUID().toString();
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        volatile long seen = System.currentTimeMillis();
        volatile boolean open = true, joined;
        Object session;

        void emit(String event, Object... args) {
            JSONArray a = new JSONArray().put(event);
            for (Object o : args) a.put(o);
            out.add("42" + a);
        }

        void ack(int id, Object... args) {
            JSONArray a = new JSONArray();
            for (Object o : args) a.put(o);
            out.add("43" + id + a);
        }

        void kick() { out.add("41"); }
    }

    final Map<String, Conn> conns = new ConcurrentHashMap<>();
    final Handler h;

    Sio(Handler h) {
        this.h = h;
        Thread t = new Thread(() -> {
            while (true) {
                try { Thread.sleep(PING_MS); } catch (InterruptedException e) { return; }
                long now = System.currentTimeMillis();
                for (Conn c : conns.values()) {
                    // Closes after 65 seconds with no request of any kind (25000 plus twice 20000
                    // ms), whereas a standard Engine.IO server closes when no pong arrives within
                    // pingTimeout of a ping.
                    if (now - c.seen > PING_MS + TIMEOUT_MS * 2L) close(c);
                    else c.out.add("2");
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    void close(Conn c) {
        if (conns.remove(c.sid) == null) return;
        c.open = false;
        c.out.add("1");
        if (c.joined) h.closed(c);
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = Server.query(ex.getRequestURI().getRawQuery());
        String sid = q.get("sid");
        if (!"4".equals(q.get("EIO")) || !"polling".equals(q.get("transport"))) { reply(ex, 400, "{\"code\":0,\"message\":\"Transport unknown\"}"); return; }
        if (sid == null) {
            Conn c = new Conn();
            conns.put(c.sid, c);
            // Offers no transport upgrades, so clients stay on long-polling, unlike a standard
            // Engine.IO server, which offers websocket.
            reply(ex, 200, "0" + new JSONObject().put("sid", c.sid).put("upgrades", new JSONArray())
                    .put("pingInterval", PING_MS).put("pingTimeout", TIMEOUT_MS).put("maxPayload", 10_000_000));
            return;
        }
        Conn c = conns.get(sid);
        if (c == null) { reply(ex, 400, "{\"code\":1,\"message\":\"Session ID unknown\"}"); return; }
        c.seen = System.currentTimeMillis();
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(ex, 200, "ok");
            for (String p : body.split("\u001e")) if (!p.isEmpty()) packet(c, p);
            return;
        }
        StringBuilder sb = new StringBuilder();
        try {
            String first = c.out.poll(PING_MS, TimeUnit.MILLISECONDS);
            if (first != null) {
                sb.append(first);
                for (String s; (s = c.out.poll()) != null; ) sb.append('\u001e').append(s);
            }
        } catch (InterruptedException ignored) { }
        if (sb.length() == 0) sb.append(c.open ? "6" : "1");
        reply(ex, 200, sb.toString());
    }

    private void packet(Conn c, String p) {
        switch (p.charAt(0)) {
            case '1' -> close(c);
            case '4' -> socketPacket(c, p.substring(1));
            default -> { }
        }
    }

    private void socketPacket(Conn c, String p) {
        if (p.isEmpty()) return;
        char type = p.charAt(0);
        int i = 1;
        // The namespace is skipped, so every namespace reaches the same handler as the main one,
        // unlike Socket.IO, which keeps namespaces apart.
        if (i < p.length() && p.charAt(i) == '/') { int k = p.indexOf(',', i); i = k < 0 ? p.length() : k + 1; }
        int s = i;
        while (i < p.length() && Character.isDigit(p.charAt(i))) i++;
        Integer ackId = i > s ? Integer.valueOf(p.substring(s, i)) : null;
        String data = p.substring(i);
        try {
            switch (type) {
                case '0' -> {
                    Object session = h.connect(c, data.isEmpty() ? new JSONObject() : new JSONObject(data));
                    if (session == null) { c.out.add("44" + new JSONObject().put("message", "Autentificare eșuată")); return; }
                    c.session = session;
                    // Under the handler's lock: no other connection's event sees this one connected before it is registered.
                    synchronized (h) {
                        c.out.add("40" + new JSONObject().put("sid", c.sid));
                        c.joined = true;
                        h.event(c, "$connect", new JSONArray(), null);
                    }
                }
                case '1' -> close(c);
                case '2' -> {
                    if (!c.joined) return;
                    JSONArray a = new JSONArray(data);
                    String name = a.getString(0);
                    a.remove(0);
                    h.event(c, name, a, ackId);
                }
                // Client acks (type 3) and binary packets are dropped here, which a Socket.IO
                // server would deliver.
                default -> { }
            }
        } catch (RuntimeException e) {
            System.err.println("socket packet failed: " + e);
        }
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
