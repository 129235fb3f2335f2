/*
 * Static file-system helpers that cache results to avoid repeated disk queries. Directory listings
 * are kept in a shared map for 5 seconds, capped at 50 paths by a first-in-first-out key queue.
 * Existence checks are cached per thread until fileExistsCleanup clears them. Modification time
 * and length are cached per path for 30 seconds and read lazily. The other methods are plain
 * string checks on file names, plus a write probe that creates and deletes a test file.
 */
package com.galnelor.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class FileUtil {

    /**
     * Immutable record of one directory listing and the time it was taken.
     */
    private static class CacheEntry {
        final long timestamp;
        final File[] files;

        public CacheEntry(long timestamp, File[] files) {
            this.timestamp = timestamp;
            this.files = files;
        }
    }

    private static ConcurrentMap<String, CacheEntry> filesCache = new ConcurrentHashMap<String, CacheEntry>();
    private static ConcurrentLinkedQueue<String> filesCacheQueue = new ConcurrentLinkedQueue<String>();

    public static synchronized File[] listFiles(File parent) {
        String key = parent.getAbsolutePath();
        CacheEntry entry = filesCache.get(key);
        // An entry older than 5 seconds is treated as missing, so the directory is listed again.
        if (entry != null && System.currentTimeMillis() - entry.timestamp > 5000) {
            entry = null;
        }
        if (entry == null) {
            // File.listFiles returns null for a non-directory or on an I/O error, and that null is
            // cached and returned like a real listing.
            entry = new CacheEntry(System.currentTimeMillis(), parent.listFiles());
            filesCache.put(key, entry);
            // A refreshed key keeps its original queue position, so eviction follows first
            // insertion, not the latest refresh.
            if (!filesCacheQueue.contains(key)) {
                filesCacheQueue.add(key);
            }
            // Removing one key whenever the queue passes 50 keeps at most 50 listings cached.
            if (filesCacheQueue.size() > 50) {
                String oldest = filesCacheQueue.remove();
                filesCache.remove(oldest);
            }
        }
        // Callers within the same 5-second window receive the same array instance.
        return entry.files;
    }

    /**
     * Until fileExistsCleanup is called, the per-thread map keeps growing and keeps every answer,
     * so a file created or deleted later still gets its first result on that thread.
     */
    public static boolean fileExists(File file) {
        Map<String, Boolean> map = existsThreadLocal.get();
        if (map == null) {
            map = new HashMap<String, Boolean>();
            existsThreadLocal.set(map);
        }
        String key = file.getAbsolutePath();
        Boolean res = map.get(key);
        if (res == null) {
            res = file.exists();
            map.put(key, res);
        }
        return res;
    }

    public static void fileExistsCleanup() {
        existsThreadLocal.remove();
    }

    private static final ThreadLocal<Map<String, Boolean>> existsThreadLocal = new ThreadLocal<Map<String, Boolean>>();

    public static String getExtension(String fileName, boolean forceLowercase) {
        // Example: "clip.final.MKV" with forceLowercase gives "mkv", "README" gives null, and
        // "name." gives an empty string.
        int index = fileName.lastIndexOf('.');
        if (index == -1) {
            return null;
        }
        String ext = fileName.substring(index + 1);
        if (forceLowercase) {
            ext = ext.toLowerCase();
        }
        return ext;
    }

    public static String stripExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        // Example: "a.b.c" becomes "a.b", and a name without a dot is returned unchanged.
        return index != -1 ? fileName.substring(0, index) : fileName;
    }

    public static boolean seekForSnapshot(String fileName) {
        String lowercase = fileName.toLowerCase();
        return lowercase.endsWith("avi") || lowercase.endsWith("mkv") || lowercase.endsWith("m4v")
                || lowercase.endsWith("mov") || lowercase.endsWith("mp4") || lowercase.endsWith("wmv");
    }

    public static boolean isTransportStream(String fileName) {
        String lowercase = fileName.toLowerCase();
        return lowercase.endsWith("ts") || lowercase.endsWith("m2ts") || lowercase.endsWith("mts")
                || lowercase.endsWith("tp") || lowercase.endsWith("trp");
    }

    public static boolean isWriteable(File file) {
        // The argument is used as the parent directory, and writability is proven by creating an
        // empty file inside it.
        File testFile = new File(file, ".air-video-write-test-456489456");
        String testFileName = testFile.getAbsolutePath();
        try {
            new FileOutputStream(testFileName).close();
        }
        catch (Exception e) {
            return false;
        }
        finally {
            try {
                // Deletion runs on both outcomes, so no probe file is left behind after a
                // successful check.
                new File(testFileName).delete();
            }
            catch (Exception e) {

            }
        }
        return true;
    }

    private static class FileAttributeItem {
        private final String path;
        /**
         * -1 marks a value not yet read from disk, so each attribute is fetched at most once per
         * item.
         */
        private long lastModified = -1;
        private long length = -1;
        private final long timestamp;

        public FileAttributeItem(String path) {
            this.path = path;
            this.timestamp = System.currentTimeMillis();
        }

        private File getFile() {
            return new File(path);
        }

        public long getLastModified() {
            if (lastModified == -1) {
                lastModified = getFile().lastModified();
            }
            return lastModified;
        }

        public long getLength() {
            if (length == -1) {
                length = getFile().length();
            }
            return length;
        }

        public boolean isValid() {
            // An item expires 30 seconds after it is created, no matter when its values were first
            // read.
            if (System.currentTimeMillis() - timestamp < 30 * 1000) {
                return true;
            }
            return false;
        }
    }

    private static final Map<String, FileAttributeItem> attributeItemMap = new ConcurrentHashMap<String, FileAttributeItem>();

    private static FileAttributeItem getItem(File file) {
        FileAttributeItem item = attributeItemMap.get(file.getAbsolutePath());
        if (item != null && !item.isValid()) {
            item = null;
        }
        // An expired item is replaced rather than refreshed, so both attributes are read from disk
        // again on the next access.
        if (item == null) {
            item = new FileAttributeItem(file.getAbsolutePath());
            attributeItemMap.put(file.getAbsolutePath(), item);
        }
        return item;
    }

    public static long lastModified(File file) {
        return getItem(file).getLastModified();
    }

    public static long length(File file) {
        return getItem(file).getLength();
    }

}
