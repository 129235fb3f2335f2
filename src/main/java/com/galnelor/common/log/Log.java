/*
 * Keeps an in-memory log as a bounded list of text pages and echoes what it records to standard
 * output when the owning LoggerManager is in debug mode. Each fresh line starts with a timestamp
 * and the caller's prefix. Binary data is stored as hex rows after XOR with 27. Outside debug
 * mode, a page longer than 50000 characters stops all further logging until newPage or clear.
 * Every public instance method is synchronized on the log.
 */
package com.galnelor.common.log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

@SuppressWarnings("UnusedDeclaration")
public class Log {
    private final LoggerManager loggerManager;
    private final String id;
    private final int size;

    /**
     * Holds at most size pages; newPage evicts the oldest.
     */
    private final LinkedList<StringBuilder> pages = new LinkedList<StringBuilder>();
    /**
     * True when the next log call starts a new line and so gets the timestamp and prefix.
     */
    private boolean currentLineEmpty = true;

    private boolean full = false;

    Log(LoggerManager loggerManager, String id, int size) {
        this.id = id;
        this.size = size;
        this.loggerManager = loggerManager;
    }


    public String getId() {
        return id;
    }

    public synchronized void newPage() {
        // With size 25 and 25 pages held, the first is removed before the new one is added,
        // leaving 25.
        if (pages.size() >= size) {
            pages.removeFirst();
        }
        if (!pages.isEmpty() && loggerManager.isDebug()) {
            System.out.print("\n"); //NON-NLS
            System.out.print(PAGE_SEPARATOR);
        }
        pages.add(new StringBuilder());
        currentLineEmpty = true;
        full = false;
    }

    public synchronized void newLine() {
        if (full) return;
        // A newline goes in only after non-empty text, so repeated newLine calls do not stack
        // blank lines.
        if (!pages.isEmpty()) {
            StringBuilder last = pages.getLast();
            if (last.length() > 0) {
                last.append("\n"); //NON-NLS
                if (loggerManager.isDebug()) {
                    System.out.print("\n"); //NON-NLS
                }
            }
        }
        currentLineEmpty = true;
    }

    public synchronized void log(String prefix, String s) {
        if (full) return;
        if (pages.isEmpty()) {
            pages.add(new StringBuilder());
        }
        StringBuilder builder = pages.getLast();
        // The limit applies only outside debug mode; once hit, the notice is appended and the flag
        // makes log, newLine and logArgumentListNewLine return early.
        if (!loggerManager.isDebug() && builder.length() > 50000) {
            builder.append("\nLog page full. Discarding all subsequent entries!\n"); //NON-NLS
            full = true;
            return;
        }
        if (currentLineEmpty && prefix != null) {
            // The timestamp uses the default time zone.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //NON-NLS
            builder.append(format.format(new Date()));
            builder.append("   ");
            builder.append(prefix);
            builder.append(": ");  //NON-NLS
            if (loggerManager.isDebug()) {
                System.out.print("DEBUG: "); //NON-NLS
                System.out.print(prefix);
                System.out.print(": "); //NON-NLS
            }
        }
        builder.append(s);
        if (loggerManager.isDebug()) {
            System.out.print(s);
        }
        currentLineEmpty = false;
    }

    public synchronized void logNewLine(String prefix, String s) {
        newLine();
        log(prefix, s);
    }

    /**
     * Each byte is XORed with 27 and written as two hex digits, e.g. 0x41 becomes "5A". A "\n"
     * goes before bytes 0, 60, 120 and so on, giving 60-byte rows between ">>" and "<<" markers.
     * Each piece goes through log, so the prefix appears only where a line was empty.
     */
    public synchronized void logData(String prefix, byte[] array) {
        log(prefix, ">>"); //NON-NLS
        for (int i = 0; i < array.length; i++) {
            byte b = array[i];
            b = (byte) (b ^ 27);
            if (i % 60 == 0) {
                log(prefix, "\n"); //NON-NLS
            }
            log(prefix, String.format("%02X", b)); //NON-NLS
        }
        log(prefix, "\n<<\n"); //NON-NLS
    }

    public synchronized void logDataNewLine(String prefix, byte[] array) {
        newLine();
        logData(prefix, array);
    }

    /**
     * Joins the arguments with spaces, quoting any that contain a space, e.g. [ls, my dir] gives
     * ls "my dir". The text is then recorded through logData as UTF-8 bytes, so it is stored as
     * hex and printed plainly only in debug mode.
     */
    public synchronized void logArgumentListNewLine(String prefix, Collection<String> l) {
        if (full) return;
        newLine();
        StringBuilder b = new StringBuilder();
        for (String s : l) {
            String quote = "";
            if (b.length() > 0) {
                b.append(" ");
            }
            if (s.contains(" ")) {
                quote = "\"";
            }
            b.append(quote);
            b.append(s);
            b.append(quote);
        }
        if (loggerManager.isDebug()) {
            System.out.println(b);
        }
        try {
            logData(prefix, b.toString().getBytes("utf-8")); //NON-NLS
        } catch (UnsupportedEncodingException ignored) {
        }
    }

    /**
     * Joins the pages, putting a newline and a separator line between them.
     */
    public synchronized String getAsString() {
        StringBuilder res = new StringBuilder();
        for (StringBuilder s : pages) {
            if (res.length() > 0) {
                res.append("\n"); //NON-NLS
                res.append(PAGE_SEPARATOR);
            }
            res.append(s);
        }
        return res.toString();
    }

    public synchronized void clear() {
        pages.clear();
        full = false;
        currentLineEmpty = true;
    }

    private static final String PAGE_SEPARATOR = "===================================================================================================\n"; //NON-NLS

    /**
     * Reads one line of hex pairs from standard input, XORs each byte with 27 and prints the
     * result as UTF-8, reversing the transform logData applies.
     */
    public static void main(String[] args) throws UnsupportedEncodingException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String s = new BufferedReader(new InputStreamReader(System.in, "utf-8")).readLine();

        for (int i = 0; i < s.length(); i += 2) {
            String digit = "" + s.charAt(i) + s.charAt(i + 1);
            Integer integer = Integer.valueOf(digit, 16);
            integer = integer ^ 27;
            out.write(integer);
        }
        String string = out.toString("utf-8");
        System.out.println(string);
    }
}
