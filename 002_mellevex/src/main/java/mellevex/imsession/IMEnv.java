package mellevex.imsession;

import mellevex.dotcom.DotcomConfig;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The environment of the application: settings, messages and the database connection.
 */
public class IMEnv {
    /**
     * These must stay above GUI_CONF, because static fields initialize in text order and GUI_CONF
     * calls getEnv, which reads SETTINGS.
     */
    private static final Properties SETTINGS = load("/mellevex/settings.properties");
    private static final Properties MESSAGES = load("/mellevex/messages.properties");
    private static Connection m_db;

    /**
     * the GUI settings file
     */
    public static final String GUI_CONF = getEnv("MAIN_DATA") + "/gui.cfg";

    private static Properties load(String resource) {
        Properties p = new Properties();
        try (InputStream in = IMEnv.class.getResourceAsStream(resource)) {
            // Read as UTF-8, not the ISO-8859-1 that Properties.load uses for a stream.
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Thrown while the class initializes, so IMEnv then cannot be used at all.
            throw new RuntimeException("Cannot read " + resource, e);
        }
        return p;
    }

    /**
     * A setting: the JVM system property of that name, else the environment variable, else the
     * value in the settings file.
     */
    public static String getEnv(String name) {
        String value = System.getProperty(name);
        if (value == null)
            value = System.getenv(name);
        return value != null ? value : SETTINGS.getProperty(name);
    }

    /**
     * The shared database connection, opened on first use and opened again when the kept one is
     * no longer valid (e.g. closed by the server after an idle spell).
     */
    public static synchronized Connection getDB() throws SQLException {
        // Allows up to 5 seconds for the check; synchronized so two threads never open connections
        // at once.
        if (m_db == null || !m_db.isValid(5))
            m_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
        return m_db;
    }

    public static String getConfigProperty(String file, String key, String defaultValue) {
        String value = IMProperties.readValueFromFile(file, key);
        return value != null ? value : defaultValue;
    }

    public static String getLocalMessage(String key) {
        return getLocalMessage(key, null);
    }

    /**
     * The message of that key, with each %NAME% replaced by the value of NAME.
     */
    public static String getLocalMessage(String key, Properties values) {
        // A missing key returns the key itself, never null.
        String msg = MESSAGES.getProperty(key, key);
        if (values != null)
            for (String name : values.stringPropertyNames())
                msg = msg.replace("%" + name + "%", values.getProperty(name));
        return msg;
    }

    public static String getHtmlEncodedLocalMessage(String key) {
        return Helper.htmlEncode(getLocalMessage(key));
    }

    public static String getHtmlEncodedLocalMessage(String key, Properties values) {
        return Helper.htmlEncode(getLocalMessage(key, values));
    }

    public static DotcomConfig getDotcomConfig() {
        return new DotcomConfig();
    }
}
