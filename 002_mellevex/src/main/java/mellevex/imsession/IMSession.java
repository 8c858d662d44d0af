/*
 * Gathers what one page request needs: the servlet request and JSP writer, plus values read from
 * them at construction, namely the remote user as regID, a parameter wrapper and the HTTP
 * session's ID, with a session created when none exists. hasRight checks the user's RIGHTS string
 * in Access.
 */
package mellevex.imsession;

import mellevex.http.IMRequest;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * One page request of the signed-in user.
 */
public class IMSession {
    public String regID;
    public HttpServletRequest request;
    public JspWriter out;
    public IMRequest imRequest;
    public String _sid;

    public IMSession(HttpServletRequest request, JspWriter out) {
        this.request = request;
        this.out = out;
        regID = request.getRemoteUser();
        imRequest = new IMRequest(request);
        _sid = request.getSession(true).getId();
    }

    /**
     * @param right  a letter of the user's rights in Access
     */
    public boolean hasRight(String right) {
        try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select RIGHTS from Access where ID=?");
            ps.setString(1, regID);
            ResultSet rs = ps.executeQuery();
            // A substring test; with no matching row, as for a null regID, the result is false.
            return rs.next() && rs.getString("RIGHTS").contains(right);
        } catch (SQLException e) {
            return false;
        }
    }
}
