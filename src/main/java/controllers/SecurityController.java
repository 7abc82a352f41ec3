/*
 * Guards the site and handles logins by both OAuth and username/password. A before-matched handler
 * checks each route tagged LOGGED_IN through LoginValidator and throws UnauthorizedResponse, which
 * the exception handler registered last turns into a redirect to /login. The OAuth flow hands the
 * client an authorization URL, and the callback then trades the returned code for tokens kept in
 * cookies. The password flow compares a SHA-256 hash with the stored one and issues a session JWT,
 * and logging out clears both kinds of session.
 */
package controllers;

import auth.LoginValidator;
import auth.OAuthLogin;
import auth.PasswordLogin;
import auth.UserRepo;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.google.common.hash.Hashing;

import data.Payloads.LoginPayload;

import db.Database;

import io.javalin.Javalin;
import io.javalin.http.Cookie;
import io.javalin.http.UnauthorizedResponse;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.javalin.http.HttpStatus.FORBIDDEN;
import static io.javalin.http.HttpStatus.UNAUTHORIZED;
import static util.Role.LOGGED_IN;
import static util.Role.OPEN;

public class SecurityController implements Controller {
    private final Javalin app;
    private final UserRepo userRepo;
    private final PasswordLogin passwordLogin;
    private final OAuthLogin oAuthLogin;
    private static final Logger log = LoggerFactory.getLogger(SecurityController.class);

    public SecurityController(Javalin app, Database database) {
        this.app = app;
        this.passwordLogin = new PasswordLogin();
        this.oAuthLogin = new OAuthLogin();
        this.userRepo = new UserRepo(database);

        setupRouting();
    }

    @Override
    public void setupRouting() {
        // Runs before every matched route; routes without the LOGGED_IN role pass straight
        // through.
        app.beforeMatched("/*", context -> {
            if (context.routeRoles().contains(LOGGED_IN) &&
                    !LoginValidator.instance().isAuthorized(context, oAuthLogin, passwordLogin)) {
                throw new UnauthorizedResponse();
            }
        })
        .get("/login", context -> {
            if (LoginValidator.instance().isAuthorized(context, oAuthLogin, passwordLogin)) {
                context.redirect("/article-manager");
            } else {
                context.render("../login/login.html");
            }
        }, OPEN)
        .post("/auth/oauth", context -> {
            // The offline_access scope asks the provider for a refresh token as well, which the
            // callback stores in its own cookie; the URL is returned as text for the client to
            // navigate to.
            final String authUrl = oAuthLogin.getService().createAuthorizationUrlBuilder()
                    .scope("offline_access")
                    .build();
            context.result(authUrl);
        }, OPEN)
        .get("/auth/callback", context -> {
            try {
                final String code = context.queryParam("code");
                final OAuth2AccessToken idToken = oAuthLogin.getService().getAccessToken(code);

                // Both cookies last 60 * 60 = 3600 seconds (one hour), cover path "/", are not
                // marked secure and are HTTP-only, so page scripts cannot read them.
                final Cookie tokenCookie = new Cookie("token_id", idToken.getAccessToken(), "/", 60 * 60, false, 0, true);
                final Cookie refreshCookie = new Cookie("refresh_token", idToken.getRefreshToken(), "/", 60 * 60, false, 0, true);

                context.header("Access-Control-Expose-Headers", "Set-Cookie");

                context.cookie(tokenCookie).cookie(refreshCookie);
                context.redirect("../article-manager");
            } catch (InterruptedException | ExecutionException e) {
                context.status(FORBIDDEN).result("Error during authentication: " + e.getMessage());
            }
        }, OPEN)
        .post("/auth/password", context -> {
            LoginPayload formInfo = context.bodyAsClass(LoginPayload.class);
            String username = formInfo.username();
            String password = formInfo.password();

            // The hash is the lowercase hex SHA-256 of the UTF-8 password, so stored hashedPass
            // values must be encoded the same way for the equality check to pass.
            String hashedPass = Hashing.sha256().hashString(password, StandardCharsets.UTF_8).toString();

            if (userRepo.get(username).hashedPass().equals(hashedPass)) {
                passwordLogin.generateSessionJWT(context);
            } else {
                context.status(UNAUTHORIZED);
            }
        }, OPEN)
        .delete("/auth/login", context -> {
            // Clears both login kinds without checking which one is active, since the caller may
            // be logged in by either.
            passwordLogin.logOut(context);
            oAuthLogin.logOut(context);
        }, OPEN)
        .exception(UnauthorizedResponse.class, (e, context) -> {
            context.redirect("/login");
        });
    }
}
