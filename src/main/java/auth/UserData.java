package auth;

/**
 * A login from the users table: the username and the password hash stored for it.
 */
public record UserData(String username, String hashedPass) {}
