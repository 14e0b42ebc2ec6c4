/*
 * STAND-IN SERVER, not the real thing: it plays the secret server, the platform (with its vault
 * broker and one vault) and the cache that the driver and the setup utility talk to, since those
 * servers can't be had here. It serves their protocol on one loopback port, from the accounts and
 * secrets of a data file (stubs/standin.properties), with random bearer tokens that expire.
 *
 * Start: java stubs/StandInServer.java [data file] [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    private static final String VAULT_PREFIX = "/vault";

    private final Properties data;
    private final long expiresIn;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** kind is "ss", "platform" or "cache": the login that issued the token. */
    private record Token(String kind, Instant expiry) {
    }

    private StandInServer(Properties data) {
        this.data = data;
        this.expiresIn = Long.parseLong(data.getProperty("expiresIn", "3600"));
    }

    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(args.length > 0 ? args[0] : "stubs/standin.properties"))) {
            data.load(in);
        }
        HttpServer server = start(data, args.length > 1 ? Integer.parseInt(args[1]) : 8088);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves the data on the loopback address; port 0 takes a free port. */
    public static HttpServer start(Properties data, int port) throws IOException {
        StandInServer standIn = new StandInServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/oauth2/token") && "password".equals(form.get("grant_type"))) {
                login(exchange, "ss", form.get("username"), form.get("password"));
                return;
            }
            if (path.equals("/identity/api/oauth2/token/xpmplatform") && "client_credentials".equals(form.get("grant_type"))
                    && "xpmheadless".equals(form.get("scope"))) {
                login(exchange, "platform", form.get("client_id"), form.get("client_secret"));
                return;
            }
            if (path.equals("/api/token") && form.get("baseUrl") != null && accepts("ss", form.get("username"), form.get("password"))) {
                Instant expiry = Instant.now().plusSeconds(expiresIn);
                send(exchange, 200, "{\"token\":" + quote(issue("cache", expiry)) + ",\"expirationTime\":" + quote(expiry.toString()) + "}");
                return;
            }
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String id = path.substring(path.lastIndexOf('/') + 1);
        String comment = parse(exchange.getRequestURI().getRawQuery()).get("autoComment");
        if (path.equals("/vaultbroker/api/vaults")) {
            if (authorized(exchange, "platform")) {
                String vaultURL = "http://" + exchange.getRequestHeaders().getFirst("Host") + VAULT_PREFIX;
                send(exchange, 200, "{\"vaults\":[{\"vaultId\":\"1\",\"name\":\"Default vault\",\"type\":\"SecretServer\","
                        + "\"isDefault\":true,\"isActive\":true,\"connection\":{\"url\":" + quote(vaultURL) + "}}]}");
            }
        } else if (path.equals("/api/v1/secrets/" + id) || path.equals(VAULT_PREFIX + "/api/v1/secrets/" + id)) {
            if (authorized(exchange, path.startsWith(VAULT_PREFIX) ? "platform" : "ss") && found(exchange, id, path, comment)) {
                send(exchange, 200, "{\"id\":" + quote(id) + ",\"name\":" + quote(data.getProperty("secret." + id + ".name"))
                        + ",\"items\":[" + item("Username", "username", id) + "," + item("Password", "password", id) + "]}");
            }
        } else if (path.equals("/api/credential/" + id)) {
            if (authorized(exchange, "cache") && found(exchange, id, path, comment)) {
                send(exchange, 200, "{\"username\":" + quote(data.getProperty("secret." + id + ".username"))
                        + ",\"password\":" + quote(data.getProperty("secret." + id + ".password")) + "}");
            }
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private void login(HttpExchange exchange, String kind, String user, String secret) throws IOException {
        if (!accepts(kind, user, secret)) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = issue(kind, Instant.now().plusSeconds(expiresIn));
        // The refresh token is issued already expired, and no request checks for the refresh kind.
        // A refresh_token grant to /oauth2/token therefore falls through to 400, unlike an OAuth2
        // server that issues refresh tokens, which trades a live one for a new access token.
        send(exchange, 200, "{\"access_token\":" + quote(token) + ",\"token_type\":\"bearer\",\"expires_in\":" + expiresIn
                + (kind.equals("ss") ? ",\"refresh_token\":" + quote(issue("refresh", Instant.now())) : "") + "}");
    }

    private boolean accepts(String kind, String user, String secret) {
        return user != null && secret != null && secret.equals(data.getProperty(kind + "." + user));
    }

    private String issue(String kind, Instant expiry) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, new Token(kind, expiry));
        return token;
    }

    /** Answers 401 and returns false unless the request bears a live token of that kind. */
    private boolean authorized(HttpExchange exchange, String kind) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Token token = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (token != null && token.kind().equals(kind) && Instant.now().isBefore(token.expiry())) {
            return true;
        }
        send(exchange, 401, "{\"error\":\"unauthorized\"}");
        return false;
    }

    /** Answers 404 and returns false for an unknown secret; logs each secret it serves. */
    private boolean found(HttpExchange exchange, String id, String path, String comment) throws IOException {
        if (data.getProperty("secret." + id + ".username") == null) {
            send(exchange, 404, "{\"error\":\"secret not found\"}");
            return false;
        }
        System.out.println("StandInServer: secret " + id + " served at " + path + " autoComment=" + comment);
        return true;
    }

    private String item(String fieldName, String slug, String id) {
        return "{\"fieldName\":" + quote(fieldName) + ",\"slug\":" + quote(slug) + ",\"itemValue\":"
                + quote(data.getProperty("secret." + id + "." + slug)) + "}";
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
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
