/*
 * Answers the app's HTTP calls from the in-memory Store: HTTPS on loopback for discovery, sign-up,
 * password reset, account applications, directory data and file transfer, plus a plain-HTTP port
 * for firmware checks. handle() merges the query string and any form body into one map, then
 * dispatches by path while holding the Store's monitor, the same lock the XMPP side takes.
 * Sign-up, reset and application each take two calls tied together by a reqid from newPending. The
 * code is never sent anywhere; it only appears in Main.log, so a test reads it there and posts it
 * back.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * Stand-in app server for tests, over HTTPS on 127.0.0.1: the discovery document, the /app/...
 * endpoints the app calls (login-name lookup, departments, sign-up and password reset with SMS
 * codes that are printed on the console instead of sent, account applications, log collection,
 * conference members, upgrade check, link previews of loopback pages) and file upload/download,
 * all answered from the Store.
 */
final class Http {

    private final Store store;
    private final int port;
    private final int xmppPort;
    private final int httpPort;
    /** The video-conference provider that discovery names: "mcu" (SIP MCU, default) or "three" (3tee), by -Dstandin.videoProvider. */
    private static final String VIDEO_PROVIDER = System.getProperty("standin.videoProvider", "mcu");

    Http(Store store, int port, int xmppPort, int httpPort) {
        this.store = store;
        this.port = port;
        this.xmppPort = xmppPort;
        this.httpPort = httpPort;
    }

    void start(SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                Main.log("http " + ex.getRequestURI() + " failed: " + e);
                // Any exception becomes a 500 whose body is the exception's text, and the finally
                // closes the exchange whatever happened.
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
            } finally {
                ex.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        startPlain();
    }

    /**
     * The app server's plain-HTTP port: the key firmware check (/app/firmware/upgrade?device_type=Bluetooth&module=..
     * &current_version=..) answers the newest image of the module that the seed's "firmware" holds, and
     * /app/firmware/image serves that image (its bytes are the module's name and version).
     */
    private void startPlain() throws IOException {
        com.sun.net.httpserver.HttpServer plain = com.sun.net.httpserver.HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 50);
        plain.createContext("/app/firmware/", ex -> {
            try {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                Main.log("http(plain) " + ex.getRequestURI());
                JSONObject fw = store.seed.getJSONObject("firmware").getJSONObject(q.get("module"));
                if (fw == null) {
                    send(ex, 404, "text/plain", new byte[0], null);
                } else if (ex.getRequestURI().getPath().equals("/app/firmware/image")) {
                    send(ex, 200, "application/octet-stream", image(q.get("module"), fw), q.get("module") + ".bin");
                } else if (fw.getString("version").equals(q.get("current_version"))) {
                    json(ex, obj("result_code", 1, "description", "no newer version"));
                } else {
                    json(ex, obj("result_code", 0, "info", obj("version", fw.getString("version"),
                            "md5", XmppServer.hex(java.security.MessageDigest.getInstance("MD5").digest(image(q.get("module"), fw))),
                            "firmware_url", "http://127.0.0.1:" + httpPort + "/app/firmware/image?module=" + q.get("module"),
                            "create_date", fw.getLongValue("date"))));
                }
            } catch (Exception e) {
                Main.log("http(plain) " + ex.getRequestURI() + " failed: " + e);
                send(ex, 500, "text/plain", new byte[0], null);
            } finally {
                ex.close();
            }
        });
        plain.start();
    }

    private static byte[] image(String module, JSONObject fw) {
        return ("firmware " + module + " " + fw.getString("version")).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data, String fileName) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (fileName != null) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + fileName);
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void json(HttpExchange ex, Object o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static JSONObject result(int code, String description) {
        JSONObject o = new JSONObject();
        o.put("return_code", code);
        o.put("description", description);
        return o;
    }

    /** Parts of a multipart/form-data body: name to {filename, bytes}. */
    private static Map<String, Object[]> multipart(HttpExchange ex, byte[] body) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!m.find()) {
            return parts;
        }
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                parts.put(name.group(1), new Object[]{file.find() ? file.group(1) : null,
                        Arrays.copyOfRange(body, headEnd + 4, next - 2)});
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, Object[]> parts, String name) {
        Object[] p = parts.get(name);
        return p == null ? null : new String((byte[]) p[1], StandardCharsets.UTF_8);
    }

    private JSONObject discovery() {
        JSONObject d = new JSONObject(true);
        d.put("xmpp", obj("ip", "127.0.0.1", "domain", store.domain, "port", xmppPort));
        // SIP is fixed at port 5060 with no TLS port and no STUN, whatever the seed holds.
        d.put("sip", obj("ip", "127.0.0.1", "domain", store.domain, "port", 5060, "tls_port", 0, "use_stun", false));
        d.put("appserver", obj("ip", "127.0.0.1", "port", port, "http_port", httpPort));
        d.put("cloudfs", obj("cloudfstype", "seaweedfs"));
        d.put("serverinfo", obj("id", "standin", "name", "Stand-in server", "description", "local test server", "logo_url", ""));
        d.put("functioninfo", obj("smsmessage", true, "pushmessage", false, "videomcu", true, "top_article", !store.articles.isEmpty(),
                "ldap", false, "register_user", true, "videomcu_provider", VIDEO_PROVIDER));
        // video conferences: the SIP MCU (no MCU runs here; the pjsua2 stand-in has no media), or the 3tee service
        d.put("mcu", obj("ip", "127.0.0.1", "domain", store.domain, "port", "5060"));
        if ("three".equals(VIDEO_PROVIDER)) {
            d.put("three", obj("ip", "127.0.0.1", "domain", store.domain, "port", 7000, "ka", "standin-ka", "ks", "standin-ks"));
        }
        String pages = "https://127.0.0.1:" + port + "/app/page/";
        d.put("product_info", obj("agreement_url", pages + "agreement", "android_how_to_use_url", pages + "howtouse",
                "provider_name", "Stand-in server", "provider_shortname", "Stand-in", "product_name", "Secure messaging",
                "product_type", "standin", "official_url", pages + "agreement"));
        return d;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private Store.Pending newPending(String kind, String name) {
        Store.Pending p = new Store.Pending();
        p.kind = kind;
        p.name = name;
        p.code = store.newCode();
        String reqid = store.newId();
        store.pending.put(reqid, p);
        if (name != null) {
            Main.log("SMS code for " + kind + " of " + name + ": " + p.code + " (reqid " + reqid + ")");
        }
        return p;
    }

    private static String reqid(Store store, Store.Pending p) {
        for (Map.Entry<String, Store.Pending> e : store.pending.entrySet()) {
            if (e.getValue() == p) {
                return e.getKey();
            }
        }
        return null;
    }

    private Store.User byAnyName(String key) {
        for (Store.User u : store.users.values()) {
            if (key != null && (key.equals(u.name) || key.equals(u.akeyid) || key.equals(u.phone))) {
                return u;
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        byte[] body = body(ex);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            q.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        String token = ex.getRequestHeaders().getFirst("X-Access-Token");
        Main.log("http " + ex.getRequestMethod() + " " + path);
        if ("/app/parse_content_url".equals(path)) { // outside the store's lock: the page may be one of this server's own
            json(ex, preview(q.get("content_url")));
            return;
        }
        synchronized (store) {
            // Only the upload path needs a token; every other path here, /admin/workspace
            // included, answers without one.
            String me = token == null ? null : store.tokens.get(token);
            if (path.startsWith("/app/seaweedfsupload/")) {
                if (me == null) {
                    send(ex, 401, "text/plain", new byte[0], null);
                    return;
                }
                upload(ex, path.substring("/app/seaweedfsupload/".length()), "true".equals(q.get("cm")), body);
                return;
            }
            switch (path) {
                case "/app/get_server_https":
                    json(ex, discovery());
                    return;
                case "/app/get_user": {
                    Store.User u = byAnyName(q.get("key"));
                    // The key may be the name, the ID or the phone, and the password is compared
                    // as stored, in plain text.
                    if (u == null || !u.password.equals(q.get("passwd"))) {
                        json(ex, result(1, "wrong ID or password"));
                    } else {
                        JSONObject o = result(0, "success");
                        o.put("user_name", u.name);
                        json(ex, o);
                    }
                    return;
                }
                case "/app/getdepartments": {
                    JSONArray a = new JSONArray();
                    for (Object o : store.seed.getJSONArray("departments")) {
                        JSONObject d = (JSONObject) o;
                        long n = 0;
                        for (Store.User u : store.users.values()) {
                            n += u.department == d.getLongValue("id") ? 1 : 0;
                        }
                        a.add(obj("department_id", d.getString("id"), "name", d.getString("name"),
                                "parent_department_id", d.getString("parent"), "count", n,
                                "priority", d.getLongValue("id"), "is_virtual", false));
                    }
                    json(ex, a);
                    return;
                }
                case "/app/seaweedfsdownload": {
                    byte[] data = store.files.get(q.get("fid"));
                    if (data == null) {
                        send(ex, 404, "text/plain", new byte[0], null);
                    } else {
                        send(ex, 200, "application/octet-stream", data, store.fileNames.get(q.get("fid")));
                    }
                    return;
                }
                case "/app/register_user":
                    if ("GET".equals(ex.getRequestMethod())) {
                        String name = q.get("username");
                        if (name == null || name.isEmpty() || store.users.containsKey(name)) {
                            json(ex, result(1, "user exists"));
                        } else {
                            JSONObject o = result(0, "success");
                            o.put("reqid", reqid(store, newPending("register", name)));
                            json(ex, o);
                        }
                    } else {
                        Store.Pending p = store.pending.get(q.get("reqid"));
                        if (p == null || !p.verified || !"register".equals(p.kind) || store.users.containsKey(p.name)) {
                            json(ex, result(1, "sms code not verified"));
                            return;
                        }
                        String nick = q.get("nickname") != null ? q.get("nickname") : q.get("name");
                        // The phone is the name without a leading u; for example, u12345 gives
                        // 12345.
                        String phone = p.name.startsWith("u") ? p.name.substring(1) : p.name;
                        store.addUser(p.name, q.get("password"), nick, phone).sex = "female".equals(q.get("sex")) ? Akeychat.Sex.Female : Akeychat.Sex.Male;
                        store.pending.remove(q.get("reqid"));
                        json(ex, result(0, "success"));
                    }
                    return;
                case "/app/register_verify_smscode": {
                    Store.Pending p = store.pending.get(q.get("reqid"));
                    boolean ok = p != null && p.code.equals(q.get("smscode"));
                    if (ok) {
                        p.verified = true;
                    }
                    json(ex, ok ? result(0, "success") : result(1, "wrong sms code"));
                    return;
                }
                case "/app/reset_pwd_req": {
                    // a GET asks for a request id; the POST of it with the user name sends the code
                    if ("GET".equals(ex.getRequestMethod())) {
                        JSONObject o = result(0, "success");
                        // The GET makes a code with no user, so nothing is logged until the POST
                        // names the user and logs that same code.
                        o.put("reqid", reqid(store, newPending("reset", null)));
                        json(ex, o);
                        return;
                    }
                    Store.Pending p = store.pending.get(q.get("reqid"));
                    Store.User u = byAnyName(q.get("username"));
                    if (p == null || u == null) {
                        json(ex, result(1, "user is not registered"));
                    } else {
                        p.name = u.name;
                        Main.log("SMS code for reset of " + u.name + ": " + p.code + " (reqid " + q.get("reqid") + ")");
                        json(ex, result(0, "success"));
                    }
                    return;
                }
                case "/app/reset_pwd_submit": {
                    Store.Pending p = store.pending.get(q.get("reqid"));
                    if (p == null || !"reset".equals(p.kind) || p.name == null || !p.code.equals(q.get("smscode")) || q.get("password") == null) {
                        json(ex, result(1, "wrong sms code"));
                    } else {
                        store.users.get(p.name).password = q.get("password");
                        store.pending.remove(q.get("reqid"));
                        json(ex, result(0, "success"));
                    }
                    return;
                }
                case "/app/applyuser":
                    if ("GET".equals(ex.getRequestMethod())) {
                        JSONObject o = result(0, "success");
                        o.put("reqid", reqid(store, newPending("apply", q.get("phonenumber"))));
                        json(ex, o);
                    } else {
                        Map<String, Object[]> parts = multipart(ex, body);
                        Store.Pending p = store.pending.get(text(parts, "reqid"));
                        if (p == null || !p.code.equals(text(parts, "smscode"))) {
                            json(ex, result(1, "wrong sms code"));
                            return;
                        }
                        // Applications are stored as applying, and nothing in this class changes
                        // that status; sex is only logged, not kept.
                        store.applications.add(obj("phonenumber", p.name, "id_card", text(parts, "id_card"),
                                "name", text(parts, "name"), "status", "applying", "suggest", "",
                                "request_timestamp", System.currentTimeMillis()));
                        Main.log("account application of " + p.name + ": sex " + text(parts, "sex"));
                        store.pending.remove(text(parts, "reqid"));
                        json(ex, result(0, "success"));
                    }
                    return;
                case "/app/queryapplyuserrequest": {
                    JSONArray items = new JSONArray();
                    for (JSONObject a : store.applications) {
                        if (a.getString("phonenumber").equals(q.get("phonenumber"))
                                && (q.get("id_card") == null || q.get("id_card").equals(a.getString("id_card")))) {
                            items.add(obj("name", a.get("name"), "status", a.get("status"), "suggest", a.get("suggest"),
                                    "request_timestamp", a.get("request_timestamp")));
                        }
                    }
                    JSONObject o = result(0, "success");
                    o.put("apply_items", items);
                    json(ex, o);
                    return;
                }
                case "/app/log/collect_result":
                    // The collected log is only reported on the console; its URL is not fetched.
                    Main.log("log collect " + q.get("collect_id") + ": " + q.get("status") + " " + q.get("logurl"));
                    json(ex, result(0, "success"));
                    return;
                case "/app/get_openmcu_members": {
                    List<String> parties = store.calls.get(q.get("callId"));
                    JSONObject o = parties == null ? result(1, "no such call") : result(0, "success");
                    JSONArray members = new JSONArray();
                    for (String m : parties == null ? new ArrayList<String>() : parties) {
                        members.add(store.users.get(m).phone); // the conference knows parties by their SIP number
                    }
                    o.put("members", members);
                    json(ex, o);
                    return;
                }
                case "/app/query_appinfo": { // a partner app that may share into chats, as the seed lists it
                    JSONObject o = result(1, "no such app");
                    for (Object a : store.seed.getJSONArray("partners")) {
                        if (((JSONObject) a).getString("app_id").equals(q.get("app_id"))) {
                            o = result(0, "success");
                            o.putAll((JSONObject) a);
                        }
                    }
                    json(ex, o);
                    return;
                }
                // This HTTPS route always says there is no newer version; only the plain port
                // compares versions.
                case "/app/firmware/upgrade":
                    json(ex, obj("result_code", 1, "description", "no newer version"));
                    return;
                case "/admin/workspace": // the operator opens or closes the workspace, as on a server's console
                    store.seed.getJSONObject("workspace").put("funcOpen", "true".equals(q.get("open")));
                    store.settingsVersion++;
                    json(ex, result(0, "success"));
                    return;
                case "/app/page/agreement": // the small local pages that discovery's product_info names
                case "/app/page/howtouse": {
                    String title = path.endsWith("agreement") ? "User agreement" : "How to use";
                    String text = path.endsWith("agreement") ? "Messages stay between the people who exchange them; the server keeps only what it must deliver."
                            : "Sign in with your account, pick a contact and start a chat.";
                    send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>" + title
                            + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8), null);
                    return;
                }
                default:
                    send(ex, 404, "text/plain", new byte[0], null);
            }
        }
    }

    /** Title of a page on this machine; other hosts can't be reached from here. */
    private static JSONObject preview(String url) {
        try {
            URL u = new URL(url);
            if (!"127.0.0.1".equals(u.getHost()) && !"localhost".equals(u.getHost())) {
                return result(1, "host not reachable");
            }
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                // Reading stops once about 1 MiB is held, so a longer page is cut off and its
                // title must fall within that part.
                while ((n = in.read(buf)) > 0 && out.size() < 1 << 20) {
                    out.write(buf, 0, n);
                }
            }
            Matcher m = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE)
                    .matcher(new String(out.toByteArray(), StandardCharsets.UTF_8));
            JSONObject o = result(0, "success");
            o.put("article_info", obj("title", m.find() ? m.group(1).trim() : url, "title_img_url", "",
                    "description", "", "content_url", url));
            return o;
        } catch (Exception e) {
            return result(1, "fetch failed: " + e.getMessage());
        }
    }

    /** A whole file or one chunk under fid; with cm the part is a manifest that joins chunks. */
    private void upload(HttpExchange ex, String fid, boolean manifest, byte[] body) throws IOException {
        Map<String, Object[]> parts = multipart(ex, body);
        Object[] file = parts.get("file");
        if (file == null) {
            json(ex, result(1, "no file part"));
            return;
        }
        byte[] data = (byte[]) file[1];
        String name = (String) file[0];
        if (manifest) {
            JSONObject m = JSONObject.parseObject(new String(data, StandardCharsets.UTF_8));
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (Object o : m.getJSONArray("chunks")) {
                // Chunks are taken out of the store as they are joined, in manifest order, so the
                // joined file replaces them under the manifest's fid.
                byte[] chunk = store.files.remove(((JSONObject) o).getString("fid"));
                if (chunk == null) {
                    json(ex, result(1, "missing chunk"));
                    return;
                }
                all.write(chunk);
            }
            data = all.toByteArray();
            name = m.getString("name");
        }
        store.files.put(fid, data);
        store.fileNames.put(fid, name == null ? fid : name);
        json(ex, obj("name", name, "size", data.length));
    }
}
