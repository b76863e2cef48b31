/*
 * Each exchange is read whole, routed by its path under the server's lock, and answered with JSON,
 * raw bytes, a 206 part or a 404, while a RuntimeException becomes a 500. A login hands out a
 * session id that later /api calls send in the PRESSROUTERPHPSESSID cookie. The sdk and uploaddata
 * paths instead need a token from /loginapi/1.0/sdk/authorize in their query. Only the constructor
 * seeds accounts, each with a fresh user_id.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's server, which can't be had: a small JDK HTTP server written for this app, with only
 * the calls the app makes. It keeps what it is sent (accounts, sessions, SMS codes, images, uploads,
 * bindings, followers) in memory and answers from that and from its data file (server-data.json: videos,
 * institutions, versions, the auth app id and the files to download). SMS codes are written to its log, as
 * a gateway would send them. Replies use the app's envelope {errorCode, errorMessage, data}.
 *
 * Every port ("ports": the CDN's 443, 8086 and 10080) speaks https with a certificate for "tlsHosts" made at
 * start; the JVM that starts the server trusts it, and its log names the trust store for another JVM
 * (-Djavax.net.ssl.trustStore).
 *
 * Start alone: java -cp stubs/server/target/classes:<gson.jar> stub.server.StubServer
 * The app's host names point at this machine through stubs/hosts (-Djdk.net.hosts.file).
 */
public class StubServer {

    public static final String SESSION_COOKIE = "PRESSROUTERPHPSESSID";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static StubServer shared;

    private final JsonObject config;
    private final List<HttpServer> servers = new ArrayList<>();
    private final Random random = new Random();
    /**
     * One counter supplies user ids, image names, follower ids and upload ids, so numbers never
     * repeat across kinds; seeded accounts take 1000, 1001 and so on.
     */
    private int nextId = 1000;

    final Map<String, JsonObject> accounts = new LinkedHashMap<>();      // username -> account
    final Map<String, String> sessions = new HashMap<>();                  // session id -> username
    final Map<String, String> smsCodes = new HashMap<>();                  // phone -> code
    final List<String> log = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();                    // image name -> bytes
    final Map<String, Long> tokens = new HashMap<>();                      // token -> expiry (ms)
    final List<JsonObject> bindings = new ArrayList<>();                   // {userId, userPhone, serialNum, instId}
    final List<JsonObject> followers = new ArrayList<>();                  // {owner, id, nick_name, headurl, state, time_bind}
    final List<JsonObject> uploads = new ArrayList<>();                    // users/upload_data records
    final List<JsonObject> uploads2 = new ArrayList<>();                   // insertUploadData2 records

    public StubServer(JsonObject config) {
        this.config = config;
        JsonArray given = config.has("accounts") ? config.getAsJsonArray("accounts") : new JsonArray();
        for (JsonElement e : given) {
            JsonObject account = e.getAsJsonObject().deepCopy();
            account.addProperty("user_id", String.valueOf(nextId++));
            accounts.put(account.get("username").getAsString(), account);
        }
    }

    public static JsonObject defaultConfig() {
        InputStream in = StubServer.class.getResourceAsStream("/server-data.json");
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The server the tests share: started once in the JVM on the ports the app names. */
    public static synchronized StubServer shared() throws IOException {
        // Synchronized so that tests calling this together start the ports only once; a second
        // start on the same ports would fail to bind.
        if (shared == null) {
            shared = new StubServer(defaultConfig());
            shared.start();
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        new StubServer(defaultConfig()).start();
        System.out.println("[server] ready");
    }

    public void start() throws IOException {
        startTls(config.getAsJsonArray("ports"));
    }

    /**
     * https on every port: a key pair for the "tlsHosts" names made by the JDK's keytool at start, an
     * HttpsServer with it on each port, and this JVM made to trust it (the host's trust setting, not the app's).
     */
    private void startTls(JsonArray ports) throws IOException {
        try {
            Path dir = java.nio.file.Files.createTempDirectory("stub-server-tls");
            String keystore = dir.resolve("server.p12").toString();
            for (Path made : new Path[]{dir, dir.resolve("server.p12"), dir.resolve("truststore.p12")}) {
                made.toFile().deleteOnExit(); // removed at exit in the reverse order
            }
            char[] password = "stub-server".toCharArray();
            StringBuilder names = new StringBuilder("SAN=");
            for (JsonElement host : config.getAsJsonArray("tlsHosts")) {
                // A comma goes in only after the first name, because "SAN=" is 4 characters, so
                // hosts a and b give SAN=dns:a,dns:b.
                names.append(names.length() > 4 ? "," : "").append("dns:").append(host.getAsString());
            }
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + config.getAsJsonArray("tlsHosts").get(0).getAsString(), "-ext", names.toString(),
                    "-storetype", "PKCS12", "-keystore", keystore, "-storepass", new String(password))
                    .redirectErrorStream(true).start();
            String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
            // The output is read before waitFor, so a full pipe cannot hold keytool up; a non-zero
            // exit ends start with keytool's own text.
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, password);
            }
            // trusted before any SSLContext is made here: a provider may keep the default trust it first reads
            trust(keys.getCertificate("server"), dir.resolve("truststore.p12").toString());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            for (JsonElement port : ports) {
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port.getAsInt()), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(context));
                server.createContext("/", this::handle);
                server.setExecutor(Executors.newFixedThreadPool(4));
                server.start();
                servers.add(server);
            }
            log("https on " + ports + " for " + config.getAsJsonArray("tlsHosts") + ", trust store " + dir.resolve("truststore.p12"));
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** This JVM trusts the system's authorities and the certificate: its trust store setting and default SSLContext. */
    private static void trust(Certificate certificate, String path) throws IOException, GeneralSecurityException {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        char[] password = "changeit".toCharArray();
        java.io.File system = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toFile();
        // With no cacerts file the store loads empty, because load(null) creates a new store, so
        // only the stub's certificate is trusted.
        try (InputStream in = system.exists() ? new FileInputStream(system) : null) {
            trust.load(in, password);
        }
        trust.setCertificateEntry("stub-server", certificate);
        try (OutputStream out = new FileOutputStream(path)) {
            trust.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", path);
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(context);
        // HttpsURLConnection keeps its own default socket factory, so it is replaced as well as
        // SSLContext's default.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** What the server has logged: SMS codes sent, among others. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** The last SMS code sent to this phone, as its owner reads it from the message. */
    public synchronized String smsCodeSentTo(String phone) {
        return smsCodes.get(phone);
    }

    /** The data the server answers from (its data file as loaded), for whoever runs it to change. */
    public JsonObject data() {
        return config;
    }

    public synchronized JsonObject account(String username) {
        JsonObject account = accounts.get(username);
        return account == null ? null : account.deepCopy();
    }

    public synchronized List<JsonObject> uploads() {
        List<JsonObject> all = new ArrayList<>(uploads);
        all.addAll(uploads2);
        return all;
    }

    /** Lets the auth tokens given so far run out, as their lifetime passing would. */
    public synchronized void expireTokens() {
        tokens.replaceAll((token, expiry) -> 0L);
    }

    private synchronized void log(String line) {
        log.add(line);
        System.out.println("[server] " + line);
    }

    // ---------------------------------------------------------------------------------------------
    private void handle(HttpExchange ex) throws IOException {
        try {
            // Runs of slashes collapse first, so //api//login routes as /api/login.
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            Request req = new Request(ex, path);
            Object reply;
            synchronized (this) {
                // All maps and lists above are plain collections shared by the handler threads, so
                // every route runs under this one lock.
                reply = route(req);
            }
            if (reply instanceof byte[]) {
                send(ex, 200, "application/octet-stream", (byte[]) reply);
            } else if (reply instanceof Partial) {
                send(ex, 206, "application/octet-stream", ((Partial) reply).bytes);
            } else if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object route(Request r) {
        String p = r.path;
        switch (p) {
            case "/api/register": return register(r.json());
            case "/api/login": return login(r.json());
            // Removing an absent or null session changes nothing, so logout always answers
            // success.
            case "/api/logout": sessions.remove(r.session()); return ok(null);
            case "/api/users/editImage": return uploadImage(r, null);
            case "/api/users/uploadImage": return uploadImage(r, r.user());
            case "/api/users/edit": return editUser(r);
            case "/api/users/activation": return activation(r);
            case "/api/weixin/get_bind_list": return followerList(r);
            case "/api/weixin/reply_bind": return replyFollower(r);
            case "/stub/weixin/follow": return follow(r.json());
            case "/api/smscode": return smsCode(r.json().get("phone").getAsString(), true);
            case "/api/resetpassword": return resetPassword(r.json());
            case "/api/deleteuser/smscode": return deleteUserSmsCode(r.json());
            case "/api/deleteuser/remove": return removeUser(r.json());
            case "/api/users/upload_data": return uploadData(r);
            case "/api/users/down_data": return downData(r);
            case "/api/users/devicetoken": return ok(null);
            case "/api/video/videolist/psychology_jxb/":
            case "/api/video/videolist/psychology_jxb": return videoList();
            // Only the five token-checked paths below read the query token; the /api paths
            // identify the user by the session cookie.
            case "/loginapi/1.0/sdk/authorize": return authorize(r.form());
            case "/sdk/1.0/api/user/searchByBinding": return tokenChecked(r, () -> searchByBinding(r.form()));
            case "/sdk/1.0/api/user/activation": return tokenChecked(r, () -> bindInstitution(r.form()));
            case "/sdk/1.0/api/user/removeBinding": return tokenChecked(r, () -> removeBinding(r.form()));
            case "/uploaddata/1.0/getUploadDataListAll": return tokenChecked(r, () -> uploadDataList(r.form()));
            case "/uploaddata/2.0/insertUploadData2": return tokenChecked(r, () -> insertUploadData2(r));
            default:
        }
        // Prefix routes are tried only when no exact path matched, in this order; the rest of the
        // path is the id or name.
        if (p.startsWith("/api/users/basicInfo/")) return basicInfo(r, p.substring("/api/users/basicInfo/".length()));
        if (p.startsWith("/api/weixin/remove_bind/")) return removeFollower(r, p.substring("/api/weixin/remove_bind/".length()));
        if (p.startsWith("/api/video/videourlall/")) return videoUrl(p.substring("/api/video/videourlall/".length()));
        if (p.startsWith("/app/version/")) return version(p.substring("/app/version/".length()));
        if (p.startsWith("/public/upload/users/")) return images.get(p.substring("/public/upload/users/".length()));
        if (p.startsWith("/api/test/appupdate/")) return file(r, p.substring("/api/test/appupdate/".length()));
        if (p.startsWith("/00000app-res/res-pk/")) return file(r, p.substring("/00000app-res/res-pk/".length()));
        if (p.startsWith("/files/")) return file(r, p.substring("/files/".length()));
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // accounts and sessions

    private JsonObject register(JsonObject body) {
        String username = str(body, "username");
        if (username.isEmpty() || str(body, "password").isEmpty()) {
            return fail(400, "用户名或密码为空");
        }
        // The order of checks decides which error is returned: a taken name is reported before
        // mismatched passwords.
        if (accounts.containsKey(username)) {
            return fail(302, "用户名已存在");
        }
        if (!str(body, "password").equals(str(body, "password_again"))) {
            return fail(303, "两次密码不一致");
        }
        JsonObject account = new JsonObject();
        for (String key : new String[]{"username", "name", "password", "phone_num", "gender", "birthday", "email"}) {
            account.addProperty(key, str(body, key));
        }
        account.addProperty("user_id", String.valueOf(nextId++));
        account.addProperty("image", body.has("picture") ? "public/upload/users/" + str(body, "picture") : "");
        account.addProperty("serial_num", "");
        account.addProperty("is_vip", false);
        accounts.put(username, account);
        log("registered " + username);
        JsonObject data = new JsonObject();
        data.addProperty("username", username);
        return ok(data);
    }

    private JsonObject login(JsonObject body) {
        JsonObject account = accounts.get(str(body, "username"));
        if (account == null || !str(account, "password").equals(str(body, "password"))) {
            return fail(401, "用户名或密码错误");
        }
        // Each login adds a new session and keeps the older ones, so several sessions can name one
        // user.
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, str(account, "username"));
        JsonObject data = new JsonObject();
        data.addProperty("name", str(account, "name"));
        data.addProperty("username", str(account, "username"));
        data.addProperty("session_id", session);
        data.addProperty("user_id", str(account, "user_id"));
        data.addProperty("image", str(account, "image"));
        data.addProperty("serial_num", str(account, "serial_num"));
        data.addProperty("is_vip", account.get("is_vip").getAsBoolean());
        data.addProperty("age", age(str(account, "birthday")));
        data.addProperty("gender", str(account, "gender"));
        log("login " + str(account, "username"));
        return ok(data);
    }

    private static int age(String birthday) {
        if (birthday.length() < 4) {
            return 0;
        }
        // Takes the first four characters as the year and ignores month and day, so before this
        // year's birthday the age comes out one higher.
        return Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
    }

    private JsonObject basicInfo(Request r, String userId) {
        JsonObject account = r.user();
        if (account == null || !str(account, "user_id").equals(userId)) {
            return fail(401, "未登录");
        }
        JsonObject data = new JsonObject();
        for (String key : new String[]{"name", "gender", "birthday", "phone_num"}) {
            data.addProperty(key, str(account, key));
        }
        String email = str(account, "email");
        data.add("email", email.isEmpty() ? null : new com.google.gson.JsonPrimitive(email));
        return ok(data);
    }

    private JsonObject editUser(Request r) {
        JsonObject account = r.user();
        JsonObject body = r.json();
        // The session's user must be the one the body names, so one session cannot change another
        // account.
        if (account == null || !str(account, "user_id").equals(str(body, "user_id"))) {
            return fail(401, "未登录");
        }
        for (String key : new String[]{"name", "gender", "birthday", "phone_num", "email"}) {
            if (body.has(key)) {
                account.addProperty(key, str(body, key));
            }
        }
        return ok(null);
    }

    /**
     * editImage passes null, so the image is stored and named but no account changes; uploadImage
     * also does this when no session is found.
     */
    private JsonObject uploadImage(Request r, JsonObject account) {
        Map<String, byte[]> parts = r.multipart();
        byte[] image = parts.get("mFile");
        if (image == null || image.length == 0) {
            return fail(400, "没有图片");
        }
        String name = "img" + (nextId++) + ".jpg";
        images.put(name, image);
        if (account != null) {
            account.addProperty("image", "public/upload/users/" + name);
        }
        JsonObject data = new JsonObject();
        data.addProperty("imagename", name);
        return ok(data);
    }

    private JsonObject activation(Request r) {
        JsonObject account = r.user();
        JsonObject body = r.json();
        if (account == null) {
            return fail(401, "未登录");
        }
        account.addProperty("serial_num", str(body, "serial_num"));
        log("device " + str(body, "serial_num") + " bound to " + str(account, "username"));
        JsonObject data = new JsonObject();
        data.addProperty("deviceId", str(body, "serial_num"));
        data.addProperty("vip", account.get("is_vip").getAsBoolean());
        return ok(data);
    }

    private JsonObject smsCode(String phone, boolean accountNeeded) {
        if (phone.length() != 11) {
            return fail(400, "手机号码不正确");
        }
        if (accountNeeded && findByPhone(phone) == null) {
            return fail(404, "该手机号码未注册");
        }
        // 100000 plus 0 to 899999 always gives six digits; a new code replaces the phone's
        // previous one.
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(phone, code);
        log("SMS to " + phone + ": 验证码 " + code);
        return ok(null);
    }

    private JsonObject resetPassword(JsonObject body) {
        String phone = str(body, "phone");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(str(body, "code"))) {
            return fail(403, "验证码错误");
        }
        JsonObject account = findByPhone(phone);
        if (account == null) {
            return fail(404, "该手机号码未注册");
        }
        account.addProperty("password", str(body, "password"));
        smsCodes.remove(phone);
        return ok(null);
    }

    private JsonObject deleteUserSmsCode(JsonObject body) {
        JsonObject account = accounts.get(str(body, "username"));
        if (account == null || !str(account, "phone_num").equals(str(body, "phone"))) {
            return fail(404, "手机号码与账号不符");
        }
        JsonObject reply = smsCode(str(body, "phone"), false);
        if (reply.get("errorCode").getAsInt() == 200) {
            // The code also goes back in data as a number; it always has six digits with no
            // leading zero, so nothing is lost.
            reply.addProperty("data", Integer.parseInt(smsCodes.get(str(body, "phone"))));
        }
        return reply;
    }

    private JsonObject removeUser(JsonObject body) {
        JsonObject account = accounts.get(str(body, "username"));
        if (account == null) {
            return fail(404, "账号不存在");
        }
        String code = smsCodes.get(str(account, "phone_num"));
        if (code == null || !code.equals(str(body, "code"))) {
            return fail(303, "验证码错误");
        }
        accounts.remove(str(body, "username"));
        sessions.values().removeIf(u -> u.equals(str(body, "username")));
        log("account removed " + str(body, "username"));
        return ok(null);
    }

    private JsonObject findByPhone(String phone) {
        for (JsonObject account : accounts.values()) {
            if (str(account, "phone_num").equals(phone)) {
                return account;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // followers (the WeChat side adds them through /stub/weixin/follow)

    private JsonObject follow(JsonObject body) {
        JsonObject account = accounts.get(str(body, "username"));
        if (account == null) {
            return fail(404, "账号不存在");
        }
        JsonObject follower = new JsonObject();
        follower.addProperty("owner", str(account, "user_id"));
        follower.addProperty("id", String.valueOf(nextId++));
        follower.addProperty("nick_name", str(body, "nick_name"));
        follower.addProperty("headurl", str(body, "headurl"));
        follower.addProperty("state", 0);
        follower.addProperty("time_bind", new SimpleDateFormat(DATE_TIME).format(new Date()));
        followers.add(follower);
        return ok(follower);
    }

    private JsonObject followerList(Request r) {
        JsonObject account = r.user();
        if (account == null) {
            return fail(401, "未登录");
        }
        JsonArray data = new JsonArray();
        for (JsonObject f : followers) {
            if (str(f, "owner").equals(str(account, "user_id"))) {
                data.add(f);
            }
        }
        return ok(data);
    }

    private JsonObject replyFollower(Request r) {
        JsonObject body = r.json();
        JsonObject follower = follower(r, str(body, "wechat_id"));
        if (follower == null) {
            return fail(404, "关注者不存在");
        }
        if (body.get("reply").getAsBoolean()) {
            follower.addProperty("state", 1);
        } else {
            followers.remove(follower);
        }
        return ok(null);
    }

    private JsonObject removeFollower(Request r, String id) {
        JsonObject follower = follower(r, id);
        if (follower == null) {
            return fail(404, "关注者不存在");
        }
        followers.remove(follower);
        return ok(null);
    }

    private JsonObject follower(Request r, String id) {
        JsonObject account = r.user();
        for (JsonObject f : followers) {
            // Matches only followers owned by the session's user, so another user's follower id
            // gives null and a 404.
            if (account != null && str(f, "id").equals(id) && str(f, "owner").equals(str(account, "user_id"))) {
                return f;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // results

    private JsonObject uploadData(Request r) {
        JsonObject account = r.user();
        JsonObject body = r.json();
        if (account == null) {
            return fail(401, "未登录");
        }
        body.addProperty("id", nextId++);
        uploads.add(body);
        log("upload_data " + str(body, "programName") + " for " + str(body, "userId"));
        return okString(String.valueOf(body.get("id").getAsInt()));
    }

    private JsonObject downData(Request r) {
        JsonObject account = r.user();
        JsonObject body = r.json();
        if (account == null) {
            return fail(401, "未登录");
        }
        int size = body.has("size") ? body.get("size").getAsInt() : 20;
        long before = body.has("timestamp") ? body.get("timestamp").getAsLong() : 0;
        String type = str(body, "program_type");
        JsonArray data = new JsonArray();
        // Walks uploads newest first and stops after size matches; with a positive timestamp, a
        // startTime that parses in neither format counts as 0 and always passes.
        for (int i = uploads.size() - 1; i >= 0 && data.size() < size; i--) {
            JsonObject u = uploads.get(i);
            if (str(u, "userId").equals(str(body, "user_id")) && (type.isEmpty() || type.equals(str(u, "programType")))
                    && (before <= 0 || parseTime(str(u, "startTime")) < before)) {
                data.add(u);
            }
        }
        return ok(data);
    }

    private JsonObject insertUploadData2(Request r) {
        JsonObject body = r.isJson() ? r.json() : formToJson(r.form());
        if (str(body, "userId").isEmpty() || str(body, "project_name").isEmpty()) {
            return fail(400, "缺少参数");
        }
        body.addProperty("id", nextId++);
        uploads2.add(body);
        log("insertUploadData2 " + str(body, "project_name") + " for " + str(body, "userId"));
        return okString(String.valueOf(body.get("id").getAsInt()));
    }

    private JsonObject uploadDataList(Map<String, String> form) {
        int rows = Integer.parseInt(form.getOrDefault("rows", "20"));
        int page = Integer.parseInt(form.getOrDefault("pages", "0"));
        String program = form.getOrDefault("programName", "");
        // both record styles, newest upload first: insertUploadData2 records and users/upload_data ones
        List<JsonObject> all = new ArrayList<>(uploads);
        all.addAll(uploads2);
        // Sorting by the shared id counter, descending, interleaves the two lists in upload order.
        all.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject u : all) {
            String name = u.has("project_name") ? str(u, "project_name") : str(u, "programName");
            if (str(u, "userId").equals(form.get("userId")) && (program.isEmpty() || program.equals(name))) {
                matching.add(u);
            }
        }
        JsonArray data = new JsonArray();
        // Pages count from zero: rows 20 with pages 1 returns matches 20 to 39.
        for (int i = page * rows; i < matching.size() && i < (page + 1) * rows; i++) {
            data.add(matching.get(i));
        }
        return ok(data);
    }

    private static long parseTime(String text) {
        for (String format : new String[]{DATE_TIME, "yyyy/MM/dd HH:mm:ss"}) {
            try {
                return new SimpleDateFormat(format).parse(text).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // auth token and institutions

    private JsonObject authorize(Map<String, String> form) {
        JsonObject content = JsonParser.parseString(form.getOrDefault("sdkContent", "{}")).getAsJsonObject();
        if (!"C2S_QUERY_AUTH".equals(form.get("sdkCmd"))
                || !str(config, "authAppId").equals(str(content, "appId"))) {
            return fail(403, "应用未授权");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        // With tokenMinutes 30 the expiry is now plus 1,800,000 ms, and expireTime reports the
        // same moment.
        long expiry = System.currentTimeMillis() + config.get("tokenMinutes").getAsLong() * 60_000L;
        tokens.put(token, expiry);
        JsonObject sdkContent = new JsonObject();
        sdkContent.addProperty("token", token);
        sdkContent.addProperty("authResult", 1);
        sdkContent.addProperty("status", 1);
        sdkContent.addProperty("expireTime", new SimpleDateFormat(DATE_TIME).format(new Date(expiry)));
        JsonObject data = new JsonObject();
        data.addProperty("sdkCmd", "S2C_QUERY_AUTH_RESPONSE");
        data.add("sdkContent", sdkContent);
        return ok(data);
    }

    private Object tokenChecked(Request r, java.util.function.Supplier<Object> call) {
        Long expiry = tokens.get(r.query().get("token"));
        // A missing token finds no expiry and fails; after expireTokens every expiry is 0, so
        // every token fails.
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return fail(401, "token无效");
        }
        return call.get();
    }

    private JsonObject searchByBinding(Map<String, String> form) {
        JsonArray result = new JsonArray();
        for (JsonElement e : config.getAsJsonArray("institutions")) {
            JsonObject inst = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("instName", str(inst, "name"));
            row.addProperty("instId", str(inst, "id"));
            // "Y" when any binding with this phone holds the institution, whatever userId it
            // carries.
            row.addProperty("isBind", binding(form.get("userPhone"), null, str(inst, "id")) != null ? "Y" : "N");
            result.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("queryResult", result);
        return ok(data);
    }

    private JsonObject bindInstitution(Map<String, String> form) {
        if (binding(form.get("userPhone"), null, form.get("instId")) != null) {
            return fail(100014, "已绑定");
        }
        JsonObject binding = formToJson(form);
        bindings.add(binding);
        log("institution " + form.get("instId") + " bound to user " + form.get("userId"));
        return ok(null);
    }

    private JsonObject removeBinding(Map<String, String> form) {
        // Removal matches by userId and instId, while bindInstitution refuses a second binding by
        // phone and instId.
        JsonObject binding = binding(null, form.get("userId"), form.get("instId"));
        if (binding == null) {
            return fail(404, "未绑定");
        }
        bindings.remove(binding);
        return ok(null);
    }

    private JsonObject binding(String phone, String userId, String instId) {
        for (JsonObject b : bindings) {
            if (str(b, "instId").equals(instId) && (phone == null || str(b, "userPhone").equals(phone))
                    && (userId == null || str(b, "userId").equals(userId))) {
                return b;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // videos, versions and files

    private JsonObject videoList() {
        JsonObject videos = config.getAsJsonObject("videos");
        JsonObject data = new JsonObject();
        data.add("play", videos.get("play"));
        data.add("trailer", videos.get("trailer"));
        return ok(data);
    }

    private JsonObject videoUrl(String videoId) {
        JsonObject urls = config.getAsJsonObject("videos").getAsJsonObject("urls");
        if (!urls.has(videoId)) {
            return fail(404, "视频不存在");
        }
        return ok(urls.get(videoId));
    }

    private JsonObject version(String name) {
        JsonObject versions = config.getAsJsonObject("versions");
        if (!versions.has(name)) {
            return fail(404, "没有该应用");
        }
        JsonObject data = versions.getAsJsonObject(name).deepCopy();
        data.addProperty("name", name);
        return ok(data);
    }

    private Object file(Request r, String name) {
        byte[] content = Files.content(config, name);
        String range = r.ex.getRequestHeaders().getFirst("Range");
        log("file " + name + (range == null ? "" : " " + range) + (content == null ? ": not found" : ""));
        if (content == null) {
            return null;
        }
        if (range != null && range.startsWith("bytes=")) {
            // The -1 limit keeps the empty end of "bytes=100-", so the part runs to the last byte;
            // for a 1000-byte file, bytes=100-199 gives 100 bytes and "bytes 100-199/1000".
            String[] ends = range.substring(6).split("-", -1);
            int from = Integer.parseInt(ends[0]);
            int to = ends[1].isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(ends[1]), content.length - 1);
            byte[] part = new byte[Math.max(0, to - from + 1)];
            System.arraycopy(content, from, part, 0, part.length);
            r.ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
            return new Partial(part);
        }
        return content;
    }

    // ---------------------------------------------------------------------------------------------
    // envelope and transport

    static JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", 200);
        reply.addProperty("errorMessage", "成功");
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    static JsonObject okString(String data) {
        JsonObject reply = ok(null);
        reply.addProperty("data", data);
        return reply;
    }

    static JsonObject fail(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", code);
        reply.addProperty("errorMessage", message);
        return reply;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key or JSON null gives an empty string, a primitive gives its text (5 gives
        // "5"), and an array or object gives its JSON.
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject formToJson(Map<String, String> form) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : form.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    private static final class Partial {
        final byte[] bytes;

        Partial(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // In the JDK server, -1 means no body, while 0 would mean a chunked body.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** One request: its path, body, form, query, cookie and multipart parts. */
    private final class Request {
        final HttpExchange ex;
        final String path;
        final byte[] body;

        Request(HttpExchange ex, String path) throws IOException {
            this.ex = ex;
            this.path = path;
            this.body = readAll(ex.getRequestBody());
        }

        boolean isJson() {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            return type != null && type.contains("json");
        }

        JsonObject json() {
            // A blank body gives an empty object, so str then reads every field as an empty
            // string.
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }

        Map<String, String> form() {
            return decode(new String(body, StandardCharsets.UTF_8));
        }

        Map<String, String> query() {
            String q = ex.getRequestURI().getRawQuery();
            return q == null ? new HashMap<>() : decode(q);
        }

        String session() {
            String cookies = ex.getRequestHeaders().getFirst("Cookie");
            if (cookies == null) {
                return null;
            }
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) {
                    return kv[1];
                }
            }
            return null;
        }

        JsonObject user() {
            String username = sessions.get(session());
            return username == null ? null : accounts.get(username);
        }

        Map<String, byte[]> multipart() {
            Map<String, byte[]> parts = new HashMap<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.contains("boundary=")) {
                return parts;
            }
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                // Skips the CRLF after the boundary; each part's content ends 2 bytes before the
                // next boundary, which leaves out the CRLF in front of it.
                int headerStart = start + boundary.length + 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                int next = indexOf(body, boundary, headerStart);
                if (headerEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                int nameAt = headers.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                    int from = headerEnd + 4;
                    int to = next - 2;
                    byte[] content = new byte[Math.max(0, to - from)];
                    System.arraycopy(body, from, content, 0, content.length);
                    parts.put(name, content);
                }
                // The closing boundary has no header end or later boundary after it, so the loop
                // stops there.
                start = next;
            }
            return parts;
        }
    }

    private static Map<String, String> decode(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
