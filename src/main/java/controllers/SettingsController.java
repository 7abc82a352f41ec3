/*
 * Serves the settings page with computed stats and lets logged-in users change site visibility. A
 * change is only queued in VisibilityRepo; a background task pushes queued changes and pulls the
 * current state once a minute, so a new state can take up to a minute to apply.
 */
package controllers;

import db.Database;

import io.javalin.Javalin;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stats.CalculatedStats;
import stats.StatsRepo;

import visibility.VisibilityRepo;
import visibility.VisibilityState;

import static io.javalin.http.HttpStatus.OK;
import static util.Role.LOGGED_IN;

public class SettingsController implements Controller {
    private static final Logger log = LoggerFactory.getLogger(SettingsController.class);
    private final Javalin app;
    private final StatsRepo sharedStatsRepo;
    private final VisibilityRepo visibilityRepo;
    /**
     * Static, so all instances share one worker thread; each construction schedules another
     * periodic task on it.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private static VisibilityState currentState = VisibilityState.VISIBLE;

    public SettingsController(Javalin app, Database database, StatsController statsController) {
        this.app = app;
        this.sharedStatsRepo = statsController.getStatsRepo();
        this.visibilityRepo = new VisibilityRepo(database);

        setupRouting();
        setupExecutor();
    }

    @Override
    public void setupRouting() {
        app.get("/settings", context -> {
            context.render("settings.html", new CalculatedStats(sharedStatsRepo).asMap());
        }, LOGGED_IN)
        .put("/site-visibility", context -> {
            // valueOf needs the body to be an exact enum constant name; anything else throws
            // IllegalArgumentException.
            VisibilityState nextState = VisibilityState.valueOf(context.body());
            visibilityRepo.queue(nextState);

            context.status(OK);
        }, LOGGED_IN);
    }

    private void setupExecutor() {
        // Starts at once (delay 0) and repeats every minute; push runs before pull, so a queued
        // change is written before the state is read back.
        executor.scheduleAtFixedRate(() -> {
            visibilityRepo.push();
            currentState = visibilityRepo.pull();

            log.info("Site set to {}", currentState);
        }, 0, 1, TimeUnit.MINUTES);
    }
}
