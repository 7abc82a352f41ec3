/*
 * Manages team members over HTTP: a listing for any caller, plus a manager page, field-by-field
 * updates and creation for logged-in users. Updates go straight to TeamRepo, except images, which
 * FileManager writes first so that the repo stores only the resulting file name.
 */
package controllers;

import data.Payloads.UpdateTeamPayload;

import db.Database;

import io.javalin.Javalin;
import io.javalin.http.HttpStatus;
import io.javalin.rendering.template.TemplateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.TeamData;
import team.TeamRepo;

import util.FileManager;

import static io.javalin.http.HttpStatus.BAD_REQUEST;
import static io.javalin.http.HttpStatus.OK;
import static util.Role.LOGGED_IN;

public class TeamController implements Controller {
    private final Javalin app;
    private final TeamRepo teamRepo;
    private final FileManager fileManager;
    private static final Logger log = LoggerFactory.getLogger(TeamController.class);

    public TeamController(Javalin app, Database database) {
        this.app = app;
        this.teamRepo = new TeamRepo(database);
        // FileManager receives the same repo instance that the routes use.
        this.fileManager = new FileManager(teamRepo);

        setupRouting();
    }

    @Override
    public void setupRouting() {
        // Registered without a role, so the before-matched login check does not apply to this
        // listing.
        app.get("/team", context -> {
            var teamMembers = teamRepo.getAll();
    
            context.json(teamMembers).status(HttpStatus.OK);
        })
        .get("/team-manager", context -> {
            var teamMembers = teamRepo.getAll();
    
            context.render("team-manager.html", TemplateUtil.model("teamMembers", teamMembers));
        }, LOGGED_IN)
        .post("/team/{id}", context -> {
            int memberId = Integer.parseInt(context.pathParam("id"));
            
            log.info("[UPD], id: {}", memberId);
            
            UpdateTeamPayload payload = context.bodyAsClass(UpdateTeamPayload.class);
    
            boolean success;
            // For the field "image" the payload goes to FileManager, and the file name it returns
            // is stored instead of newVal; any other field name is passed to update as given.
            if (payload.field().equals("image")) {
                String fileName = fileManager.writeImage(memberId, payload);
                success = teamRepo.update(memberId, payload.field(), fileName);
            } else {
                success = teamRepo.update(memberId, payload.field(), payload.newVal());
            }
            
            context.status((success) ? OK : BAD_REQUEST);
        }, LOGGED_IN)
        .put("/team", context -> {
            String name = context.body();
            // Creates a member from defaults with only the body as its name; create returns -1 on
            // failure, which maps to 400.
            boolean success = teamRepo.create(TeamData.defaultWithName(name)) != -1;
            
            context.status((success) ? OK : BAD_REQUEST);
        }, LOGGED_IN);
    }
}
