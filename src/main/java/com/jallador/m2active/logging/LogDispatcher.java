package com.jallador.m2active.logging;

import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.client.bridge.RuntimeModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The central class to log output to different sinks.
 * Levels: 1 error, 2 warning, 3 info, 4 debug, 5 verbose.
 *
 */
public class LogDispatcher
{
    /**
     * Created eagerly when the class loads, so the AndroidLogSink is present before any call to
     * log.
     */
    private static final LogDispatcher instance = new LogDispatcher();

    /**
     * Both levels start at 1, so only errors pass until updateLevels or a setter raises them.
     */
    private int runtimeLevel = 1;
    private int luaLevel = 1;
    // Environment currently doesn't do anything.
    private String environment = "production";
    private final List sinks = new CopyOnWriteArrayList();
    /**
     * While this is true only the first sink receives output, even if more are added.
     */
    private boolean firstSinkOnly = true;

    /**
     * Creates a new log dispatcher. If possible, use the getInstance()
     * function to obtain the single instance in the system.
     */
    private LogDispatcher()
    {
        this.sinks.add(new AndroidLogSink());
        this.firstSinkOnly = true;
    }

    /**
     * Returns the single instance of this class.
     *
     * @return The instance
     * @hide
     */
    public static LogDispatcher getInstance()
    {
        return instance;
    }

    /**
     * Debug builds allow runtime warnings and Lua debug output, while release builds let only
     * errors through on both paths.
     */
    public void updateLevels()
    {
        AppConfig config = AppConfig.getInstance();
        if (config.isDebugBuild())
        {
            this.runtimeLevel = 2;
            this.luaLevel = 4;
        }
        else
        {
            this.runtimeLevel = 1;
            this.luaLevel = 1;
        }
    }

    public static void logDeprecated(String type, String name, String alternate)
    {
        // Built through RuntimeModule.getVersionString, so the message names the current API
        // level.
        String msg = "The " + type + " " + name +
            " is deprecated for M2Active API level " +
            RuntimeModule.getVersionString() + ". You are strongly encouraged not " +
            "to use it as it will be removed in next versions of the platform.";
        // A null or empty alternate leaves out the "Use ... instead." sentence.
        if (alternate != null && !alternate.equals(""))
        {
            msg += " Use " + alternate + " instead.";
        }

        LogDispatcher.getInstance().log(2, "m2active.deprecated", msg, null);
    }

    public static void logError(String tag, String msg)
    {
        LogDispatcher.getInstance().log(1, tag, msg, null);
    }

    public static void logError(String tag, String msg, Throwable e)
    {
        LogDispatcher.getInstance().log(1, tag, msg, e);
    }

    public static void logWarning(String tag, String msg)
    {
        LogDispatcher.getInstance().log(2, tag, msg, null);
    }
    public static void logWarning(String tag, String msg, Throwable e)
    {
        LogDispatcher.getInstance().log(2, tag, msg, e);
    }

    public static void logInfo(String tag, String msg)
    {
        LogDispatcher.getInstance().log(3, tag, msg, null);
    }

    public static void logVerbose(String tag, String msg)
    {
        LogDispatcher.getInstance().log(5, tag, msg, null);
    }
    public static void logVerbose(String tag, String msg, Throwable e)
    {
        LogDispatcher.getInstance().log(5, tag, msg, e);
    }

    public static void logDebug(String tag, String msg)
    {
        LogDispatcher.getInstance().log(4, tag, msg, null);
    }
    public static void logDebug(String tag, String msg, Throwable e)
    {
        LogDispatcher.getInstance().log(4, tag, msg, e);
    }

    /**
     * Writes out a log message to the logging sinks.
     *
     * @param level The log level of the log message
     * @param system The log system name
     * @param message The log message
     */
    public void log(int level, String system, String message, Throwable t)
    {
        // Lower numbers are more severe, so raising runtimeLevel lets more messages through; for
        // example, level 2 passes errors and warnings but drops info (3).
        if (level <= runtimeLevel)
        {
            // Every runtime message shares the "m2active" tag, and the caller's system name is
            // prefixed to the text instead.
            dispatch(level, "m2active", system + ": " + message, t);
        }
    }

    /**
     * This is the Lua path, filtered by luaLevel and not by runtimeLevel, and it never carries a
     * throwable.
     */
    void logInternal(int level, String message)
    {
        if (level <= luaLevel)
        {
            dispatch(level, "m2active.logger", message, null);
        }
    }

    private void dispatch(int level, String system, String message, Throwable t)
    {
        if (firstSinkOnly)
        {
            // Assumes at least one sink; the constructor always adds one.
            final LogSink sink = (LogSink)sinks.get(0);
            sink.write(level, system, message, t);
        }
        else
        {
            // The list is copy-on-write, so sinks added during a dispatch do not disturb this
            // loop.
            for (int idx = 0; idx < sinks.size(); idx++)
            {
                final LogSink sink = (LogSink)sinks.get(idx);
                sink.write(level, system, message, t);
            }
        }
    }

    /**
     * Sets the runtime log level. Messsages with this level or lower
     * are written to the available logging sinks.
     *
     * @param level The new log level
     */
    public void setRuntimeLevel(int level)
    {
        this.runtimeLevel = level;
    }

    /**
     * Sets the lua log level. Messsages with this level or lower
     * are written to the available logging sinks.
     *
     * @param level The new log level
     */
    public void setLuaLevel(int level)
    {
        // In release builds the request is silently ignored and luaLevel stays at what
        // updateLevels set.
        if (AppConfig.getInstance().isDebugBuild())
        {
            this.luaLevel = level;
        }
    }

    /**
     * Returns the current lua log level.
     *
     * @return The lua log level
     */
    public int getLuaLevel()
    {
        return this.luaLevel;
    }

    /**
     * Returns the current runtime log level.
     *
     * @return The runtime log level
     */
    public int getRuntimeLevel()
    {
        return this.runtimeLevel;
    }

    public static class Kinds
    {
        public static String kindProperty = "property";
        public static String kindMethod = "method";
        public static String kindCallback = "callback";
        public static String kindEnumeration = "enumeration";
        public static String kindClass = "class";
    }
}
