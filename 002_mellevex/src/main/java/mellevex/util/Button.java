/*
 * Renders a message-box button as an HTML link with a tooltip, or as plain text when disabled.
 */
package mellevex.util;

/**
 * A link button of a message box.
 */
public class Button {
    private final String m_href;
    private final String m_name;
    private final String m_altText;
    private final boolean m_enabled;

    public Button(String href, String name, String altText, boolean enabled) {
        m_href = href;
        m_name = name;
        m_altText = altText;
        m_enabled = enabled;
    }

    public String getContent() {
        // A disabled button shows just its encoded name, with no link to click; every part of an
        // enabled one is encoded as well.
        if (!m_enabled)
            return Helper.htmlEncode(m_name);
        return "<A HREF=\"" + Helper.htmlEncode(m_href) + "\" TITLE=\"" + Helper.htmlEncode(m_altText) + "\">" + Helper.htmlEncode(m_name) + "</A>";
    }
}
