/*
 * Renders a titled box as an HTML table: a title row, a row with the message, and a row of buttons
 * in the order they were added.
 */
package mellevex.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A box with a title, an HTML message and buttons.
 */
public class MessageBox {
    private final String m_title;
    private final String m_width;
    /**
     * Holds raw HTML; subclasses append to it, and setMessage replaces it, discarding anything
     * appended before.
     */
    protected StringBuilder m_message = new StringBuilder();
    private final List<Button> m_buttons = new ArrayList<Button>();

    public MessageBox(String title, String width) {
        m_title = title;
        m_width = width;
    }

    public void setMessage(String html) {
        m_message = new StringBuilder(html);
    }

    public void addButton(Button button) {
        m_buttons.add(button);
    }

    public void print(Writer out) throws IOException {
        out.write("<TABLE class=BgShadow width=\"" + m_width + "\" border=0 cellpadding=4>\n");
        // Only the title is encoded here; the message goes out as given and each button encodes
        // its own parts.
        out.write("<TR><TH class=BgContrast>" + Helper.htmlEncode(m_title) + "</TH></TR>\n");
        out.write("<TR><TD align=center>" + m_message + "</TD></TR>\n<TR><TD align=center>");
        for (Button button : m_buttons)
            out.write(button.getContent() + "&nbsp;");
        out.write("</TD></TR>\n</TABLE>\n");
    }
}
