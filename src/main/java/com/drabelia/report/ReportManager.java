/*
 * A single shared instance, reached through getInstance, writes each reported event as one info
 * line to the Android log under the caller's tag. The private constructor keeps that instance the
 * only one.
 */
package com.drabelia.report;

import android.util.Log;

import java.util.HashMap;

/**
 * Reports the app's events. Each event goes to the Android log under its tag, with its parameters.
 */
public class ReportManager {
    private static final ReportManager REPORT_MANAGER = new ReportManager();

    private ReportManager() {}

    public static ReportManager getInstance() {
        return REPORT_MANAGER;
    }

    /**
     * params may be null, when the event has none.
     */
    public void reportEvent(String tag, String event, HashMap<String, String> params) {
        Log.i(tag, event + (params == null ? "" : " " + params));
    }
}
