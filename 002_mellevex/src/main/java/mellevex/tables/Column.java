package mellevex.tables;

/**
 * An extra column of a table: its header and its cell.
 */
public class Column {
    final SimpleHeader m_header;
    final ActionCell m_cell;

    /**
     * @param field  not used: the cell names the field it shows
     */
    public Column(SimpleHeader header, ActionCell cell, String field) {
        // Header and cell are kept as given; Table reads both fields directly.
        m_header = header;
        m_cell = cell;
    }
}
