package mellevex.dotcom;

import mellevex.imsession.IMEnv;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The network of devices: this device (setting DB_ONLY) and the others in Target.
 */
public class DotcomConfig {

    public static class Device {
        private final boolean m_dbOnly;

        Device(boolean dbOnly) {
            m_dbOnly = dbOnly;
        }

        /**
         * @return true when the device holds only the database, its studies being elsewhere
         */
        public boolean isDbOnly() {
            return m_dbOnly;
        }
    }

    public Device getSelfDevice() {
        // Only the exact text "true" marks it DB-only; unset or any other value means false.
        return new Device("true".equals(IMEnv.getEnv("DB_ONLY")));
    }

    /**
     * @return the parent device (Target type 'P'), null when there is none
     */
    public static String getParentHost() throws SQLException {
        // With several parent rows only the first is used.
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select HOST from Target where TYPE='P'");
        return rs.next() ? rs.getString("HOST") : null;
    }

    /**
     * @return true when the parent device (Target type 'P') holds only the database
     */
    public static boolean isParentDbOnly() {
        try {
            ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select DBONLY from Target where TYPE='P'");
            // Only "Y" means DB-only; a null column, missing row or database error gives false.
            return rs.next() && "Y".equals(rs.getString("DBONLY"));
        } catch (SQLException e) {
            return false;
        }
    }
}
