package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Study locks, kept in Locks. The owner of a lock is the session's user.
 */
public class IMLock {

    /**
     * Values are bound in order to the ? placeholders, all as strings.
     */
    private static PreparedStatement prepare(String sql, String... values) throws SQLException {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            ps.setString(i + 1, values[i]);
        return ps;
    }

    /**
     * @param mode  "IsLocked": IMLock=OK with IMLockOwner and IMLockAge (seconds) when another
     *              user holds the lock; "Break": takes the lock whoever holds it (IMLock=FAILED for
     *              an unknown study); "Unlock": releases it
     * @return results, or null when it could not act
     */
    public static Properties lockStudy(IMSession session, String studyUid, String mode, Properties results) {
        try {
            if ("IsLocked".equals(mode)) {
                // Only locks of other users count; a lock held by this session's user reads as
                // NOTLOCKED.
                ResultSet rs = prepare("select OWNER, timestampdiff(SECOND, SINCE, now()) AGE from Locks where STYIUID=? and OWNER<>?",
                    studyUid, session.regID).executeQuery();
                // Only the first matching row is used.
                results.setProperty("IMLock", rs.next() ? "OK" : "NOTLOCKED");
                if ("OK".equals(results.getProperty("IMLock"))) {
                    results.setProperty("IMLockOwner", rs.getString("OWNER"));
                    // The database computes the age in seconds since SINCE.
                    results.setProperty("IMLockAge", rs.getString("AGE"));
                }
            } else if ("Break".equals(mode)) {
                // Break locks only studies present in STUDYTBL; replace overwrites a lock held by
                // another user.
                boolean known = prepare("select STYIUID from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?", studyUid).executeQuery().next();
                if (known)
                    prepare("replace into Locks (STYIUID, OWNER) values (?, ?)", studyUid, session.regID).executeUpdate();
                results.setProperty("IMLock", known ? "OK" : "FAILED");
            } else if ("Unlock".equals(mode)) {
                // Unlock removes the lock whoever holds it, and reports OK even when there was
                // none.
                prepare("delete from Locks where STYIUID=?", studyUid).executeUpdate();
                results.setProperty("IMLock", "OK");
            } else {
                // An unknown mode returns null and leaves results unchanged.
                return null;
            }
            return results;
        } catch (SQLException e) {
            Helper.ERRORLOG("IMLock.lockStudy", Helper.throwable2String(e));
            return null;
        }
    }
}
