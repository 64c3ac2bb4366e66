/*
 * Static wrappers that write messages to Android's Log under the fixed tag "CSDK" at info, warn
 * and error levels, while debug discards its message.
 */
package unnamed;

import android.util.Log;

public final class Logger {
    public static final String TAG = "CSDK";

    public static final void info(final String message) {
        Log.i(TAG, message);
    }

    public static final void info(final String message, Throwable throwable) {
        Log.i(TAG, message, throwable);
    }

    public static final void warn(final String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }

    public static final void warn(final String message) {
        Log.w(TAG, message);
    }

    public static final void error(final String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static final void error(final String message) {
        Log.e(TAG, message);
    }

    /**
     * With a null throwable the message goes to debug and is dropped, so only calls that carry a
     * throwable produce output, at error level.
     */
    public static final void errorOrDebug(final String message, Throwable throwable) {
        if (throwable == null) {
            debug(message);
        } else {
            error(message, throwable);
        }
    }

    public static final void debug(final String message) {
        // debug output is disabled
    }
}
