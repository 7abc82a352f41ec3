/*
 * Counts visits: an open POST /stats adds one to the counter for the current date, and the repo is
 * exposed so other controllers read the same counts.
 */
package controllers;

import db.Database;

import io.javalin.Javalin;

import java.time.LocalDate;

import stats.StatsRepo;

import static util.Role.OPEN;

public class StatsController implements Controller {
    private final Javalin app;
    private final StatsRepo statsRepo;

    public StatsController(Javalin app, Database database) {
        this.app = app;
        this.statsRepo = new StatsRepo(database);

        setupRouting();
    }

    @Override
    public void setupRouting() {
        // LocalDate.now() uses the server's default time zone to decide which day is counted.
        app.post("/stats", context -> statsRepo.increaseCounter(LocalDate.now()), OPEN);
    }

    public StatsRepo getStatsRepo() {
        return statsRepo;
    }
}
