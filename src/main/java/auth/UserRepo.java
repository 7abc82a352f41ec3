/*
 * Looks up a user's stored password hash by username with a new connection per call; returns null
 * both when no user matches and when the query fails, after logging it.
 */
package auth;

import db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRepo {
    private static final Logger log = LoggerFactory.getLogger(UserRepo.class);
    private final Database database;

    public UserRepo(Database database) {
        this.database = database;
    }

    public UserData get(String username) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT hashed_pass FROM users WHERE username = ?")) {
            statement.setString(1, username);
            ResultSet result = statement.executeQuery();
            // The username in the result is the argument passed in; only hashed_pass is read from
            // the row.
            return result.next() ? new UserData(username, result.getString("hashed_pass")) : null;
        } catch (SQLException e) {
            log.error("Could not read user {}", username, e);
            return null;
        }
    }
}
