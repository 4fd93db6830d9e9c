package build.leash.sdk;

/**
 * A tool call that failed: the server's error, or why no answer came.
 */
public class LeashError extends Exception {

    public LeashError(String message) {
        super(message);
    }

    public LeashError(String message, Throwable cause) {
        super(message, cause);
    }
}
