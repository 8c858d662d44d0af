package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Functions about the users.
 */
public class IMAdminToolbox {

    /**
     * @return the user's group in Access, null when it has none
     */
    public static String getUserGroup(String user) {
        try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select GRP from Access where ID=?");
            ps.setString(1, user);
            ResultSet rs = ps.executeQuery();
            // Null both for an unknown user and a user with a null group; database errors are
            // logged and also give null.
            return rs.next() ? rs.getString("GRP") : null;
        } catch (SQLException e) {
            Helper.ERRORLOG("IMAdminToolbox.getUserGroup", Helper.throwable2String(e));
            return null;
        }
    }
}
