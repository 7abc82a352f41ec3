/*
 * Keeps one visit counter per day in the stats table, with the day stored as LocalDate's text form
 * yyyy-MM-dd. increaseCounter adds one visit in a single upsert, and getCounters reads every day
 * back into a map. Failures are logged, not thrown.
 */
package stats;

import db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsRepo {
    private static final Logger log = LoggerFactory.getLogger(StatsRepo.class);
    private final Database database;

    public StatsRepo(Database database) {
        this.database = database;
    }

    public void increaseCounter(LocalDate date) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO stats (day, count) VALUES (?, 1) ON CONFLICT (day) DO UPDATE SET count = count + 1")) {
            statement.setString(1, date.toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            log.error("Could not count a visit on {}", date, e);
        }
    }

    public Map<LocalDate, Integer> getCounters() {
        Map<LocalDate, Integer> counters = new HashMap<>();
        try (Connection connection = database.getConnection();
             ResultSet result = connection.createStatement().executeQuery("SELECT day, count FROM stats")) {
            while (result.next()) counters.put(LocalDate.parse(result.getString("day")), result.getInt("count"));
        } catch (SQLException e) {
            // After an SQL error, the counters read so far are returned.
            log.error("Could not read the visit counters", e);
        }
        return counters;
    }
}
