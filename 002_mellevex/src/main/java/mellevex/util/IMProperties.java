/*
 * Key/value settings kept as Java properties files; each static helper reads the whole file, works
 * on it and, for a change, writes all of it back.
 */
package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties kept in a file (.cfg, .rec).
 */
public class IMProperties extends Properties {
    private static final long serialVersionUID = 1L;

    /**
     * Reads the file; a missing file reads as empty.
     */
    public void recRead(String file) {
        // Clearing first keeps keys from an earlier read out of the result; any other read error
        // also leaves it empty.
        clear();
        try (InputStream in = new FileInputStream(file)) {
            load(in);
        } catch (IOException e) {
        }
    }

    public void recWrite(String file) {
        File f = new File(file);
        // Missing parent directories are created, so a first write into a new folder succeeds.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            store(out, null);
        } catch (IOException e) {
            throw new RuntimeException("Writing " + file + " failed", e);
        }
    }

    public static String readValueFromFile(String file, String key) {
        IMProperties p = new IMProperties();
        p.recRead(file);
        return p.getProperty(key);
    }

    /**
     * Synchronized on the class, so read-change-write cycles of this method and
     * removeValueFromFile in one JVM do not lose each other's changes.
     */
    public static synchronized void setValueInFile(String file, String key, String value) {
        IMProperties p = new IMProperties();
        p.recRead(file);
        p.setProperty(key, value);
        p.recWrite(file);
    }

    public static synchronized void removeValueFromFile(String file, String key) {
        IMProperties p = new IMProperties();
        p.recRead(file);
        // An absent key leaves the file untouched, and a missing file is not created.
        if (p.remove(key) != null)
            p.recWrite(file);
    }
}
