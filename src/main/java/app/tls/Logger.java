/*
 * Passes info, warning and error messages, with the caller's tag, to android.util.Log through one
 * shared instance.
 */
package app.tls;

import android.util.Log;

public class Logger {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
