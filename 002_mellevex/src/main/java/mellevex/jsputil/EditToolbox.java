package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.util.StoreState;

import java.sql.SQLException;

/**
 * Checks before a study is changed.
 */
public class EditToolbox {

    /**
     * @throws IMGeneralException  when the study is read-only (its ReadOnly attribute is yes)
     */
    public static boolean isStudyEditable(String studyUid, String user, String action) throws SQLException, IMGeneralException {
        StoreState state = new StoreState(studyUid);
        state.load();
        // Only the exact value "yes" makes it read-only; the method never returns false.
        if ("yes".equals(state.getAttribute("ReadOnly")))
            throw new IMGeneralException("The study " + studyUid + " is read-only.");
        return true;
    }
}
