package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Functions about studies.
 */
public class StudyToolbox {

    /**
     * @return the source study of a shortcut, the UID itself for a main study
     */
    public static String getSourceStudyDB(String studyUid) throws SQLException, IMException {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select MAINST, SOURCE from " + IMEnv.getEnv("STUDYTBL")
            + " where STYIUID=? order by FOLDERLF is not null limit 1");
        ps.setString(1, studyUid);
        ResultSet rs = ps.executeQuery();
        if (!rs.next())
            throw new IMException("The study " + studyUid + " does not exist.");
        // A negative MAINST marks a shortcut; rows with FOLDERLF null are preferred above.
        return rs.getInt("MAINST") < 0 ? rs.getString("SOURCE") : studyUid;
    }
}
