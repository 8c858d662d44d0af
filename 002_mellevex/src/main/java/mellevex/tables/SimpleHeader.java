package mellevex.tables;

import mellevex.util.Helper;

/**
 * A column header showing a title.
 */
public class SimpleHeader {
    private final String m_title;

    public SimpleHeader(String title) {
        m_title = title;
    }

    /**
     * The title is HTML-encoded; a null title gives an empty header.
     */
    public String getContent() {
        return Helper.htmlEncode(m_title);
    }
}
