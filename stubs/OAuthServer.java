// Stand-in for the OAuth 2 sign-in server, for local runs and tests only; it is not a real sign-in
// service. Run it with `java stubs/OAuthServer.java`; it listens on localhost port 9000.
// /authorize sends the browser back to redirect_uri with a fresh code (and the state), /token trades
// a code it issued, once, for fresh access and refresh tokens, and /userinfo answers 200 only for
// an access token it issued.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthServer {
    private static final Set<String> codes = ConcurrentHashMap.newKeySet();
    private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 9000), 0);
        server.createContext("/authorize", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String code = UUID.randomUUID().toString();
            codes.add(code);
            String state = query.containsKey("state") ? "&state=" + query.get("state") : "";
            exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code + state);
            answer(exchange, 302, "");
        });
        server.createContext("/token", exchange -> {
            String code = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("code");
            // Ignores grant_type, client credentials and redirect_uri, which an OAuth 2 server
            // must check; only the code is checked.
            if (code == null || !codes.remove(code)) {
                answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String accessToken = UUID.randomUUID().toString();
            accessTokens.add(accessToken);
            // The refresh token is never stored, and tokens never expire.
            answer(exchange, 200, "{\"access_token\":\"%s\",\"token_type\":\"bearer\",\"expires_in\":3600,\"refresh_token\":\"%s\"}"
                    .formatted(accessToken, UUID.randomUUID()));
        });
        server.createContext("/userinfo", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            boolean known = authorization != null && accessTokens.contains(authorization.replaceFirst("(?i)^Bearer ", ""));
            answer(exchange, known ? 200 : 401, known ? "{\"sub\":\"admin\"}" : "{\"error\":\"invalid_token\"}");
        });
        server.start();
        System.out.println("Sign-in stand-in listening on http://localhost:9000");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null) return values;
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
