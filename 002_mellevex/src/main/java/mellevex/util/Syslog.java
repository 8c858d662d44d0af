package mellevex.util;

/**
 * The system log: each message goes to stderr as one line with its source name and level.
 */
public class Syslog {
    private final String m_name;
    private final String m_facility;

    /**
     * options is ignored; facility starts each line as given, then the level in angle brackets.
     */
    public Syslog(String name, int options, String facility) {
        m_name = name;
        m_facility = facility;
    }

    public void syslog(int level, String msg) {
        System.err.println(m_facility + " <" + level + "> " + m_name + ": " + msg);
    }
}
