package allaza.utilities;

import android.content.Context;

import io.sentry.Sentry;

public class Log {
    /**
     * Captured when the class is first loaded, so every tag shows milliseconds elapsed since then,
     * e.g. "AllaZa@1500: Net" at 1.5 s.
     */
    private static final long launchTime = System.currentTimeMillis();
    private static boolean _loggingInitialized = false;
    public boolean debugEnabled = true;
    public boolean infoEnabled = true;
    public boolean errorEnabled = true;

    private final String tag;

    public Log(String tag) {
        this.tag = tag;
    }

    public Log(String tag, boolean debugEnabled, boolean infoEnabled, boolean errorEnabled) {
        this.tag = tag;
        this.debugEnabled = debugEnabled;
        this.infoEnabled = infoEnabled;
        this.errorEnabled = errorEnabled;
    }

    public static void init(Context context) {
        // Later calls return here, so only the first call sets the flag.
        if(_loggingInitialized) return;

        _loggingInitialized = true;
    }

    public void debug(String message) {
        // don't log if debug logging is disabled
        if(!debugEnabled) return;

        // send log message to android system
        android.util.Log.d("AllaZa@" + (System.currentTimeMillis() - Log.launchTime) + ": " + tag, message);
    }

    public void error(String message, Throwable throwable, boolean reportToSentry) {
        if(errorEnabled) {
            android.util.Log.e("AllaZa@" + (System.currentTimeMillis() - Log.launchTime) + ": " + tag, message, throwable);
            // Nested inside errorEnabled, so disabling errors also stops Sentry reports.
            if(reportToSentry) {
                Sentry.captureException(throwable);
            }
        }
    }

    public void error(String message, boolean reportToSentry) {
        // don't log if error logging is disabled
        if(!errorEnabled) return;

        // generate trace and log
        error(message, new LogTraceException(message).fillInStackTrace(), reportToSentry);
    }

    public void info(String message) {
        // don't log if info logging is disabled
        if(!infoEnabled) return;

        // send log message to android system
        android.util.Log.i("AllaZa@" + (System.currentTimeMillis() - Log.launchTime) + ": " + tag, message);
    }

    private static class LogTraceException extends Throwable {
        LogTraceException(String message) {
            super(message);
        }
    }
}
