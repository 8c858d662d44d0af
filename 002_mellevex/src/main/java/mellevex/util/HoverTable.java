/*
 * Builds a hover box of coded messages from pieces a page needs together: printHoverDiv writes a
 * hidden outer DIV holding one hidden inner DIV per added message, printJS writes the NAMEShow and
 * NAMEHide functions, and printOnMouseOver and printOnMouseOut write attributes that call them
 * from an element. On mouse-over the box shows only the messages whose codes that element lists
 * and is placed by the Position, so every listed code must have been added before printHoverDiv
 * ran. The name prefixes every id and function, so two boxes on one page need different names.
 */
package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A hidden box of messages, shown while the mouse is over an element that names their codes.
 */
public class HoverTable {

    public enum OffsetType {
        /** the offset from the page's left or top */
        ABSOLUTE,
        /** the offset from the element's right or bottom */
        ELEMENT_BOTTOMRIGHT
    }

    public static class Position {
        final OffsetType m_xType, m_yType;
        final int m_x, m_y;

        public Position(OffsetType xType, int x, OffsetType yType, int y) {
            m_xType = xType;
            m_x = x;
            m_yType = yType;
            m_y = y;
        }
    }

    public static class Message {
        final String m_code, m_image, m_colour, m_html;

        public Message(String code, String image, String colour, String html) {
            m_code = code;
            m_image = image;
            m_colour = colour;
            m_html = html;
        }
    }

    private final String m_name;
    private final Position m_position;
    /**
     * Keyed by code in insertion order; adding a code again replaces its message but keeps its
     * place.
     */
    private final Map<String, Message> m_messages = new LinkedHashMap<String, Message>();

    public HoverTable(String name, Position position) {
        m_name = name;
        m_position = position;
    }

    public void add(Message message) {
        m_messages.put(message.m_code, message);
    }

    public void printOnMouseOver(Writer out, Vector codes) throws IOException {
        // Codes are quoted into a JavaScript array: codes A and B give ['A','B'].
        out.write(" onMouseOver=\"" + m_name + "Show(this, ['" + String.join("','", codes) + "'])\"");
    }

    public void printOnMouseOut(Writer out) throws IOException {
        out.write(" onMouseOut=\"" + m_name + "Hide()\"");
    }

    public void printHoverDiv(IMSession session) throws IOException {
        session.out.println("<DIV id=\"" + m_name + "\" class=BgShadow style=\"position:absolute; visibility:hidden\">");
        // Inner ids are the name, an underscore and the code, which is how NAMEShow finds them;
        // the message HTML goes out as given.
        for (Message m : m_messages.values())
            session.out.println("<DIV id=\"" + m_name + "_" + m.m_code + "\" style=\"display:none; color:" + m.m_colour + "\">"
                + JSHelper.getJsImage(session, m.m_image, "") + " " + m.m_html + "</DIV>");
        session.out.println("</DIV>");
    }

    private static String offset(OffsetType type, int value, String elementEdge) {
        // ABSOLUTE with 10 gives "10 + 'px'"; ELEMENT_BOTTOMRIGHT with 10 gives "r.right +
        // window.scrollX + 10 + 'px'", so an element whose right edge is at 200 with no scroll
        // puts the box at 210px.
        return (type == OffsetType.ABSOLUTE ? "" : elementEdge + " + ") + value + " + 'px'";
    }

    public void printJS(IMSession session) throws IOException {
        session.out.println("<SCRIPT language=\"JavaScript\">\n"
            + "function " + m_name + "Show(element, codes) {\n"
            + "  var box = document.getElementById('" + m_name + "'), r = element.getBoundingClientRect();\n"
            + "  for (var i = 0; i < box.children.length; i++) box.children[i].style.display = 'none';\n"
            + "  for (var i = 0; i < codes.length; i++) document.getElementById('" + m_name + "_' + codes[i]).style.display = 'block';\n"
            + "  box.style.left = " + offset(m_position.m_xType, m_position.m_x, "r.right + window.scrollX") + ";\n"
            + "  box.style.top = " + offset(m_position.m_yType, m_position.m_y, "r.bottom + window.scrollY") + ";\n"
            + "  box.style.visibility = 'visible';\n}\n"
            + "function " + m_name + "Hide() { document.getElementById('" + m_name + "').style.visibility = 'hidden'; }\n"
            + "</SCRIPT>");
    }
}
