package com.galridex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the reader API server that the app reaches through ApiClient.BASE_URL: a small HTTPS server on
 * 127.0.0.1 that answers the endpoints the app calls, from the data file it ships (stubs/server/data.json) and from
 * what clients send (stubs/server/data/*.json, one file an area, merged). Its certificate is made at build time
 * (keytool, see the pom); the test JVM trusts it. Each area of the app registers its endpoints in {@link Endpoints}.
 */
public class ReaderApiServer {

    public static final String ROOT = "/readerapi/";

    /**
     * One request: method, path below ROOT (no leading slash), query, form and multipart fields, uploaded file, and
     * the base URL the client reached (https://host:port/readerapi/), for links to files the server serves.
     */
    public static class Request {
        public String method;
        public String path;
        public String base;
        public Matcher match;
        public final Map<String, String> params = new HashMap<>();
        public byte[] file;
        public String fileName;

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    /** An answer: status code and body; a file answer carries its bytes and content type instead. */
    public static class Response {
        public final int status;
        public final String body;
        public final byte[] bytes;
        public final String type;

        public Response(int status, String body) {
            this(status, body, null, null);
        }

        public Response(byte[] bytes, String type) {
            this(200, "", bytes, type);
        }

        private Response(int status, String body, byte[] bytes, String type) {
            this.status = status;
            this.body = body;
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** A handler that answers null passes the request on to the next route that matches (paths several areas share). */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private final List<Route> mRoutes = new ArrayList<>();
    /** Every request received, newest last, for tests to read what the app sent. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    /** The shipped data, changed by what clients send. */
    public final JSONObject data;
    /** While true every call answers 503 (maintenance). */
    public volatile boolean maintenance;
    private HttpsServer mServer;
    /** Signed-in sessions: auth token to user id. */
    private final Map<String, String> mSessions = new HashMap<>();

    /** Starts a session for a user of data's "users" and returns its auth token. */
    public synchronized String newSession(String userId) {
        String token = java.util.UUID.randomUUID().toString();
        mSessions.put(token, userId);
        return token;
    }

    /** Ends every session, as a server restart would: the app's next call is answered "Session time out". */
    public synchronized void expireSessions() {
        mSessions.clear();
    }

    /** The user of data's "users" whose session the request's authToken names, or null. */
    public synchronized JSONObject user(Request request) {
        String userId = mSessions.get(request.get("authToken"));
        org.json.JSONArray users = data.optJSONArray("users");
        for (int i = 0; userId != null && users != null && i < users.length(); i++) {
            if (userId.equals(users.optJSONObject(i).optString("_id"))) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    /** What the server answers a call whose session is unknown; ApiClient then logs in again and repeats the call. */
    public static Response sessionTimeOut() {
        return new Response(200, "Session time out");
    }

    public ReaderApiServer(JSONObject data) {
        this.data = data;
        Endpoints.register(this);
    }

    /** Registers a handler for a method ("GET", "POST" or "*") and a path regex below ROOT. */
    public void route(String method, String pathRegex, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    public static Response json(Object body) {
        return new Response(200, body.toString());
    }

    public static Response error(int status, String message) {
        return new Response(status, new JSONObject(Collections.singletonMap("message", message)).toString());
    }

    public int start(int port, String keystore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext(ROOT, this::exchange);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = parse(exchange);
            received.add(request);
            response = maintenance ? new Response(503, "") : dispatch(request);
        } catch (Exception e) {
            response = error(500, String.valueOf(e));
        }
        byte[] body = response.bytes != null ? response.bytes : response.body.getBytes(StandardCharsets.UTF_8);
        if (response.type != null) {
            exchange.getResponseHeaders().set("Content-Type", response.type);
        }
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    Response dispatch(Request request) throws Exception {
        for (Route route : mRoutes) {
            Matcher matcher = route.pattern.matcher(request.path);
            if ((route.method.equals("*") || route.method.equals(request.method)) && matcher.matches()) {
                request.match = matcher;
                Response response = route.handler.handle(request);
                if (response != null) {
                    return response;
                }
            }
        }
        return error(404, "No such endpoint: " + request.method + " " + request.path);
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getRawPath().substring(ROOT.length()).replaceAll("^/+", "").replaceAll("/{2,}", "/");
        request.base = "https://" + exchange.getRequestHeaders().getFirst("Host") + ROOT;
        readForm(exchange.getRequestURI().getRawQuery(), request.params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            readMultipart(body.toByteArray(), type.substring(type.indexOf("boundary=") + 9), request);
        } else {
            readForm(body.toString(StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void readForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Splits a multipart body into its text fields and its one file part. */
    private static void readMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                request.fileName = file.group(1);
                request.file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find()) {
                request.params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Loads and merges the shipped data files of a folder: each file's top-level keys. */
    public static JSONObject loadData(String folder) throws Exception {
        JSONObject data = new JSONObject();
        File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        for (File file : files) {
            JSONObject part = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, part.get(key));
            }
        }
        return data;
    }

    private static ReaderApiServer sRunning;

    /**
     * The stand-in of this test JVM, started on first use with the settings that the build gives it
     * (galridex.stub.port, galridex.stub.keystore, galridex.stub.data), the ones that ApiClient's
     * galridex.api.base points at.
     */
    public static synchronized ReaderApiServer running() throws Exception {
        if (sRunning == null) {
            ReaderApiServer server = new ReaderApiServer(loadData(System.getProperty("galridex.stub.data")));
            server.start(Integer.getInteger("galridex.stub.port"), System.getProperty("galridex.stub.keystore"), "changeit".toCharArray());
            sRunning = server;
        }
        return sRunning;
    }

    /** Runs the stand-in alone: java ... com.galridex.stub.ReaderApiServer PORT KEYSTORE DATA_FOLDER */
    public static void main(String[] args) throws Exception {
        ReaderApiServer server = new ReaderApiServer(loadData(args[2]));
        int port = server.start(Integer.parseInt(args[0]), args[1], "changeit".toCharArray());
        System.out.println("reader API stand-in on https://127.0.0.1:" + port + ROOT);
    }
}
