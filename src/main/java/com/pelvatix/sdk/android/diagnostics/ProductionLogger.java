/*
 * Adapts the slf4j Logger interface onto android.util.Log. Each level method builds a
 * FormattingTuple from the plain message, through MessageFormatter for one, two or many arguments,
 * or together with a throwable. It then passes that tuple with the matching Android priority to
 * log, which checks the DiagnosticsManager flag on every call. The MarkerIgnoringBase parent
 * ignores markers, and every isXEnabled method reports the same flag, so all levels switch on and
 * off together.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.util.Log;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * Text logger of the SDK. Writes to android.util.Log under one tag, and only while
 * DiagnosticsManager.TEXT_LOG_ENABLED is true. "{}" placeholders are filled by MessageFormatter.
 */
public class ProductionLogger extends MarkerIgnoringBase {

    /**
     * Every instance reports this as its name, whatever class asked for the logger.
     */
    private static final String TAG = "BP.PelvatixSDK";

    public ProductionLogger() {
        // name is the protected field of slf4j's NamedLoggerBase that getName returns.
        name = TAG;
    }

    /**
     * The level methods format their message before this check runs, so a disabled logger still
     * formats its arguments unless the caller first guards with an isXEnabled method.
     */
    private static void log(int priority, FormattingTuple tuple) {
        if (!DiagnosticsManager.TEXT_LOG_ENABLED) {
            return;
        }
        Throwable t = tuple.getThrowable();
        // A throwable's stack trace is appended after a newline, so the message and the trace form
        // one log entry. For example, error("failed", e) prints failed followed by e's trace on
        // the next line.
        Log.println(priority, TAG, tuple.getMessage() + (t == null ? "" : "\n" + Log.getStackTraceString(t)));
    }

    /**
     * There is no per-level threshold; all five isXEnabled methods return the same flag.
     */
    @Override
    public boolean isTraceEnabled() { return DiagnosticsManager.TEXT_LOG_ENABLED; }
    @Override
    public void trace(String msg) { log(Log.VERBOSE, new FormattingTuple(msg)); }
    @Override
    public void trace(String format, Object arg) { log(Log.VERBOSE, MessageFormatter.format(format, arg)); }
    @Override
    public void trace(String format, Object arg1, Object arg2) { log(Log.VERBOSE, MessageFormatter.format(format, arg1, arg2)); }
    /**
     * Varargs go through arrayFormat, which fills the {} placeholders from left to right.
     */
    @Override
    public void trace(String format, Object... arguments) { log(Log.VERBOSE, MessageFormatter.arrayFormat(format, arguments)); }
    /**
     * FormattingTuple(msg, null, t) keeps msg unchanged, so any {} in it is printed as written.
     */
    @Override
    public void trace(String msg, Throwable t) { log(Log.VERBOSE, new FormattingTuple(msg, null, t)); }

    @Override
    public boolean isDebugEnabled() { return DiagnosticsManager.TEXT_LOG_ENABLED; }
    @Override
    public void debug(String msg) { log(Log.DEBUG, new FormattingTuple(msg)); }
    @Override
    public void debug(String format, Object arg) { log(Log.DEBUG, MessageFormatter.format(format, arg)); }
    @Override
    public void debug(String format, Object arg1, Object arg2) { log(Log.DEBUG, MessageFormatter.format(format, arg1, arg2)); }
    @Override
    public void debug(String format, Object... arguments) { log(Log.DEBUG, MessageFormatter.arrayFormat(format, arguments)); }
    @Override
    public void debug(String msg, Throwable t) { log(Log.DEBUG, new FormattingTuple(msg, null, t)); }

    @Override
    public boolean isInfoEnabled() { return DiagnosticsManager.TEXT_LOG_ENABLED; }
    @Override
    public void info(String msg) { log(Log.INFO, new FormattingTuple(msg)); }
    @Override
    public void info(String format, Object arg) { log(Log.INFO, MessageFormatter.format(format, arg)); }
    @Override
    public void info(String format, Object arg1, Object arg2) { log(Log.INFO, MessageFormatter.format(format, arg1, arg2)); }
    @Override
    public void info(String format, Object... arguments) { log(Log.INFO, MessageFormatter.arrayFormat(format, arguments)); }
    @Override
    public void info(String msg, Throwable t) { log(Log.INFO, new FormattingTuple(msg, null, t)); }

    @Override
    public boolean isWarnEnabled() { return DiagnosticsManager.TEXT_LOG_ENABLED; }
    @Override
    public void warn(String msg) { log(Log.WARN, new FormattingTuple(msg)); }
    @Override
    public void warn(String format, Object arg) { log(Log.WARN, MessageFormatter.format(format, arg)); }
    @Override
    public void warn(String format, Object arg1, Object arg2) { log(Log.WARN, MessageFormatter.format(format, arg1, arg2)); }
    @Override
    public void warn(String format, Object... arguments) { log(Log.WARN, MessageFormatter.arrayFormat(format, arguments)); }
    @Override
    public void warn(String msg, Throwable t) { log(Log.WARN, new FormattingTuple(msg, null, t)); }

    @Override
    public boolean isErrorEnabled() { return DiagnosticsManager.TEXT_LOG_ENABLED; }
    @Override
    public void error(String msg) { log(Log.ERROR, new FormattingTuple(msg)); }
    @Override
    public void error(String format, Object arg) { log(Log.ERROR, MessageFormatter.format(format, arg)); }
    @Override
    public void error(String format, Object arg1, Object arg2) { log(Log.ERROR, MessageFormatter.format(format, arg1, arg2)); }
    @Override
    public void error(String format, Object... arguments) { log(Log.ERROR, MessageFormatter.arrayFormat(format, arguments)); }
    @Override
    public void error(String msg, Throwable t) { log(Log.ERROR, new FormattingTuple(msg, null, t)); }
}
