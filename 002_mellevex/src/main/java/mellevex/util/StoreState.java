/*
 * Caches a study's name/value attributes from StudyState: load replaces the cache with the stored
 * rows, getAttribute reads it, and modify writes option pairs to the table and the cache together.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * The stored attributes of a study (OwnerDevice, StudyOwner, Folder, ...), kept in StudyState.
 */
public class StoreState {
    private final String m_studyUid;
    private final Properties m_attributes = new Properties();

    public StoreState(String studyUid) {
        m_studyUid = studyUid;
    }

    public void load() throws SQLException {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select NAME, VALUE from StudyState where STYIUID=?");
        ps.setString(1, m_studyUid);
        ResultSet rs = ps.executeQuery();
        // Cleared only after the query succeeds, so a failing query keeps the old cache; a study
        // without rows ends up with no attributes.
        m_attributes.clear();
        while (rs.next())
            m_attributes.setProperty(rs.getString("NAME"), rs.getString("VALUE"));
    }

    public String getAttribute(String name) {
        return m_attributes.getProperty(name);
    }

    public String getAttribute(String name, String defaultValue) {
        return m_attributes.getProperty(name, defaultValue);
    }

    /**
     * Changes the stored attributes.
     * @param args  options: --setowner DEVICE, --folder USER/FOLDER
     * @return false on an unknown option or when storing fails
     */
    public boolean modify(Vector args) {
        try {
            // Arguments are read in pairs and each pair is stored before the next is checked, so
            // earlier pairs stay stored when a later option is unknown or storing fails.
            for (int i = 0; i + 1 < args.size(); i += 2) {
                String option = (String) args.get(i);
                String name = "--setowner".equals(option) ? "OwnerDevice" : "--folder".equals(option) ? "Folder" : null;
                if (name == null)
                    return false;
                PreparedStatement ps = IMEnv.getDB().prepareStatement("replace into StudyState (STYIUID, NAME, VALUE) values (?, ?, ?)");
                ps.setString(1, m_studyUid);
                ps.setString(2, name);
                ps.setString(3, (String) args.get(i + 1));
                ps.executeUpdate();
                m_attributes.setProperty(name, (String) args.get(i + 1));
            }
            // A lone trailing argument is skipped by the loop but makes the result false:
            // --setowner dev --folder stores OwnerDevice=dev and returns false, while no arguments
            // return true.
            return args.size() % 2 == 0;
        } catch (SQLException e) {
            Helper.ERRORLOG("StoreState.modify", Helper.throwable2String(e));
            return false;
        }
    }
}
