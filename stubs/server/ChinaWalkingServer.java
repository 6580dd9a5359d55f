// Stand-in for the app's own server (groups and shared routes under /cr/jspp/, the Qiniu upload token,
// feedback) and for Qiniu's upload and image hosts. State is kept in memory and served on 127.0.0.1;
// the app's hosts stay as they are and reach it through the JVM's http.proxyHost/http.proxyPort.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ChinaWalkingServer implements HttpHandler {

    private final HttpServer http;
    private final Map<Long, JSONObject> groups = new LinkedHashMap<>();          // sgid -> group as built
    private final Map<Long, Map<String, String>> members = new HashMap<>();      // sgid -> aid -> nickname
    private final Map<Long, JSONObject> routes = new LinkedHashMap<>();          // srid -> route as uploaded
    private final Map<Long, TreeMap<Long, Long>> shares = new HashMap<>();       // sgid (0 = all) -> sht -> srid
    private final Map<Long, Set<String>> stars = new HashMap<>();                // srid -> aids
    private final List<JSONObject> reviews = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, byte[]> objects = new HashMap<>();                 // Qiniu key -> file
    private final byte[] secret = new byte[20];
    private long lastSgid = 100, lastSrid = 1000, lastReqid;

    private ChinaWalkingServer(int port) throws IOException {
        new SecureRandom().nextBytes(secret);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
    }

    public static ChinaWalkingServer start(int port) throws IOException {
        ChinaWalkingServer server = new ChinaWalkingServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // Sends this JVM's plain-HTTP requests, whatever their host, to the server on 127.0.0.1:port.
    public static void pointJvmAt(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.clearProperty("http.nonProxyHosts");
    }

    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    public static void main(String[] args) throws IOException {
        ChinaWalkingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("ChinaWalkingServer on 127.0.0.1:" + server.port()
                + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port() + ")");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        // A request through the proxy setting comes in absolute form: the URI then carries the host.
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = uri.getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (host.startsWith("images.")) {
                byte[] image = objects.get(path.substring(1));
                if (image == null) {
                    send(ex, 404, "application/json", "{\"error\":\"no such file\"}".getBytes());
                } else {
                    // Every object is served as image/jpeg, whatever was uploaded; Qiniu serves
                    // the mime type stored with the file.
                    send(ex, 200, "image/jpeg", image);
                }
            } else if (path.equals("/") && ex.getRequestMethod().equals("POST")) {
                upload(ex, body);
            } else {
                Object reply = api(path, query(uri.getRawQuery()), new String(body, StandardCharsets.UTF_8));
                if (reply == null) {
                    send(ex, 404, "text/plain", ("no such path " + path).getBytes());
                } else {
                    send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object api(String path, Map<String, String> q, String body) throws Exception {
        long now = System.currentTimeMillis();
        switch (path) {
            case "/cr/jspp/uploadGroupBuilding.jsp": {
                JSONObject g = JSON.parseObject(body);
                if (findGroup(g.getIntValue("atp"), g.getString("gno")) != null) {
                    return reply(0, 0, null);
                }
                long sgid = ++lastSgid;
                g.put("sgid", sgid);
                g.put("mkt", now);
                groups.put(sgid, g);
                members.put(sgid, new HashMap<>(Collections.singletonMap(g.getString("aid"), g.getString("mnm"))));
                return reply(0, 1, String.valueOf(sgid)).fluentPut("ltm", now);
            }
            case "/cr/jspp/uploadGroupJoining2.jsp": {
                JSONObject j = JSON.parseObject(body);
                JSONObject g = findGroup(j.getIntValue("atp"), j.getString("gno"));
                if (g == null || !Objects.equals(g.getString("pwd"), j.getString("pwd"))) {
                    return reply(0, 10, "No such group or wrong password");
                }
                Map<String, String> m = members.get(g.getLong("sgid"));
                if (m.containsKey(j.getString("aid"))) {
                    return reply(0, 0, null);
                }
                m.put(j.getString("aid"), j.getString("mnm"));
                JSONObject out = new JSONObject().fluentPut("sgid", g.get("sgid")).fluentPut("gnm", g.get("gnm"))
                        .fluentPut("gno", g.get("gno")).fluentPut("atp", g.get("atp"));
                return reply(0, 1, out.toJSONString());
            }
            case "/cr/jspp/getSharedRoutes.jsp": {
                long gi = Long.parseLong(q.get("gi")), st = Long.parseLong(q.get("st"));
                NavigableMap<Long, Long> newer = shares.getOrDefault(gi, new TreeMap<>()).tailMap(st, false);
                if (st == 0) {
                    newer = newer.descendingMap();
                }
                JSONArray list = new JSONArray();
                for (Map.Entry<Long, Long> e : newer.entrySet()) {
                    JSONObject r = counted(e.getValue());
                    r.remove("pts");
                    r.remove("mkl");
                    r.remove("phl");
                    list.add(r.fluentPut("sgid", gi).fluentPut("sht", e.getKey()));
                }
                return reply(0, list.size(), list.toJSONString());
            }
            case "/cr/jspp/getStarsReviews.jsp": {
                JSONArray list = new JSONArray();
                for (long srid : shares.getOrDefault(Long.parseLong(q.get("gi")), new TreeMap<>()).values()) {
                    JSONObject r = counted(srid);
                    list.add(new JSONObject().fluentPut("sid", srid).fluentPut("str", r.get("sta"))
                            .fluentPut("rvw", r.get("rvw")).fluentPut("shr", r.get("shr")));
                }
                return reply(0, list.size(), list.toJSONString());
            }
            case "/cr/jspp/getSharedRouteDetail.jsp": {
                long ri = Long.parseLong(q.get("ri"));
                if (!routes.containsKey(ri)) {
                    return reply(0, 0, "");
                }
                JSONObject r = counted(ri);
                if (r.get("mkl") == null) {
                    r.put("mkl", new JSONArray());
                }
                // The photo was uploaded under aid/<take time>, which is the path the app asks the image host for.
                JSONArray photos = new JSONArray();
                if (r.getJSONArray("phl") != null) {
                    for (Object p : r.getJSONArray("phl")) {
                        JSONObject photo = new JSONObject((JSONObject) p);
                        photos.add(photo.fluentPut("pth", String.valueOf(photo.getLongValue("tkt"))));
                    }
                }
                r.put("phl", photos);
                return reply(0, 1, r.toJSONString());
            }
            case "/cr/jspp/uploadGroupRouteStar.jsp": {
                long ri = Long.parseLong(q.get("ri"));
                if (!routes.containsKey(ri)) {
                    return reply(1, 0, "No such route");
                }
                Set<String> s = stars.computeIfAbsent(ri, k -> new HashSet<>());
                if ("1".equals(q.get("st"))) {
                    s.add(q.get("ai"));
                } else if ("-1".equals(q.get("st"))) {
                    s.remove(q.get("ai"));
                }
                return reply(0, 1, null);
            }
            case "/cr/jspp/uploadGroupRouteReview.jsp": {
                JSONObject rv = JSON.parseObject(body);
                if (!routes.containsKey(rv.getLongValue("sid"))) {
                    return reply(1, 0, "No such route");
                }
                reviews.add(rv);
                return reply(0, 1, null);
            }
            case "/cr/jspp/uploadRouteToShare.jsp": {
                JSONObject r = JSON.parseObject(body);
                long srid = ++lastSrid;
                routes.put(srid, r.fluentPut("srid", srid));
                return reply(0, 1, String.valueOf(srid));
            }
            case "/cr/jspp/shareRouteWithGroup.jsp": {
                long ri = Long.parseLong(q.get("ri")), gi = Long.parseLong(q.get("gi"));
                if (!routes.containsKey(ri) || (gi != 0 && !groups.containsKey(gi))) {
                    return reply(1, 0, "No such route or group");
                }
                TreeMap<Long, Long> s = shares.computeIfAbsent(gi, k -> new TreeMap<>());
                if (s.containsValue(ri)) {
                    return reply(0, 0, null);
                }
                // Share times are unique within a group, so that none of them hides another.
                s.put(s.isEmpty() ? now : Math.max(now, s.lastKey() + 1), ri);
                return reply(0, 1, null);
            }
            case "/cr/jspp/getSharedRouteReviews.jsp": {
                long ri = Long.parseLong(q.get("ri")), mt = Long.parseLong(q.get("mt"));
                JSONArray list = new JSONArray();
                for (JSONObject rv : reviews) {
                    if (rv.getLongValue("sid") == ri && rv.getLongValue("mkt") > mt) {
                        list.add(rv);
                    }
                }
                list.sort((a, b) -> Long.compare(((JSONObject) a).getLongValue("mkt"), ((JSONObject) b).getLongValue("mkt")));
                return reply(0, list.size(), list.toJSONString());
            }
            case "/cr/jspp/renameSharedRoute.jsp": {
                JSONObject r = routes.get(Long.parseLong(q.get("ri")));
                if (r == null || !Objects.equals(r.getString("aid"), q.get("im"))) {
                    return reply(0, 0, null);
                }
                r.fluentPut("rnm", q.get("nm")).fluentPut("dsc", q.get("dc")).fluentPut("rtp", Integer.parseInt(q.get("tp")));
                return reply(0, 1, null);
            }
            case "/cr/jspp/qiniu/GetQiniuToken.jsp": {
                // accessKey:sign:policy, the policy naming a bucket and a deadline in unix seconds.
                String policy = b64(new JSONObject().fluentPut("scope", "chinawalking")
                        .fluentPut("deadline", now / 1000 + 3600).toJSONString().getBytes(StandardCharsets.UTF_8));
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(secret, "HmacSHA1"));
                String token = "chinawalking-local:" + b64(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8))) + ":" + policy;
                tokens.add(token);
                return new JSONObject().fluentPut("tk", token);
            }
            case "/z3/jsp2/androidFeedback.jsp":
                feedback.add(q);
                return new JSONObject().fluentPut("total", 1);
            default:
                return null;
        }
    }

    // Qiniu form upload: fields token and key, and the file in the part named file.
    private void upload(HttpExchange ex, byte[] body) throws Exception {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        ex.getResponseHeaders().set("X-Reqid", "cw" + (++lastReqid));
        // Only membership in tokens is checked; the deadline and scope in the policy are ignored,
        // whereas Qiniu rejects an expired token.
        if (parts.get("token") == null || !tokens.contains(new String(parts.get("token"), StandardCharsets.UTF_8))) {
            send(ex, 401, "application/json", "{\"error\":\"bad token\"}".getBytes());
            return;
        }
        byte[] file = parts.get("file");
        if (file == null) {
            send(ex, 400, "application/json", "{\"error\":\"file is empty\"}".getBytes());
            return;
        }
        // The hash is Qiniu's etag of a one-block file: 0x16 then the SHA-1 of the content.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(file);
        byte[] etag = new byte[21];
        etag[0] = 0x16;
        System.arraycopy(sha1, 0, etag, 1, 20);
        String hash = b64(etag);
        String key = parts.get("key") == null ? hash : new String(parts.get("key"), StandardCharsets.UTF_8);
        objects.put(key, file);
        send(ex, 200, "application/json", new JSONObject().fluentPut("key", key).fluentPut("hash", hash)
                .toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject findGroup(int atp, String gno) {
        for (JSONObject g : groups.values()) {
            if (gno != null && !gno.isEmpty() && g.getIntValue("atp") == atp && gno.equals(g.getString("gno"))) {
                return g;
            }
        }
        return null;
    }

    // A copy of a stored route with its counters worked out from the stars, reviews and shares.
    private JSONObject counted(long srid) {
        JSONObject r = new JSONObject(new LinkedHashMap<>(routes.get(srid)));
        int nReviews = 0, nShares = 0;
        for (JSONObject rv : reviews) {
            nReviews += rv.getLongValue("sid") == srid ? 1 : 0;
        }
        for (TreeMap<Long, Long> s : shares.values()) {
            nShares += s.containsValue(srid) ? 1 : 0;
        }
        return r.fluentPut("sta", stars.getOrDefault(srid, Collections.emptySet()).size())
                .fluentPut("rvw", nReviews).fluentPut("shr", nShares);
    }

    private static JSONObject reply(int err, int rno, String msg) {
        return new JSONObject(new LinkedHashMap<>()).fluentPut("err", err).fluentPut("rno", rno).fluentPut("msg", msg);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
