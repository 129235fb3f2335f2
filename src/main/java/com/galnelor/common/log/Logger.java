/*
 * Binds a fixed prefix to a shared Log so callers need not pass it; every method forwards to the
 * Log method of the same name.
 */
package com.galnelor.common.log;

import java.util.Collection;

public class Logger {

    private final Log log;
    private final String prefix;

    /**
     * Package-private; LoggerManager builds these.
     */
    Logger(Log log, String prefix) {
        this.log = log;
        this.prefix = prefix;
    }

    public void newPage() {
        log.newPage();
    }

    public void newLine() {
        log.newLine();
    }

    public void log(String s) {
        log.log(prefix, s);
    }

    public synchronized void logNewLine(String s) {
        log.logNewLine(prefix, s);
    }

    public void logData(byte[] array) {
        log.logData(prefix, array);
    }

    public void logDataNewLine(byte[] array) {
        log.logDataNewLine(prefix, array);
    }

    public synchronized void logArgumentListNewLine(Collection<String> list) {
        log.logArgumentListNewLine(prefix, list);
    }
}
