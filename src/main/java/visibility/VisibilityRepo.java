/*
 * Holds a pending site-visibility change in memory and writes it to the visibility table only when
 * push runs. queue can be called any number of times; only the latest state waits, and push writes
 * it once and clears it. pull reads the stored state, falling back to VISIBLE.
 */
package visibility;

import db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisibilityRepo {
    private static final Logger log = LoggerFactory.getLogger(VisibilityRepo.class);
    private final Database database;
    /**
     * Holds only the most recent queued state; an atomic reference lets queue and push run on
     * different threads.
     */
    private final AtomicReference<VisibilityState> queued = new AtomicReference<>();

    public VisibilityRepo(Database database) {
        this.database = database;
    }

    public void queue(VisibilityState state) {
        queued.set(state);
    }

    public void push() {
        // Taking and clearing in one step means a state queued during a write is kept for the next
        // push rather than lost or written twice.
        VisibilityState state = queued.getAndSet(null);
        if (state == null) return;
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO visibility (id, state) VALUES (1, ?)")) {
            statement.setString(1, state.name());
            statement.executeUpdate();
        } catch (SQLException e) {
            log.error("Could not store visibility {}", state, e);
        }
    }

    public VisibilityState pull() {
        try (Connection connection = database.getConnection();
             ResultSet result = connection.createStatement().executeQuery("SELECT state FROM visibility")) {
            // With no row stored yet the site counts as VISIBLE; text that isn't a VisibilityState
            // name makes valueOf throw, and that is not caught here.
            return result.next() ? VisibilityState.valueOf(result.getString("state")) : VisibilityState.VISIBLE;
        } catch (SQLException e) {
            log.error("Could not read visibility", e);
            return VisibilityState.VISIBLE;
        }
    }
}
