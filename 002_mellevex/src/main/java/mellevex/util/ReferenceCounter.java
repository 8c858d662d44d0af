/*
 * Deletes the Refs rows that match kind, uid and ref together; when none match nothing changes,
 * and a database error reaches the caller.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * References to studies, kept in Refs.
 */
public class ReferenceCounter {

    public static void removeReference(String kind, String uid, String ref) throws SQLException {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from Refs where KIND=? and UID=? and REF=?");
        ps.setString(1, kind);
        ps.setString(2, uid);
        ps.setString(3, ref);
        ps.executeUpdate();
    }
}
