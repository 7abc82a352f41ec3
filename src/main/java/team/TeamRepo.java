/*
 * Reads, inserts and updates rows of the team table with a new connection per call. Failures are
 * logged and turned into an empty or partial list, -1 or false instead of being thrown.
 */
package team;

import db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamRepo {
    private static final Logger log = LoggerFactory.getLogger(TeamRepo.class);
    private final Database database;

    public TeamRepo(Database database) {
        this.database = database;
    }

    /**
     * Members come back in id order.
     */
    public List<TeamData> getAll() {
        List<TeamData> members = new ArrayList<>();
        try (Connection connection = database.getConnection();
             ResultSet result = connection.createStatement().executeQuery("SELECT * FROM team ORDER BY id")) {
            while (result.next()) {
                members.add(new TeamData(result.getInt("id"), result.getString("name"), result.getString("role"),
                        result.getString("description"), result.getString("image")));
            }
        } catch (SQLException e) {
            log.error("Could not read the team", e);
        }
        return members;
    }

    /**
     * The member's id is ignored; the database assigns one, returned here, or -1 on failure.
     */
    public int create(TeamData member) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO team (name, role, description, image) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, member.name());
            statement.setString(2, member.role());
            statement.setString(3, member.description());
            statement.setString(4, member.image());
            statement.executeUpdate();
            return statement.getGeneratedKeys().getInt(1);
        } catch (SQLException e) {
            log.error("Could not add team member {}", member.name(), e);
            return -1;
        }
    }

    /**
     * The column name is put into the SQL text, not bound, so only a real column of team may be
     * passed. Returns false when no row has this id.
     */
    public boolean update(int id, String column, String value) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE team SET " + column + " = ? WHERE id = ?")) {
            // Every value is bound as a string, unlike the articles update, which takes any
            // Object.
            statement.setString(1, value);
            statement.setInt(2, id);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            log.error("Could not update {} of team member {}", column, id, e);
            return false;
        }
    }
}
