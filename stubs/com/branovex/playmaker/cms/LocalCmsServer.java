// Stand-in for the PlayMaker CMS server (api-token-auth/, api-token-gapi/, api/assets/): a local HTTP server.
package com.branovex.playmaker.cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the three CMS calls the app makes on 127.0.0.1 and a free port. A login is checked
 * against the server's own user list (name to password) or id-token list (id token to name) and
 * answers {"token": ...}; the asset list needs "Authorization: Token ..." with a token it handed
 * out and is read from the data file (a JSON array of assets) on every request.
 */
public class LocalCmsServer {

    private final Map<String, String> users;
    private final Map<String, String> idTokens;
    private final File assetsFile;
    /** Handed-out token to user name. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public LocalCmsServer(Map<String, String> users, File assetsFile) {
        this(users, Collections.<String, String>emptyMap(), assetsFile);
    }

    public LocalCmsServer(Map<String, String> users, Map<String, String> idTokens, File assetsFile) {
        this.users = new HashMap<>(users);
        this.idTokens = new HashMap<>(idTokens);
        this.assetsFile = assetsFile;
    }

    /**
     * Starts listening and returns the base URL, e.g. "http://127.0.0.1:41234/".
     */
    public synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::handle);
            server.start();
        }
        return getBaseUrl();
    }

    public synchronized String getBaseUrl() {
        if (server == null) {
            throw new IllegalStateException("Server not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("/api-token-auth/".equals(path) && "POST".equals(method)) {
                JSONObject request = readJson(exchange);
                String name = request.optString("username", null);
                String password = request.optString("password", null);
                if (name != null && password != null && password.equals(users.get(name))) {
                    sendToken(exchange, name);
                } else {
                    send(exchange, 400, "{\"non_field_errors\":[\"Unable to log in with provided credentials.\"]}");
                }
            } else if ("/api-token-gapi/".equals(path) && "POST".equals(method)) {
                String name = idTokens.get(readJson(exchange).optString("idtoken", ""));
                if (name != null) {
                    sendToken(exchange, name);
                } else {
                    send(exchange, 400, "{\"non_field_errors\":[\"Invalid id token.\"]}");
                }
            } else if ("/api/assets/".equals(path) && "GET".equals(method)) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Token ") || !tokens.containsKey(auth.substring(6))) {
                    send(exchange, 401, "{\"detail\":\"Invalid token.\"}");
                } else {
                    send(exchange, 200, new String(Files.readAllBytes(assetsFile.toPath()), StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "{\"detail\":\"Not found.\"}");
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"detail\":\"JSON parse error.\"}");
        } finally {
            exchange.close();
        }
    }

    private void sendToken(HttpExchange exchange, String name) throws IOException {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        tokens.put(token.toString(), name);
        send(exchange, 200, "{\"token\":\"" + token + "\"}");
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
