/**
 * Keeps the first exception reported.
 */
public final class ErrorTracker {

    private static Exception firstError;

    /** Saves the first error seen; later errors are ignored. */
    public static void recordError(Exception ex, String context) {
        // Later errors are dropped, so the one that occurred first is kept.
        if (firstError == null) {
            firstError = ex;
        }
    }
}
