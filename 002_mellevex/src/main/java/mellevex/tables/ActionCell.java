/*
 * Builds one table cell by joining, in array order, each action's HTML for the row's value of one
 * field, all inside a single TD.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * A cell holding the actions for the row's value of a field.
 */
public class ActionCell {
    private final String m_field;
    private final Action[] m_actions;

    public ActionCell(String field, Action[] actions) {
        m_field = field;
        m_actions = actions;
    }

    public String getContent(IMSession imSession, Result result) throws IOException {
        StringBuilder buf = new StringBuilder();
        String styleClass = "";
        for (Action action : m_actions) {
            buf.append(action.getContent(imSession, result, result.getValue(m_field)));
            // When several actions set a style class, the last non-null one wins: classes X, null
            // and Y give class=Y.
            if (action.m_bgColorClass != null)
                styleClass = " class=" + action.m_bgColorClass;
        }
        return "<TD" + styleClass + ">" + buf + "</TD>";
    }
}
