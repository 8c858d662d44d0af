/*
 * Prints a table's title as one header row spanning every column (six columns give colspan=6); the
 * title is HTML-encoded and the class is read from the given properties at each call.
 */
package mellevex.tables;

import mellevex.util.Helper;

/**
 * The title row of a table.
 */
public class TitleTopCell extends TopCell {
    private final TableProperties m_props;
    private final String m_title;

    public TitleTopCell(TableProperties props, String title) {
        m_props = props;
        m_title = title;
    }

    public String getContent(int columns) {
        return "<TR><TH class=" + m_props.m_headerClass + " colspan=" + columns + ">" + Helper.htmlEncode(m_title) + "</TH></TR>";
    }
}
