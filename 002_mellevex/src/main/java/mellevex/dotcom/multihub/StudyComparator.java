package mellevex.dotcom.multihub;

import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * A study on the HUB devices of the network (Target type 'H').
 */
public class StudyComparator {
    private final String m_studyUid;

    public StudyComparator(String studyUid) {
        m_studyUid = studyUid;
    }

    /**
     * Locks the study on each HUB device through its /dotcom/lockStudy.jsp.
     * @param mode    Break or Unlock
     * @param system  lock as the system
     * @param errors  gets a Properties with DEVICE for each device that failed
     * @return true when every device locked it
     */
    public boolean lock(String mode, String sid, boolean system, Vector errors) throws SQLException {
        // With no HUB devices nothing is asked and the result is true.
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select HOST from Target where TYPE='H'");
        while (rs.next()) {
            String device = rs.getString("HOST");
            // One failing device does not stop the loop, so every failure is collected.
            String res = Dotcom.getHttpPage(device, "/dotcom/lockStudy.jsp", "cStudy=" + Helper.URLEncode(m_studyUid)
                + "&cMode=" + Helper.URLEncode(mode) + "&cSession=" + Helper.URLEncode(sid) + "&cSystem=" + system, null, null);
            if (res == null || !res.contains("#RESULT: OK")) {
                Properties error = new Properties();
                error.setProperty("DEVICE", device);
                errors.add(error);
            }
        }
        // The result depends on the whole vector, so it must be empty on entry or the result is
        // false.
        return errors.isEmpty();
    }
}
