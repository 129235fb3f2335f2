/*
 * Holds named Log instances, creating each on first request, and hands out Logger views that
 * attach a prefix. Each Log it creates reads the debug flag held here.
 */
package com.galnelor.common.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("UnusedDeclaration")
public class LoggerManager {

    private boolean debug = false;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    private Map<String, Log> logs = new ConcurrentHashMap<String, Log>();

    private static final int DEFAULT_SIZE = 25;

    public synchronized Log getLog(String id) {
        return logs.get(id);
    }

    public synchronized Logger getLogger(String id, String prefix) {
        return getLogger(id, prefix, DEFAULT_SIZE);
    }

    /**
     * The size only counts when the log is created; later calls with the same id reuse the
     * existing log and ignore it.
     */
    public synchronized Logger getLogger(String id, String prefix, int size) {
        Log log = getLog(id);
        if (log == null) {
            log = new Log(this, id, size);
            logs.put(id, log);
        }
        return new Logger(log, prefix);
    }


    private static final LoggerManager instance = new LoggerManager();

    public static LoggerManager getInstance() {
        return instance;
    }
}
