package mellevex.tables;

import java.util.ArrayList;
import java.util.List;

/**
 * What a table shows: its fields, parameters, rows, look, extra columns and top cells.
 */
public class TableDescriptor {
    FieldManager m_fieldManager;
    Object m_tableParams;
    Result m_result;
    /**
     * Until replaced, the table has the default look, no extra columns and no top cells.
     */
    TableProperties m_tableProperties = new TableProperties();
    final List<Column> m_firstColumns = new ArrayList<Column>();
    final List<Column> m_lastColumns = new ArrayList<Column>();
    TopCell[] m_topCells = new TopCell[0];

    /**
     * @param url  the page of the table; it and the flags choose links, paging and editing, which
     *             this table does not offer
     */
    public TableDescriptor(String url, boolean paging, boolean sorting, boolean selecting, boolean editing) {
    }

    public void setFieldManager(FieldManager fieldManager) {
        m_fieldManager = fieldManager;
    }

    public FieldManager getFieldManager() {
        return m_fieldManager;
    }

    public void setTableParams(Object tableParams) {
        m_tableParams = tableParams;
    }

    public Object getTableParams() {
        return m_tableParams;
    }

    /**
     * Printing the rows reads this result forward with next().
     */
    public void setResult(Result result) {
        m_result = result;
    }

    /**
     * New properties reach the header cells only; title cells keep the TableProperties they were
     * built with.
     */
    public void setTableProperties(TableProperties tableProperties) {
        m_tableProperties = tableProperties;
    }

    /**
     * @param position  "_FIRST" before the fields, else after them
     */
    public void addExtraColumn(String position, Column column) {
        ("_FIRST".equals(position) ? m_firstColumns : m_lastColumns).add(column);
    }

    /**
     * Top cells are printed in array order; the array is kept, not copied.
     */
    public void setTopCells(TopCell[] topCells) {
        m_topCells = topCells;
    }
}
