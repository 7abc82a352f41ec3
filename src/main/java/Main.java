/*
 * Builds and starts the web application. main opens the SQLite-backed Database named by the
 * DATABASE variable (default backend.db) and starts on PORT (default 7070). createApp is kept
 * separate so tests can pass their own Database and start on any port. It makes sure the images
 * folder exists, sets up Thymeleaf with templates loaded from the classpath under /templates/,
 * serves the images folder under /images, and hands the app and database to each controller.
 */
import controllers.ArticleController;
import controllers.SecurityController;
import controllers.SettingsController;
import controllers.StatsController;
import controllers.TeamController;

import db.Database;

import io.javalin.Javalin;
import io.javalin.http.staticfiles.Location;
import io.javalin.rendering.template.JavalinThymeleaf;

import java.nio.file.Files;
import java.nio.file.Path;

import org.thymeleaf.TemplateEngine;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

public class Main {
    public static void main(String[] args) throws Exception {
        Database database = new Database(System.getenv().getOrDefault("DATABASE", "backend.db"));
        createApp(database).start(Integer.parseInt(System.getenv().getOrDefault("PORT", "7070")));
    }

    public static Javalin createApp(Database database) throws Exception {
        // createDirectories also makes missing parents and does nothing when the folder already
        // exists, so a restart with existing images still works.
        Path images = Files.createDirectories(Path.of(System.getenv().getOrDefault("IMAGES", "images")));
        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
        resolver.setPrefix("/templates/");
        TemplateEngine templateEngine = new TemplateEngine();
        templateEngine.setTemplateResolver(resolver);

        Javalin app = Javalin.create(config -> {
            config.fileRenderer(new JavalinThymeleaf(templateEngine));
            config.staticFiles.add(staticFiles -> {
                staticFiles.hostedPath = "/images";
                staticFiles.directory = images.toAbsolutePath().toString();
                staticFiles.location = Location.EXTERNAL;
            });
        });

        new SecurityController(app, database);
        new ArticleController(app, database);
        new TeamController(app, database);
        // The StatsController is kept in a variable because SettingsController takes it, so it has
        // to be built first.
        StatsController statsController = new StatsController(app, database);
        new SettingsController(app, database, statsController);
        return app;
    }
}
