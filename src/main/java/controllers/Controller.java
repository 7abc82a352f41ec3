/*
 * Contract for controllers that register their HTTP routes on an app.
 */
package controllers;

public interface Controller {
    void setupRouting();
}
