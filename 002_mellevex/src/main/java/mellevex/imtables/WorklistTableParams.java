package mellevex.imtables;

import mellevex.imsession.IMSession;

import java.util.Properties;

/**
 * What a worklist shows: the user's studies that pass the filters.
 */
public class WorklistTableParams {
    final String m_user;
    /**
     * Starts empty so the result can read SYUI even when setFilters is never called.
     */
    Properties m_filters = new Properties();

    /**
     * @param user  the user whose access rules apply
     * @param all   not used: the filters choose the studies
     */
    public WorklistTableParams(IMSession imSession, String user, boolean all) {
        m_user = user;
    }

    /**
     * The defaults of the page's list: none beside the filters.
     */
    public void setDefaults(String url, IMSession imSession) {
    }

    /**
     * @param filters  SYUI: study UIDs joined by ';'
     */
    public void setFilters(Properties filters) {
        m_filters = filters;
    }
}
