/*
 * Reads the worklist rows for the study UIDs in the SYUI filter in one query at construction, in
 * the filter's order, and keeps each row as a map from field name to value. next and getValue then
 * walk these rows with a cursor that starts before the first. A row is shown only if its FOLDERLF
 * is not 'L' and its VIEWER is empty or the user; isInAccessList applies that viewer rule to a
 * single study.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The studies of a worklist that the user may see, in the order of the SYUI filter; SYUI is the
 * study's UID.
 */
public class WorklistResult implements Result {
    private final List<Map<String, String>> m_rows = new ArrayList<Map<String, String>>();
    private final String m_table;
    private final String m_user;
    private int m_row = -1;

    /**
     * @param now  not used: the rows are read at once
     */
    public WorklistResult(TableDescriptor descriptor, boolean now) {
        WorklistTableParams params = (WorklistTableParams) descriptor.getTableParams();
        FieldManager fields = descriptor.getFieldManager();
        m_table = fields.getTable();
        m_user = params.m_user;
        String[] uids = params.m_filters.getProperty("SYUI", "").split(";");
        // One placeholder per UID, e.g. three UIDs give "?,?,?"; an empty filter still yields one
        // empty UID.
        String marks = String.join(",", Collections.nCopies(uids.length, "?"));
        try {
            List<String[]> shown = fields.getFields();
            StringBuilder sql = new StringBuilder("select STYIUID");
            for (String[] f : shown)
                sql.append(", ").append(f[1]);
            sql.append(" from ").append(m_table).append(" where STYIUID in (").append(marks)
                .append(") and (FOLDERLF is null or FOLDERLF<>'L') and (VIEWER is null or VIEWER=?) order by field(STYIUID, ")
                .append(marks).append(")");
            PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString());
            // Placeholders are bound in statement order: for UIDs a and b, a goes to 1, b to 2,
            // the user to 3, then a to 4 and b to 5 for the field() ordering.
            int i = 1;
            for (String uid : uids)
                ps.setString(i++, uid);
            ps.setString(i++, m_user);
            for (String uid : uids)
                ps.setString(i++, uid);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, String> row = new HashMap<String, String>();
                // The UID goes under SYUI, beside the fields, each stored under its name (f[0])
                // with the value of its column (f[1]).
                row.put("SYUI", rs.getString("STYIUID"));
                for (String[] f : shown)
                    row.put(f[0], rs.getString(f[1]));
                m_rows.add(row);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean next() {
        return ++m_row < m_rows.size();
    }

    /**
     * Valid only after next has returned true; before that the cursor is -1.
     */
    public String getValue(String field) {
        return m_rows.get(m_row).get(field);
    }

    /**
     * @return true when the user may see the study
     */
    public boolean isInAccessList(String studyUid) {
        try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select count(*) from " + m_table
                + " where STYIUID=? and (VIEWER is null or VIEWER=?)");
            ps.setString(1, studyUid);
            ps.setString(2, m_user);
            ResultSet rs = ps.executeQuery();
            return rs.next() && rs.getInt(1) > 0;
        } catch (SQLException e) {
            return false;
        }
    }
}
