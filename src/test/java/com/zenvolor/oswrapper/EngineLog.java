/*
 * Gives back, in order, the messages logged under the tag "GameThread". This is how tests see
 * which engine calls were made and with what arguments.
 */
package com.zenvolor.oswrapper;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** The calls that the engine stand-in has received, in order, as it logged them. */
public final class EngineLog {
    public static List<String> calls() {
        return ShadowLog.getLogsForTag("GameThread").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
