package mellevex.tables;

/**
 * An extra column of a table: its header and its cell.
 */
public class Column {
    final SimpleHeader m_header;
    final ActionCell m_cell;
    final String m_field;

    public Column(SimpleHeader header, ActionCell cell, String field) {
        m_header = header;
        m_cell = cell;
        m_field = field;
    }
}
