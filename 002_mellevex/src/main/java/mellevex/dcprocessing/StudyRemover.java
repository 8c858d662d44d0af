package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Removes studies.
 */
public class StudyRemover {

    /**
     * Takes the study out of the folder.
     * @param userId  the acting user, for the log
     * @param force   not used: the study's row in the folder is always removed
     */
    public static void removeStudy(String studyUid, String folder, String userId, boolean force) {
        // Only the acting user is logged; it does not limit what is deleted.
        Helper.DEBUG("StudyRemover.removeStudy", studyUid + " from " + folder + " by " + userId);
        try {
            // Deletes the one row of that study in that folder; its rows in other folders stay.
            PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=? and FOLDER=?");
            ps.setString(1, studyUid);
            ps.setString(2, folder);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Callers get an unchecked exception and cannot tell it from a missing row.
            throw new RuntimeException("Removing study " + studyUid + " failed", e);
        }
    }
}
