/*
 * Static helpers used across pages: URL and HTML encoding, turning a throwable into text, running
 * an external command and collecting its output, logging through one Syslog instance, and a
 * process-wide counter.
 */
package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Small helpers: encoding, logging and running commands.
 */
public class Helper {
    /**
     * One logger for the whole class, named mellevex, with the LOG_FACILITY environment value as
     * its facility.
     */
    private static final Syslog LOG = new Syslog("mellevex", 0, mellevex.imsession.IMEnv.getEnv("LOG_FACILITY"));
    private static final AtomicLong COUNTER = new AtomicLong();

    public static String URLEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static String htmlEncode(String s) {
        return htmlEncode(s, false);
    }

    /**
     * @param lineBreaks  also turn line breaks into BR tags
     */
    public static String htmlEncode(String s, boolean lineBreaks) {
        // Null encodes to an empty string, so callers may pass missing values straight in.
        if (s == null)
            return "";
        StringBuilder buf = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                // With lineBreaks, "a\nb" becomes "a<BR>b"; the newline itself is dropped.
                case '\n': buf.append(lineBreaks ? "<BR>" : "\n"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    public static String throwable2String(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Runs a command and waits for it.
     * @param env  the whole environment of the command; null inherits this process's
     */
    public static RunCommandResult runCommandEx(String[] cmd, String[] env) {
        try {
            Process proc = Runtime.getRuntime().exec(cmd, env);
            // Closing stdin lets a command that reads input see end of file at once instead of
            // waiting.
            proc.getOutputStream().close();
            // Stderr is drained on another thread while stdout is read here, so a command that
            // fills one pipe cannot stall while the other is read; waitFor is called once stdout
            // is at end of file.
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(proc.getErrorStream()));
            String out = read(proc.getInputStream());
            return new RunCommandResult(proc.waitFor(), out, err.join());
        } catch (IOException | InterruptedException e) {
            // A command that cannot start, or an interrupted wait, gives exit code -1, empty
            // output and the stack trace as the error text.
            return new RunCommandResult(-1, "", throwable2String(e));
        }
    }

    private static String read(InputStream in) {
        try (in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read error returns an empty string, dropping whatever had been read so far.
            return "";
        }
    }

    public static void DEBUG(String fn, String msg) {
        LOG.syslog(7, fn + ": " + msg);
    }

    public static void ERRORLOG(String fn, String msg) {
        LOG.syslog(3, fn + ": " + msg);
    }

    public static void INFOLOG(String msg) {
        LOG.syslog(6, msg);
    }

    public static long getCounter() {
        // Thread-safe and increasing; the first call returns 1.
        return COUNTER.incrementAndGet();
    }
}
