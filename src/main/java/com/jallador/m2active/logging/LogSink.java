package com.jallador.m2active.logging;

/**
 * A base interface for loggers. Instances are able to process log statements
 * comming from the client application or the system.
 *
 */
public interface LogSink
{
    /**
     * Write out a line of text to the log.
     *
     * @param level The severity level
     * @param system The subsystem name
     * @param line The text to write out.
     * @param error An optional error whose stack trace is appended
     */
    void write(int level, String system, String line, Throwable error);
}
