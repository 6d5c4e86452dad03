package com.lorvinor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which can't be had here: an HTTPS server on this machine only,
 * with the certificate the app pins (backend.p12 beside this file), doing the work of each
 * endpoint the app calls and keeping what it received so a run can read it back. Push images are
 * the files in stubs/images.
 */
public class BackendServer {

    /** The port the app's URL settings (res/values/strings.xml) point at. */
    public static final int PORT = 18443;
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static BackendServer shared;

    /** One request as the server received it, its body unzipped. */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final String contentEncoding;

        Received(String method, String path, String query, String body, String contentEncoding) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.contentEncoding = contentEncoding;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final HttpsServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    /** The server on PORT with the pinned certificate, started once. */
    public static synchronized BackendServer start() throws Exception {
        if (shared == null) {
            shared = new BackendServer(PORT, "stubs/backend.p12");
        }
        return shared;
    }

    public BackendServer(int port, String keystorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** What reached a path, oldest first. */
    public List<Received> received(String path) {
        List<Received> result = new ArrayList<>();
        for (Received request : received) {
            if (request.path.equals(path)) {
                result.add(request);
            }
        }
        return result;
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    public void clear() {
        received.clear();
    }

    public void stop() {
        server.stop(0);
        synchronized (BackendServer.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(encoding)) {
            in = new GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        received.add(new Received(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body, encoding));

        switch (path) {
            case "/events":
                reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                break;
            case "/connect/event":
            case "/connect/push/ack":
                boolean batch = isJsonArray(body);
                reply(exchange, batch ? 200 : 400, "application/json", status(batch));
                break;
            case "/connect/push/registration":
                reply(exchange, 200, "application/json", status(hasRegistrationId(body)));
                break;
            default:
                File image = new File("stubs/images", path.substring(path.lastIndexOf('/') + 1));
                if (path.startsWith("/images/") && image.isFile()) {
                    reply(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                } else {
                    reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
        }
    }

    private static boolean isJsonArray(String body) {
        try {
            new JSONArray(body);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static boolean hasRegistrationId(String body) {
        try {
            return !new JSONObject(body).optString("registration_id").isEmpty();
        } catch (JSONException e) {
            return false;
        }
    }

    private static byte[] status(boolean success) {
        return ("{\"status\":\"" + (success ? "SUCCESS" : "FAILURE") + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
