/*
 * Stand-in for the file-transfer SDK's servers, which can't be had: the API server (api/v1/...),
 * the key sessions and their file store, the push server (push/v1/...) and the link-sharing cloud
 * (/register, /authorization, /download/{KEY}). One in-process HTTP server on 127.0.0.1 at a port
 * it picks; point the SDK at it with getApiUrl(), getPushUrl() and getCloudUrl() (through
 * BaseTask.ServerConfig and PushListenerTask.PushConfig). It keeps everything in memory and the
 * uploaded files in a temporary folder. Keys have six digits and live ten minutes.
 */
package com.lanlazo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransferServer {
    public static final long KEY_LIFETIME_MS = 10 * 60 * 1000;
    private static final long NEARBY_MS = 10 * 60 * 1000;
    private static final long SUB_WAIT_MS = 50 * 1000;

    private static final class Device {
        final String key;
        String name;
        final String apiKey;
        final Deque<JSONObject> pushes = new ArrayDeque<>();
        Device(String key, String name, String apiKey) {
            this.key = key;
            this.name = name;
            this.apiKey = apiKey;
        }
    }

    private static final class StoredFile {
        final String name;
        final long size;
        long time;
        long stored;
        boolean downloaded;
        final File data;
        StoredFile(String name, long size, long time, File data) {
            this.name = name;
            this.size = size;
            this.time = time;
            this.data = data;
        }
    }

    private static final class Key {
        final String key;
        final String mode;
        final long created;
        final long expires;
        final String sender;
        final String comment;
        final String thumbnail;
        final List<StoredFile> files = new ArrayList<>();
        String receiver;
        boolean linkSharing;
        String authzKey;
        Key(String key, String mode, long created, String sender, String comment, String thumbnail) {
            this.key = key;
            this.mode = mode;
            this.created = created;
            this.expires = created + KEY_LIFETIME_MS;
            this.sender = sender;
            this.comment = comment;
            this.thumbnail = thumbnail;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File store;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Key> keys = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Long> nearby = new HashMap<>();
    // link-sharing cloud users: uid -> {refresh token, access token}
    private final Map<String, String[]> cloudUsers = new HashMap<>();
    private long clockOffset;

    private TransferServer() throws IOException {
        store = Files.createTempDirectory("transfer-server").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, new JSONObject().toString());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "{}");
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static TransferServer start() throws IOException {
        return new TransferServer();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        deleteTree(store);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private String origin() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The API base, for BaseTask.ServerConfig.getApiUrl(). */
    public String getApiUrl() {
        return origin() + "/api/v1/";
    }

    /** The push base, for PushListenerTask.PushConfig.getPushUrl(). */
    public String getPushUrl() {
        return origin() + "/push/v1/";
    }

    /** The link-sharing cloud, for BaseTask.ServerConfig.getCloudUrl(). */
    public String getCloudUrl() {
        return origin() + "/";
    }

    /** Moves the server's clock on, so keys expire without waiting. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** Turns a key into a link-sharing key: key/search then sends its receiver to the cloud. */
    public synchronized void shareAsLink(String key) {
        Key k = keys.get(key);
        if (k == null) throw new IllegalArgumentException(key);
        k.linkSharing = true;
        k.authzKey = token();
    }

    private synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    // ---------------------------------------------------------------- dispatch

    private void dispatch(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String[] p = path.substring(1).split("/");
        if (path.startsWith("/file/") && p.length == 3) {
            if ("PUT".equals(method)) putFile(ex, p[1], Integer.parseInt(p[2]));
            else getFile(ex, p[1], Integer.parseInt(p[2]));
            return;
        }
        if (path.equals("/register")) { cloudRegister(ex); return; }
        if (path.equals("/authorization")) { cloudAuthorize(ex); return; }
        if (path.startsWith("/download/") && p.length == 2) { cloudDownload(ex, p[1]); return; }
        if (path.startsWith("/session/") && p.length == 2) {
            JSONObject body = readJson(ex);
            send(ex, 200, session(ex, p[1], body).toString());
            return;
        }
        if (path.startsWith("/push/v1/")) {
            Device device = device(ex);
            if (device == null) { send(ex, 401, "{}"); return; }
            if (path.equals("/push/v1/get")) { send(ex, 200, pushGet(device).toString()); return; }
            if (path.equals("/push/v1/sub")) { send(ex, 200, pushSub(device).toString()); return; }
        }
        if (path.startsWith("/api/v1/")) {
            String apiKey = ex.getRequestHeaders().getFirst("X-Api-Key");
            if (apiKey == null || apiKey.isEmpty()) { send(ex, 401, "{}"); return; }
            api(ex, path.substring("/api/v1/".length()), readJson(ex));
            return;
        }
        send(ex, 404, "{}");
    }

    private void api(HttpExchange ex, String call, JSONObject body) throws IOException, JSONException {
        Device device = device(ex);
        String[] p = call.split("/");
        Object reply;
        synchronized (this) {
            if (call.equals("key/create")) {
                reply = createKey(device, body);
            } else if (p.length == 3 && call.startsWith("key/search/")) {
                reply = searchKey(p[2]);
            } else if (p.length == 3 && call.startsWith("key/info/")) {
                reply = keyInfo(p[2]);
            } else if (call.equals("key/delete")) {
                reply = deleteKeys(body.getJSONArray("keys"));
            } else if (p.length == 3 && call.startsWith("key/delete/")) {
                reply = removeKey(p[2]) ? new JSONObject().put("key", p[2]) : null;
            } else if (p.length == 4 && call.startsWith("key/push/")) {
                reply = pushKey(p[2], p[3], body);
            } else if (call.equals("user/device/list")) {
                reply = deviceList(device, null, false);
            } else if (call.equals("device/register")) {
                reply = register(ex, body);
            } else if (call.equals("device/lookup")) {
                reply = deviceList(null, body.optJSONArray("device_ids"), false);
            } else if (call.equals("device/nearby")) {
                reply = deviceList(device, body.optJSONArray("history_ids"), true);
            } else if (call.equals("device/nearby/publish")) {
                if (device == null) { reply = null; } else { nearby.put(device.key, now()); reply = new JSONObject(); }
            } else if (call.equals("device/nearby/close")) {
                if (device != null) nearby.remove(device.key);
                reply = new JSONObject();
            } else {
                reply = null;
            }
        }
        if (reply == null) send(ex, 404, "{}");
        else send(ex, 200, reply.toString());
    }

    // ---------------------------------------------------------------- keys

    private Key liveKey(String key) {
        Key k = keys.get(key);
        if (k != null && now() >= k.expires) {
            removeKey(key);
            return null;
        }
        return k;
    }

    private boolean removeKey(String key) {
        Key k = keys.remove(key);
        if (k == null) return false;
        for (StoredFile f : k.files) f.data.delete();
        return true;
    }

    private String newKey(String wanted) {
        if (wanted != null && wanted.matches("\\d{6}") && liveKey(wanted) == null) return wanted;
        String key;
        do {
            key = String.format(Locale.ENGLISH, "%06d", random.nextInt(1000000));
        } while (liveKey(key) != null);
        return key;
    }

    private JSONObject createKey(Device sender, JSONObject body) throws IOException, JSONException {
        JSONArray files = body.getJSONArray("files");
        if (files.length() == 0) return null;
        String mode = body.optString("mode", "direct");
        if (!mode.equals("direct") && !mode.equals("upload") && !mode.equals("hybrid")) return null;
        Key k = new Key(newKey(body.optString("key", null)), mode, now(), sender != null ? sender.key : null,
                body.optString("comment", null), body.optString("thumbnail", null));
        File dir = new File(store, k.key + "-" + k.created);
        dir.mkdirs();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            k.files.add(new StoredFile(f.getString("name"), f.getLong("size"), f.optLong("time", 0), new File(dir, String.valueOf(i))));
        }
        keys.put(k.key, k);
        JSONObject reply = new JSONObject();
        reply.put("key", k.key);
        reply.put("server", origin() + "/session/" + k.key);
        reply.put("mode", mode);
        reply.put("expires_time", k.expires / 1000);
        reply.put("direct_timeout", KEY_LIFETIME_MS / 1000);
        if (!mode.equals("direct")) reply.put("link", origin() + "/download/" + k.key);
        return reply;
    }

    private JSONObject searchKey(String key) throws JSONException {
        Key k = liveKey(key);
        if (k == null) return null;
        JSONObject reply = new JSONObject();
        if (k.linkSharing) {
            reply.put("is_link_sharing", true);
            reply.put("authz_key", k.authzKey);
            reply.put("device_id", k.sender);
            reply.put("terms_url", origin() + "/terms");
            return reply;
        }
        reply.put("key", k.key);
        reply.put("device_id", k.sender);
        reply.put("server", origin() + "/session/" + k.key);
        reply.put("mode", k.mode);
        reply.put("expires_time", k.expires / 1000);
        return reply;
    }

    private JSONObject keyInfo(String key) throws JSONException {
        Key k = liveKey(key);
        if (k == null) return null;
        long size = 0;
        for (StoredFile f : k.files) size += f.size;
        Device sender = k.sender != null ? devices.get(k.sender) : null;
        JSONObject reply = new JSONObject();
        reply.put("key", k.key);
        reply.put("sent_at", k.created / 1000);
        reply.put("expire_at", k.expires / 1000);
        reply.put("file_count", k.files.size());
        reply.put("file_size", size);
        reply.put("comment", k.comment);
        reply.put("thumbnail", k.thumbnail);
        reply.put("device_id", k.sender);
        reply.put("device_name", sender != null ? sender.name : null);
        reply.put("profile_name", sender != null ? sender.name : null);
        reply.put("os_type", "android");
        return reply;
    }

    private JSONArray deleteKeys(JSONArray list) throws JSONException {
        JSONArray reply = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            String key = list.getString(i);
            boolean found = liveKey(key) != null && removeKey(key);
            reply.put(new JSONObject().put("key", key).put("code", found ? 200 : 404));
        }
        return reply;
    }

    private JSONObject pushKey(String key, String deviceId, JSONObject body) throws JSONException {
        Device target = devices.get(deviceId);
        if (liveKey(key) == null || target == null) return null;
        JSONObject push = new JSONObject().put("key", key).put("action", "recv_key");
        push.put("comment", body.optString("comment", null));
        target.pushes.add(push);
        notifyAll();
        return new JSONObject().put("received_device_id", deviceId);
    }

    // ---------------------------------------------------------------- devices

    /** The calling device, known by its X-Device-Key header; registered on first sight. */
    private synchronized Device device(HttpExchange ex) {
        String key = ex.getRequestHeaders().getFirst("X-Device-Key");
        if (key == null || key.isEmpty()) return null;
        String name = ex.getRequestHeaders().getFirst("X-Device-Name");
        Device d = devices.get(key);
        if (d == null) {
            d = new Device(key, name, ex.getRequestHeaders().getFirst("X-Api-Key"));
            devices.put(key, d);
        } else if (name != null) {
            d.name = name;
        }
        return d;
    }

    private JSONObject register(HttpExchange ex, JSONObject body) throws JSONException {
        String key = body.optString("device_key", null);
        if (key == null) return null;
        Device d = devices.get(key);
        if (d == null) {
            d = new Device(key, body.optString("device_name", null), ex.getRequestHeaders().getFirst("X-Api-Key"));
            devices.put(key, d);
        } else {
            d.name = body.optString("device_name", d.name);
        }
        return new JSONObject().put("device_id", key);
    }

    /**
     * With a caller: the caller's other devices (same API key), or with nearbyOnly those that
     * published lately. Without: the devices named in ids.
     */
    private JSONObject deviceList(Device caller, JSONArray ids, boolean nearbyOnly) throws JSONException {
        Set<String> wanted = null;
        if (ids != null) {
            wanted = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) wanted.add(ids.getString(i));
        }
        JSONArray list = new JSONArray();
        for (Device d : devices.values()) {
            if (wanted != null && !wanted.contains(d.key)) continue;
            if (caller != null) {
                if (d == caller) continue;
                if (nearbyOnly) {
                    Long published = nearby.get(d.key);
                    if (published == null || now() - published > NEARBY_MS) continue;
                } else if (caller.apiKey == null || !caller.apiKey.equals(d.apiKey)) {
                    continue;
                }
            } else if (wanted == null) {
                continue;
            }
            list.put(new JSONObject().put("device_id", d.key).put("device_name", d.name).put("profile_name", d.name)
                    .put("os_type", "android").put("has_pushid", true));
        }
        return new JSONObject().put("device", list);
    }

    // ---------------------------------------------------------------- push

    private synchronized JSONArray pushGet(Device device) {
        JSONArray list = new JSONArray();
        while (!device.pushes.isEmpty()) list.put(device.pushes.poll());
        return list;
    }

    /** Waits for a push; answers with it (the client then fetches with get), or {} after the wait. */
    private synchronized JSONObject pushSub(Device device) {
        long end = System.currentTimeMillis() + SUB_WAIT_MS;
        while (device.pushes.isEmpty() && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        return device.pushes.isEmpty() ? new JSONObject() : device.pushes.peek();
    }

    // ---------------------------------------------------------------- session and files

    private synchronized JSONObject session(HttpExchange ex, String key, JSONObject body) throws JSONException {
        Key k = liveKey(key);
        if (k == null || k.linkSharing) return new JSONObject().put("state", "wrong_key");
        String action = body.optString("action", "transfer");
        JSONObject reply = new JSONObject();
        if (action.equals("upload")) {
            boolean direct = k.mode.equals("direct");
            if (direct && k.receiver == null) return reply.put("state", "wait");
            boolean allDownloaded = true;
            for (StoredFile f : k.files) allDownloaded &= f.downloaded;
            if (direct && allDownloaded) {
                // A direct key is used up once its receiver has everything.
                removeKey(key);
                return reply.put("state", "complete").put("device_id", k.receiver);
            }
            reply.put("state", "transfer").put("device_id", k.receiver);
            reply.put("contents", contents(k, true));
        } else {
            Device receiver = device(ex);
            k.receiver = receiver != null ? receiver.key : "anonymous";
            // A "query" (the receiver's look before it resumes) is answered as such.
            reply.put("state", action.equals("query") ? "query" : "transfer").put("device_id", k.sender);
            reply.put("contents", contents(k, false));
        }
        return reply;
    }

    private JSONArray contents(Key k, boolean forSender) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < k.files.size(); i++) {
            StoredFile f = k.files.get(i);
            list.put(new JSONObject().put("name", f.name).put("url", "/file/" + k.key + "/" + i)
                    .put("size", forSender ? f.stored : f.size).put("server_time", k.created / 1000).put("time", f.time));
        }
        return list;
    }

    private synchronized StoredFile storedFile(String key, int index) {
        Key k = liveKey(key);
        return k != null && index >= 0 && index < k.files.size() ? k.files.get(index) : null;
    }

    /** Serves a file once it is all there (404 before: the sender is not done), with Range. */
    private void getFile(HttpExchange ex, String key, int index) throws IOException {
        StoredFile f = storedFile(key, index);
        if (f == null || f.stored < f.size) { send(ex, 404, "{}"); return; }
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range);
            if (m.find()) start = Long.parseLong(m.group(1));
        }
        if (start > f.size) { send(ex, 416, "{}"); return; }
        ex.getResponseHeaders().set("Last-Modified", httpDate(f.time * 1000));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long length = f.size - start;
        if (start > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + f.size + "/" + f.size);
        ex.sendResponseHeaders(start > 0 ? 206 : 200, length == 0 ? -1 : length);
        if (length > 0) {
            OutputStream out = ex.getResponseBody();
            RandomAccessFile raf = new RandomAccessFile(f.data, "r");
            try {
                raf.seek(start);
                byte[] buffer = new byte[8192];
                long left = length;
                while (left > 0) {
                    int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) throw new IOException("short file");
                    out.write(buffer, 0, n);
                    left -= n;
                }
                out.flush();
            } finally {
                raf.close();
            }
        }
        synchronized (this) {
            f.downloaded = true;
        }
    }

    /** Stores an upload from the Content-Range offset on; it may not leave a gap. */
    private void putFile(HttpExchange ex, String key, int index) throws IOException {
        StoredFile f = storedFile(key, index);
        if (f == null) { send(ex, 404, "{}"); return; }
        long offset = 0;
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        if (range != null) {
            Matcher m = Pattern.compile("bytes (\\d+)-").matcher(range);
            if (m.find()) offset = Long.parseLong(m.group(1));
        }
        if (offset > f.stored) { send(ex, 416, "{}"); return; }
        InputStream in = ex.getRequestBody();
        RandomAccessFile raf = new RandomAccessFile(f.data, "rw");
        long written = offset;
        try {
            raf.setLength(offset);
            raf.seek(offset);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1 && written < f.size) {
                int keep = (int) Math.min(n, f.size - written);
                raf.write(buffer, 0, keep);
                written += keep;
            }
        } finally {
            raf.close();
            synchronized (this) {
                f.stored = written;
            }
        }
        String modified = ex.getRequestHeaders().getFirst("Last-Modified");
        if (modified != null) {
            try {
                f.time = httpDateFormat().parse(modified).getTime() / 1000;
            } catch (java.text.ParseException e) {
                // the time the sender gave at key creation stays
            }
        }
        send(ex, 200, "{}");
    }

    // ---------------------------------------------------------------- link-sharing cloud

    private void cloudRegister(HttpExchange ex) throws IOException, JSONException {
        readJson(ex).getJSONObject("ext_user_info");
        if (!knownAuthz(ex.getRequestHeaders().getFirst("Authorization"))) { send(ex, 401, "{}"); return; }
        String uid = token();
        String[] tokens = {token(), token()};
        synchronized (this) {
            cloudUsers.put(uid, tokens);
        }
        JSONObject url = new JSONObject().put("scheme", "http").put("address", "127.0.0.1").put("port", getPort());
        send(ex, 200, new JSONObject().put("uid", uid).put("refresh_token", tokens[0]).put("access_token", tokens[1])
                .put("urls", new JSONArray().put(url)).toString());
    }

    private void cloudAuthorize(HttpExchange ex) throws IOException, JSONException {
        String uid = ex.getRequestHeaders().getFirst("Uid");
        String refresh = ex.getRequestHeaders().getFirst("Refresh-Token");
        String access;
        synchronized (this) {
            String[] tokens = uid != null ? cloudUsers.get(uid) : null;
            if (tokens == null || !tokens[0].equals(refresh)) { send(ex, 400, "{}"); return; }
            tokens[1] = access = token();
        }
        send(ex, 200, new JSONObject().put("access_token", access).toString());
    }

    private void cloudDownload(HttpExchange ex, String key) throws IOException, JSONException {
        String uid = ex.getRequestHeaders().getFirst("Uid");
        String access = ex.getRequestHeaders().getFirst("Access-Token");
        JSONObject reply = new JSONObject();
        synchronized (this) {
            String[] tokens = uid != null ? cloudUsers.get(uid) : null;
            if (tokens == null || !tokens[1].equals(access)) { send(ex, 400, "{}"); return; }
            Key k = liveKey(key.toUpperCase(Locale.ENGLISH));
            if (k == null || (!k.linkSharing && k.mode.equals("direct"))) {
                reply.put("rcode", "4000201016");
            } else {
                JSONArray list = new JSONArray();
                for (int i = 0; i < k.files.size(); i++) {
                    StoredFile f = k.files.get(i);
                    list.put(new JSONObject().put("name", f.name).put("original", origin() + "/file/" + k.key + "/" + i).put("size", f.size));
                }
                reply.put("rcode", "0").put("contents", list);
            }
        }
        send(ex, 200, reply.toString());
    }

    private synchronized boolean knownAuthz(String authz) {
        if (authz == null) return false;
        for (Key k : keys.values()) {
            if (authz.equals(k.authzKey)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- helpers

    private String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static JSONObject readJson(HttpExchange ex) throws IOException, JSONException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.flush();
        }
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String httpDate(long millis) {
        return httpDateFormat().format(new Date(millis));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        f.delete();
    }
}
