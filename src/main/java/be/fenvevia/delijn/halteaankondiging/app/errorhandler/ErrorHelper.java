/*
 * Filters throwables before they reach an ErrorHandler and supplies a default message.
 */
package be.fenvevia.delijn.halteaankondiging.app.errorhandler;

public class ErrorHelper {

    public static void handleThrowable(ErrorHandler errorHandler, Throwable throwable) {
        if (remoteLog(throwable)) {
            // A throwable without a message, such as a bare NullPointerException, is reported as
            // "Halteaankondiging".
            String message = throwable.getMessage() != null ? throwable.getMessage() : "Halteaankondiging";
            errorHandler.handleError(message, throwable);
        }
    }

    /**
     * Null throwables are dropped without any report.
     */
    private static boolean remoteLog(Throwable throwable) {
        return throwable != null;
    }

}
