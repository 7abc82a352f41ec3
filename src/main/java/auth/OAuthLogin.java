/*
 * Handles OAuth 2.0 sign-in against an external server through ScribeJava. The server base, client
 * id, secret and callback come from environment variables with local defaults, and the authorize
 * and token endpoints are built from that base. isAuthorized treats a request as logged in when
 * its token_id cookie, signed into a GET to the server's /userinfo, gets status 200, so each check
 * is a network call. logOut removes both token cookies.
 */
package auth;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;

import io.javalin.http.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthLogin {
    private static final Logger log = LoggerFactory.getLogger(OAuthLogin.class);
    /**
     * A field initializer runs before the constructor body, so server is already set when the
     * anonymous API below builds its endpoint URLs.
     */
    private final String server = System.getenv().getOrDefault("OAUTH_SERVER", "http://localhost:9000");
    private final OAuth20Service service;

    public OAuthLogin() {
        this.service = new ServiceBuilder(System.getenv().getOrDefault("OAUTH_CLIENT_ID", "backend"))
                .apiSecret(System.getenv().getOrDefault("OAUTH_CLIENT_SECRET", "backend-secret"))
                .callback(System.getenv().getOrDefault("OAUTH_CALLBACK", "http://localhost:7070/auth/callback"))
                .build(new DefaultApi20() {
                    @Override
                    public String getAccessTokenEndpoint() {
                        return server + "/token";
                    }

                    @Override
                    protected String getAuthorizationBaseUrl() {
                        return server + "/authorize";
                    }
                });
    }

    public OAuth20Service getService() {
        return service;
    }

    /**
     * No token_id cookie means no call to the server at all.
     */
    public boolean isAuthorized(Context context) {
        String token = context.cookie("token_id");
        if (token == null) return false;
        OAuthRequest request = new OAuthRequest(Verb.GET, server + "/userinfo");
        service.signRequest(token, request);
        try {
            // Any status other than 200, such as a rejected or expired token, counts as not logged
            // in.
            return service.execute(request).getCode() == 200;
        } catch (Exception e) {
            // If the server can't be reached, the request is simply not authorized through OAuth;
            // a password session can still let it in.
            log.warn("Sign-in server unreachable: {}", e.getMessage());
            return false;
        }
    }

    public void logOut(Context context) {
        context.removeCookie("token_id");
        // refresh_token is cleared as well, though only token_id is read here.
        context.removeCookie("refresh_token");
    }
}
