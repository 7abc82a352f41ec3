/*
 * Reads and writes rows of the articles table, opening a new connection from Database for each
 * call. Failures are logged and turned into an empty or partial list, null, -1 or false instead of
 * being thrown, so callers must check those values. Sections are stored as a JSON array string
 * through one shared Jackson mapper and parsed back by read, which builds every ArticleData the
 * class returns.
 */
package article;

import com.fasterxml.jackson.databind.ObjectMapper;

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

public class ArticleRepo {
    private static final Logger log = LoggerFactory.getLogger(ArticleRepo.class);
    private static final ObjectMapper mapper = new ObjectMapper();
    private final Database database;

    public ArticleRepo(Database database) {
        this.database = database;
    }

    /**
     * Rows come back in id order; if reading fails midway, the articles read so far are returned
     * after the error is logged.
     */
    public List<ArticleData> getAll() {
        List<ArticleData> articles = new ArrayList<>();
        try (Connection connection = database.getConnection();
             ResultSet result = connection.createStatement().executeQuery("SELECT * FROM articles ORDER BY id")) {
            while (result.next()) articles.add(read(result));
        } catch (Exception e) {
            log.error("Could not read the articles", e);
        }
        return articles;
    }

    /**
     * Returns null both when no row has this id and when the query fails, so callers can't tell
     * the two apart.
     */
    public ArticleData get(int id) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM articles WHERE id = ?")) {
            statement.setInt(1, id);
            // The ResultSet is not in the try header; closing the statement closes it as well.
            ResultSet result = statement.executeQuery();
            return result.next() ? read(result) : null;
        } catch (Exception e) {
            log.error("Could not read article {}", id, e);
            return null;
        }
    }

    /**
     * Returns the new row's id, or -1 on any failure, for example when the insert is rejected.
     */
    public int create(String title, String description, String[] sections) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO articles (title, description, sections) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, title);
            statement.setString(2, description);
            // The array is stored as JSON text, so sections ["Intro","Body"] become the string
            // ["Intro","Body"] in the column.
            statement.setString(3, mapper.writeValueAsString(sections));
            statement.executeUpdate();
            return statement.getGeneratedKeys().getInt(1);
        } catch (Exception e) {
            log.error("Could not create article {}", title, e);
            return -1;
        }
    }

    public boolean updateContent(int id, String column, String value) {
        return update(id, column, value);
    }

    /**
     * The column name is put into the SQL text, not bound, so callers must pass only a real column
     * of articles; just the value and id are parameters. Returns true only when a row changed, so
     * an unknown id gives false. Only SQLException is caught here.
     */
    public boolean update(int id, String column, Object value) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE articles SET " + column + " = ? WHERE id = ?")) {
            statement.setObject(1, value);
            statement.setInt(2, id);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            log.error("Could not update {} of article {}", column, id, e);
            return false;
        }
    }

    /**
     * False when no row had this id, so deleting the same article twice fails the second time.
     */
    public boolean delete(int id) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM articles WHERE id = ?")) {
            statement.setInt(1, id);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            log.error("Could not delete article {}", id, e);
            return false;
        }
    }

    private static ArticleData read(ResultSet result) throws Exception {
        String markdown = result.getString("markdown");
        // Content depends only on the markdown column: when it is null, content is null even if
        // html holds a value.
        ArticleContentData content = (markdown != null) ? new ArticleContentData(markdown, result.getString("html")) : null;
        return new ArticleData(result.getInt("id"), result.getString("title"), result.getString("description"),
                mapper.readValue(result.getString("sections"), String[].class), result.getBoolean("visible"), content);
    }
}
