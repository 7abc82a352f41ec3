/*
 * Single shared check that lets a request through when either login method accepts it; the
 * password session is checked first, so the sign-in server is only contacted when there is no
 * valid session cookie.
 */
package auth;

import io.javalin.http.Context;

public class LoginValidator {
    private static final LoginValidator INSTANCE = new LoginValidator();

    private LoginValidator() {}

    public static LoginValidator instance() {
        return INSTANCE;
    }

    public boolean isAuthorized(Context context, OAuthLogin oAuthLogin, PasswordLogin passwordLogin) {
        return passwordLogin.isAuthorized(context) || oAuthLogin.isAuthorized(context);
    }
}
