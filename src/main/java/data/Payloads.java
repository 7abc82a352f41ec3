/*
 * Groups immutable records carrying request data: login credentials, a team field update, and
 * article creation and content.
 */
package data;

public class Payloads {
    public record LoginPayload (String username, String password) {}
    public record UpdateTeamPayload (String field, String newVal) {}
    public record ArticleCreationRequest (String title, String description, String[] sections) {}
    public record ArticleContentRequest (String markdown, String html) {}
}
