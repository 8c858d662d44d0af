package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Keeps the DB-only parent's record of a study up to date.
 */
public class StudySynchronizer {

    /**
     * Sends the study's record (its folder) to the parent's /dotcom/syncStudy.jsp.
     * @param wait  not used: the record is always sent at once
     * @return true when the parent took it
     */
    public static boolean runTask(String studyUid, boolean wait) {
        try {
            String parent = DotcomConfig.getParentHost();
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select FOLDER from " + IMEnv.getEnv("STUDYTBL")
                + " where STYIUID=? order by FOLDERLF is not null limit 1");
            ps.setString(1, studyUid);
            ResultSet rs = ps.executeQuery();
            // With no row, or a null folder, an empty folder is sent.
            String folder = rs.next() && rs.getString("FOLDER") != null ? rs.getString("FOLDER") : "";
            // With no parent nothing is sent and the failure below is logged with a null answer.
            String res = parent != null ? Dotcom.getHttpPage(parent, "/dotcom/syncStudy.jsp",
                "cStudy=" + Helper.URLEncode(studyUid) + "&cFolder=" + Helper.URLEncode(folder), null, null) : null;
            // Success needs the marker in the body; a 200 answer without it fails.
            if (res != null && res.contains("#RESULT: OK"))
                return true;
            Helper.ERRORLOG("StudySynchronizer.runTask", "Synchronizing " + studyUid + " failed: " + res);
        } catch (Exception e) {
            Helper.ERRORLOG("StudySynchronizer.runTask", Helper.throwable2String(e));
        }
        return false;
    }
}
