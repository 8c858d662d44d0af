/*
 * Prints a result as an HTML table in two calls: printTableTop opens the TABLE and writes the
 * descriptor's top cells, then printTableWithoutPageNavigation writes one header row and one row
 * per result and closes the table, so the calls must come in that order. Each row lays out the
 * first extra columns, then the field manager's fields, then the last extra columns.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * An HTML table: the extra columns first, then the fields, one row per result.
 */
public class Table {
    private final TableDescriptor m_descriptor;

    public Table(TableDescriptor descriptor) {
        m_descriptor = descriptor;
    }

    /**
     * An SQLException from the field manager is wrapped, so callers deal only with IOException.
     */
    private List<String[]> fields() throws IOException {
        try {
            return m_descriptor.m_fieldManager.getFields();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Opens the table and prints its top cells.
     */
    public void printTableTop(IMSession imSession) throws IOException {
        // Top cells span the whole width, so they get the count of all columns: 1 first column, 3
        // fields and 2 last columns give 6.
        int columns = m_descriptor.m_firstColumns.size() + fields().size() + m_descriptor.m_lastColumns.size();
        imSession.out.println("<TABLE border=0 cellspacing=1 cellpadding=2>");
        for (TopCell cell : m_descriptor.m_topCells)
            imSession.out.println(cell.getContent(columns));
    }

    /**
     * Prints the header and the rows, and closes the table.
     */
    public void printTableWithoutPageNavigation(IMSession imSession) throws IOException {
        List<String[]> fields = fields();
        List<Column> extra = m_descriptor.m_firstColumns;
        String th = "<TH class=" + m_descriptor.m_tableProperties.m_headerClass + ">";
        StringBuilder row = new StringBuilder("<TR>");
        for (Column c : extra)
            row.append(th).append(c.m_header.getContent()).append("</TH>");
        for (String[] f : fields)
            row.append(th).append(Helper.htmlEncode(f[2])).append("</TH>");
        for (Column c : m_descriptor.m_lastColumns)
            row.append(th).append(c.m_header.getContent()).append("</TH>");
        imSession.out.println(row.append("</TR>"));
        Result result = m_descriptor.m_result;
        // The result is walked forward until next returns false; field values are HTML-encoded
        // here, while extra cells go in as their actions produce them.
        while (result.next()) {
            row = new StringBuilder("<TR>");
            for (Column c : extra)
                row.append(c.m_cell.getContent(imSession, result));
            for (String[] f : fields)
                row.append("<TD>").append(Helper.htmlEncode(result.getValue(f[0]))).append("</TD>");
            for (Column c : m_descriptor.m_lastColumns)
                row.append(c.m_cell.getContent(imSession, result));
            imSession.out.println(row.append("</TR>"));
        }
        imSession.out.println("</TABLE>");
    }
}
