/*
 * Detects system sleep by sampling the clock from a daemon thread every 20 seconds. A gap of more
 * than 40 seconds between samples means the thread was not running, and every registered callback
 * is then invoked on that thread. A single shared instance starts its thread when the class loads.
 */
package com.galnelor.common.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SleepDetector implements Runnable {
    public static interface WakeUpCallback {
        void computerWokeUp();
    }

    private Long lastTimestamp;

    public void run() {
        while (true) {
            long timestamp = System.currentTimeMillis();
            // The first pass has no previous sample, so it never fires.
            if (lastTimestamp != null) {
                long delta = timestamp - lastTimestamp;
                if (delta > SLEEP_TIME * 2) {
                    invokeCallbacks();
                }
            }
            lastTimestamp = timestamp;
            try {
                Thread.sleep(SLEEP_TIME);
            }
            catch (InterruptedException e) {
                // An interruption is only printed, and the loop keeps running.
                e.printStackTrace();
            }
        }
    }

    private void invokeCallbacks() {
        for (WakeUpCallback callback : callbacks) {
            callback.computerWokeUp();
        }
    }

    /**
     * Copy-on-write lets callbacks be registered while the detector thread is iterating over them.
     */
    private final List<WakeUpCallback> callbacks = new CopyOnWriteArrayList<WakeUpCallback>();

    private static final int SLEEP_TIME = 20000;

    public void registerCallback(WakeUpCallback callback) {
        callbacks.add(callback);
    }

    private void start() {
        Thread thread = new Thread(this, "SleepDetectorThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }


    public SleepDetector() {
        start();
    }

    private static final SleepDetector instance = new SleepDetector();

    public static SleepDetector getInstance() {
        return instance;
    }

}
