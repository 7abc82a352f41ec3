/*
 * Exposes article management over HTTP by registering routes on the shared Javalin app, each
 * delegating to an ArticleRepo built from the given Database. Public routes list articles and
 * serve their content, while LOGGED_IN routes create, edit, hide and delete articles and render
 * the manager page; the role itself is enforced by the before-matched check that
 * SecurityController registers. The constructor registers the routes, so building the controller
 * is enough to activate them.
 */
package controllers;

import article.ArticleContentData;
import article.ArticleData;
import article.ArticleRepo;

import data.Payloads.ArticleContentRequest;
import data.Payloads.ArticleCreationRequest;

import db.Database;

import io.javalin.Javalin;
import io.javalin.http.HttpStatus;
import io.javalin.rendering.template.TemplateUtil;

import java.text.ParseException;
import java.util.List;

import parser.Parser;

import static io.javalin.http.HttpStatus.BAD_REQUEST;
import static io.javalin.http.HttpStatus.CREATED;
import static io.javalin.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static io.javalin.http.HttpStatus.NO_CONTENT;
import static io.javalin.http.HttpStatus.OK;
import static io.javalin.http.HttpStatus.UNPROCESSABLE_CONTENT;
import static util.Role.LOGGED_IN;
import static util.Role.OPEN;

public class ArticleController implements Controller {
    
    private final Javalin app;
    private final ArticleRepo articleRepo;

    public ArticleController(Javalin app, Database database) {
        this.app = app;
        this.articleRepo = new ArticleRepo(database);

        setupRouting();
    }

    @Override
    public void setupRouting() {
        app.get("/articles", context -> {
            var response = articleRepo.getAll().toArray(ArticleData[]::new);
            context.json(response).status(HttpStatus.OK);
        }, OPEN)
        .get("/article-manager", context -> {
            List<ArticleData> articles = articleRepo.getAll();
            context.render("article-manager.html", TemplateUtil.model("articles", articles));
        }, LOGGED_IN)
        .post("/articles", context -> {
            ArticleCreationRequest json = context.bodyAsClass(ArticleCreationRequest.class);
            // A result of -1 from create means nothing was created and maps to 422; any other
            // value is the new id, sent back as plain text with 201.
            int id = articleRepo.create(json.title(), json.description(), json.sections());
            
            context.status((id != -1) ? CREATED : UNPROCESSABLE_CONTENT);
            context.result(String.valueOf(id));
        }, LOGGED_IN)
        .get("/articles/{id}/content", context -> {
            System.out.println("Received, id: " + context.pathParam("id"));
            
            // A non-numeric id makes parseInt throw before the repo is queried.
            int id = Integer.parseInt(context.pathParam("id"));
            ArticleContentData result = articleRepo.get(id).content();
            
            // When the content is null the reply is 400 with an empty-string JSON body instead of
            // an object.
            context.status((result != null) ? OK : BAD_REQUEST);
            context.json((result != null) ? result : "");
        }, OPEN)
        .put("/articles/{id}/content", context -> {
            ArticleContentRequest payload = context.bodyAsClass(ArticleContentRequest.class);
            String markdown = payload.markdown();
            String html = payload.html();
            int id = Integer.parseInt(context.pathParam("id"));
            // The && short-circuits, so if the markdown write fails the html write is skipped;
            // both must succeed for 200, otherwise the status is 500.
            context.status((articleRepo.updateContent(id, "markdown", markdown) && articleRepo.updateContent(id, "html", html)) ? OK : INTERNAL_SERVER_ERROR);
        }, LOGGED_IN)
        .put("/articles/{id}/visible", context -> {
            int id = Integer.parseInt(context.pathParam("id"));
            // parseBoolean gives true only for the text "true" in any letter case; any other body,
            // empty included, sets visible to false.
            boolean visible = Boolean.parseBoolean(context.body());
            
            articleRepo.update(id, "visible", visible);
            
            // Returns the article as read back after the update, so the client sees the stored
            // visibility.
            context.json(articleRepo.get(id));
            context.status(OK);
        }, LOGGED_IN)
        .delete("/articles/{id}", context -> {
            boolean success = articleRepo.delete(Integer.parseInt(context.pathParam("id")));
            context.status((success) ? NO_CONTENT : BAD_REQUEST);
        }, LOGGED_IN)
        .get("/article-edit", context -> context.render("article-edit.html"))
        .post("/articles/parse-markdown", context -> {
            String toParse = context.body();
            try {
                context.result(new Parser(toParse).parse());
                context.status(OK);
            } catch (ParseException e) {
                context.status(BAD_REQUEST);
            }
        });
    }
}
