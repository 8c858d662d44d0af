package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a worklist, as the fields table names them.
 */
public class IMSQLFieldManager implements FieldManager {
    private final String m_fieldsTable;
    private final String[] m_tables;
    /**
     * Null until getFields first runs; it then holds the rows for good.
     */
    private List<String[]> m_fields;

    /**
     * @param typesTable  the field types table; the fields table's columns are shown as text
     * @param tables      the tables of the fields, the study table first
     */
    public IMSQLFieldManager(String fieldsTable, String typesTable, String[] tables) {
        m_fieldsTable = fieldsTable;
        m_tables = tables;
    }

    /**
     * Reads the fields table once; the table and its rows ask again.
     */
    public List<String[]> getFields() throws SQLException {
        if (m_fields == null) {
            // Each entry is {NAME, COL, LABEL} in POS order; later changes to the table are not
            // seen.
            ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select NAME, COL, LABEL from " + m_fieldsTable + " order by POS");
            m_fields = new ArrayList<String[]>();
            while (rs.next())
                m_fields.add(new String[] {rs.getString("NAME"), rs.getString("COL"), rs.getString("LABEL")});
        }
        return m_fields;
    }

    public String getTable() {
        // The tables array needs at least one entry.
        return m_tables[0];
    }
}
