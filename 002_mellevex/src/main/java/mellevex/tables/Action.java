package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * Something a table cell offers for its row.
 */
public abstract class Action {
    protected TableProperties m_props;
    protected String m_name;
    /**
     * style class of the cell
     */
    protected String m_bgColorClass;

    /**
     * Subclasses use props and name; m_bgColorClass stays null until set, and ActionCell then uses
     * it for the whole cell.
     */
    public Action(TableProperties props, String name) {
        m_props = props;
        m_name = name;
    }

    /**
     * @param value  the value of the cell's field in the row
     */
    public abstract String getContent(IMSession imSession, Result result, String value) throws IOException;
}
