/*
 * End-to-end tests that start the full app for each test on a free port with a fresh SQLite file
 * in a temporary folder, then drive it over HTTP. A single client with a CookieManager keeps the
 * cookies the app sets, so after logIn() later requests count as logged in. The tests cover
 * articles, Markdown preview, the login gate and logout, OAuth against a small sign-in server
 * started from stubs/OAuthServer.java, team editing with images, visit stats by period and the
 * delayed saving of site visibility.
 */
import com.google.common.hash.Hashing;

import db.Database;

import io.javalin.Javalin;

import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stats.StatsRepo;

import visibility.VisibilityRepo;
import visibility.VisibilityState;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppTest {
    @TempDir
    Path folder;
    Database database;
    Javalin app;
    /**
     * JUnit makes a new test instance for each test method by default, so each test starts with an
     * empty cookie jar.
     */
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeEach
    void start() throws Exception {
        database = new Database(folder.resolve("test.db").toString());
        // Port 0 lets the server pick a free port, read back through app.port().
        app = Main.createApp(database).start(0);
    }

    @AfterEach
    void stop() {
        app.stop();
    }

    HttpResponse<String> send(String method, String path, String body) throws Exception {
        // Absolute URLs, such as the sign-in server's authorize URL, are used as they are; paths
        // are sent to the local app.
        HttpRequest request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : "http://localhost:" + app.port() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Stores user admin with the SHA-256 hex of "secret", then logs in with those credentials; the
     * session cookie from the 200 response is kept by the client's CookieManager.
     */
    void logIn() throws Exception {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO users VALUES (?, ?)")) {
            statement.setString(1, "admin");
            statement.setString(2, Hashing.sha256().hashString("secret", StandardCharsets.UTF_8).toString());
            statement.executeUpdate();
        }
        assertEquals(200, send("POST", "/auth/password", "{\"username\":\"admin\",\"password\":\"secret\"}").statusCode());
    }

    /**
     * HttpClient does not follow redirects by default, so the 302 and its Location header can be
     * checked directly.
     */
    void assertRedirectsToLogin(String path) throws Exception {
        HttpResponse<String> response = send("GET", path, null);
        assertEquals(302, response.statusCode());
        assertEquals("/login", response.headers().firstValue("Location").orElse(""));
    }

    @Test
    void articlesAreCreatedAndListed() throws Exception {
        logIn();
        HttpResponse<String> created = send("POST", "/articles", "{\"title\":\"Hello\",\"description\":\"First\",\"sections\":[\"Intro\",\"Body\"]}");
        assertEquals(201, created.statusCode());
        // The database is new, so the first article gets id 1.
        assertEquals("1", created.body());
        HttpResponse<String> untitled = send("POST", "/articles", "{\"description\":\"First\",\"sections\":[]}");
        // Without a title the article is refused with 422 and the -1 id.
        assertEquals(422, untitled.statusCode());
        assertEquals("-1", untitled.body());
        // A new article is not visible and has null content until Markdown is stored for it.
        assertEquals("[{\"id\":1,\"title\":\"Hello\",\"description\":\"First\",\"sections\":[\"Intro\",\"Body\"],\"visible\":false,\"content\":null}]",
                send("GET", "/articles", null).body());
    }

    @Test
    void articleContentIsEditedAndRead() throws Exception {
        logIn();
        send("POST", "/articles", "{\"title\":\"Hello\",\"description\":\"First\",\"sections\":[]}");
        // Reading content before any is stored gives 400.
        assertEquals(400, send("GET", "/articles/1/content", null).statusCode());
        assertTrue(send("GET", "/article-edit?id=1", null).body().contains("<textarea"));
        assertEquals(200, send("PUT", "/articles/1/content", "{\"markdown\":\"# Hi\",\"html\":\"<h1>Hi</h1>\"}").statusCode());
        HttpResponse<String> content = send("GET", "/articles/1/content", null);
        assertEquals(200, content.statusCode());
        assertEquals("{\"markdown\":\"# Hi\",\"html\":\"<h1>Hi</h1>\"}", content.body());
    }

    @Test
    void markdownIsPreviewed() throws Exception {
        // Preview needs no login; the output shows that a heading keeps the space after the ## and
        // leaves *there* as plain text.
        HttpResponse<String> response = send("POST", "/articles/parse-markdown", "## Hi *there*");
        assertEquals(200, response.statusCode());
        assertEquals("<h2 class=\"md-heading md\"> Hi *there*</h2>", response.body());
    }

    @Test
    void articlesAreManaged() throws Exception {
        logIn();
        send("POST", "/articles", "{\"title\":\"Hello\",\"description\":\"First\",\"sections\":[]}");
        assertTrue(send("GET", "/article-manager", null).body().contains("<td>Hello</td>"));
        // Setting visibility answers with the updated article as JSON.
        assertTrue(send("PUT", "/articles/1/visible", "true").body().contains("\"visible\":true"));
        assertTrue(send("GET", "/articles", null).body().contains("\"visible\":true"));
        assertEquals(204, send("DELETE", "/articles/1", null).statusCode());
        // The second delete finds no row and gets 400.
        assertEquals(400, send("DELETE", "/articles/1", null).statusCode());
        assertEquals("[]", send("GET", "/articles", null).body());
    }

    @Test
    void passwordLoginOpensTheGateAndLogoutClosesIt() throws Exception {
        // Before login, manager pages redirect to /login.
        assertRedirectsToLogin("/article-manager");
        assertTrue(send("GET", "/login", null).body().contains("/auth/password"));
        logIn();
        assertEquals(200, send("GET", "/article-manager", null).statusCode());
        // A logged-in visit to /login is sent on to the article manager.
        assertEquals("/article-manager", send("GET", "/login", null).headers().firstValue("Location").orElse(""));
        send("DELETE", "/auth/login", null);
        assertRedirectsToLogin("/team-manager");
        // A wrong password gets 401 and gives no session, so pages stay closed.
        assertEquals(401, send("POST", "/auth/password", "{\"username\":\"admin\",\"password\":\"wrong\"}").statusCode());
        assertRedirectsToLogin("/team-manager");
    }

    @Test
    void oauthLoginAgainstTheSignInStandIn() throws Exception {
        // Starts the sign-in server as a single-file Java program with the same java binary that
        // runs the tests; inheritIO shows its output in the test log.
        Process standIn = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "stubs/OAuthServer.java").inheritIO().start();
        try {
            // Polls port 9000 every 100 ms until it accepts a connection, giving up after about 10
            // seconds by rethrowing the last failure.
            for (int tries = 0; ; tries++) {
                try (Socket socket = new Socket("localhost", 9000)) {
                    break;
                } catch (Exception notYet) {
                    if (tries > 100) throw notYet;
                    Thread.sleep(100);
                }
            }
            // The app returns the authorization URL as the response body.
            String authorizationUrl = send("POST", "/auth/oauth", null).body();
            // The sign-in server answers the authorize request with a redirect to the callback
            // carrying a code.
            String callback = send("GET", authorizationUrl, null).headers().firstValue("Location").orElseThrow();
            // Everything after code= is taken, so the code must be the last parameter in the
            // callback URL.
            String code = callback.substring(callback.indexOf("code=") + 5);
            assertRedirectsToLogin("/team-manager");
            // The callback trades the code for a token, sets the cookie and redirects, after which
            // the team manager opens.
            assertEquals(302, send("GET", "/auth/callback?code=" + code, null).statusCode());
            assertEquals(200, send("GET", "/team-manager", null).statusCode());
        } finally {
            // Destroying the process in finally frees port 9000 even when an assertion fails.
            standIn.destroy();
        }
    }

    @Test
    void teamIsListedAndShown() throws Exception {
        logIn();
        // A plain-text name is enough to create a member; the other fields start empty.
        assertEquals(200, send("PUT", "/team", "Ada").statusCode());
        assertEquals("[{\"id\":1,\"name\":\"Ada\",\"role\":\"\",\"description\":\"\",\"image\":\"\"}]", send("GET", "/team", null).body());
        assertTrue(send("GET", "/team-manager", null).body().contains("value=\"Ada\""));
    }

    @Test
    void teamMembersAreEditedAndGetImages() throws Exception {
        logIn();
        send("PUT", "/team", "Ada");
        assertEquals(200, send("POST", "/team/1", "{\"field\":\"role\",\"newVal\":\"Engineer\"}").statusCode());
        // Editing a member id that doesn't exist gives 400.
        assertEquals(400, send("POST", "/team/2", "{\"field\":\"role\",\"newVal\":\"Engineer\"}").statusCode());
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The type between '/' and ';' becomes the file extension, so this image is saved as
        // member-1.png.
        String dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(image);
        assertEquals(200, send("POST", "/team/1", "{\"field\":\"image\",\"newVal\":\"" + dataUrl + "\"}").statusCode());
        assertEquals("[{\"id\":1,\"name\":\"Ada\",\"role\":\"Engineer\",\"description\":\"\",\"image\":\"member-1.png\"}]", send("GET", "/team", null).body());
        // The saved file is served as a static file under /images.
        HttpResponse<byte[]> served = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + app.port() + "/images/member-1.png")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // ISO-8859-1 maps each byte to exactly one character, so the strings match only if the
        // served bytes equal the sent ones.
        assertEquals(new String(image, StandardCharsets.ISO_8859_1), new String(served.body(), StandardCharsets.ISO_8859_1));
    }

    @Test
    void visitsAreCountedAndShownByPeriod() throws Exception {
        assertRedirectsToLogin("/settings");
        logIn();
        StatsRepo statsRepo = new StatsRepo(database);
        // Seeds one visit at six, 29 and 30 days ago; with the two visits posted today this gives
        // today 2, last 7 days 2+1=3, last 30 days 3+1=4 and all 4+1=5.
        statsRepo.increaseCounter(LocalDate.now().minusDays(6));
        statsRepo.increaseCounter(LocalDate.now().minusDays(29));
        statsRepo.increaseCounter(LocalDate.now().minusDays(30));
        send("POST", "/stats", null);
        send("POST", "/stats", null);
        String page = send("GET", "/settings", null).body();
        assertTrue(page.contains("<td>Today</td><td>2</td>"), page);
        assertTrue(page.contains("<td>Last 7 days</td><td>3</td>"), page);
        assertTrue(page.contains("<td>Last 30 days</td><td>4</td>"), page);
        assertTrue(page.contains("<td>All</td><td>5</td>"), page);
    }

    @Test
    void siteVisibilityIsPushedByTheScheduledTask() throws Exception {
        // Without login the change is redirected and nothing is queued.
        assertEquals(302, send("PUT", "/site-visibility", "HIDDEN").statusCode());
        logIn();
        assertEquals(200, send("PUT", "/site-visibility", "HIDDEN").statusCode());
        VisibilityRepo stored = new VisibilityRepo(database);
        // The change is saved later, not during the request, so this polls the table once a second
        // for up to 70 seconds.
        for (int seconds = 0; stored.pull() != VisibilityState.HIDDEN && seconds < 70; seconds++) {
            Thread.sleep(1000);
        }
        assertEquals(VisibilityState.HIDDEN, stored.pull());
    }
}
