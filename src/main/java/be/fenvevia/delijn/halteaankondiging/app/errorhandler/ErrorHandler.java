/*
 * Error reporting contract: call init once at startup, then handleError for each failure.
 */
package be.fenvevia.delijn.halteaankondiging.app.errorhandler;

public interface ErrorHandler {

    void init();
    void handleError(String message, Throwable throwable);

}
