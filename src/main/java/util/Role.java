/*
 * Two route roles that Javalin uses for its access checks.
 */
package util;

import io.javalin.security.RouteRole;

public enum Role implements RouteRole {
    OPEN,
    LOGGED_IN
}
