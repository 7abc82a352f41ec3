/*
 * Issues and checks signed session tokens for password logins. The HMAC-SHA256 key comes from
 * JWT_SECRET; if that is unset, each PasswordLogin makes its own random 32-byte key, so sessions
 * then end with a restart. A token holds only an expiry one hour ahead and is kept in the
 * session_jwt cookie with the same one-hour max age.
 */
package auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import io.javalin.http.Context;
import io.javalin.http.Cookie;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;

public class PasswordLogin {
    private static final String COOKIE = "session_jwt";
    /**
     * One hour, used both for the token's expiry and for the cookie's max age so the two end
     * together.
     */
    private static final int VALID_SECONDS = 60 * 60;
    private final Algorithm algorithm;

    public PasswordLogin() {
        String secret = System.getenv("JWT_SECRET");
        if (secret == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            secret = HexFormat.of().formatHex(random);
        }
        this.algorithm = Algorithm.HMAC256(secret);
    }

    public void generateSessionJWT(Context context) {
        String token = JWT.create().withExpiresAt(Instant.now().plusSeconds(VALID_SECONDS)).sign(algorithm);
        // The cookie is sent for every path and is HTTP-only, so page scripts can't read it; it is
        // not marked secure, so it is also sent over plain HTTP.
        context.cookie(new Cookie(COOKIE, token, "/", VALID_SECONDS, false, 0, true));
    }

    public boolean isAuthorized(Context context) {
        String token = context.cookie(COOKIE);
        if (token == null) return false;
        try {
            // verify checks both the signature and the expiry, so a token signed with another key
            // or older than an hour throws and is rejected.
            JWT.require(algorithm).build().verify(token);
            return true;
        } catch (JWTVerificationException e) {
            return false;
        }
    }

    public void logOut(Context context) {
        context.removeCookie(COOKIE);
    }
}
