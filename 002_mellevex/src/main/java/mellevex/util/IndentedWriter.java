/*
 * Builds nested text for a writer: print and println begin a line with the prefix and current
 * indent, contPrint and contPrintln add to it bare, and indent and unIndent change the level for
 * later lines only.
 */
package mellevex.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes lines that start with a prefix and the current indentation.
 */
public class IndentedWriter {
    private final Writer m_out;
    private final String m_prefix;
    private String m_indent = "";

    public IndentedWriter(Writer out, String prefix) {
        m_out = out;
        m_prefix = prefix;
    }

    /**
     * Starts a line.
     */
    public void print(String s) throws IOException {
        m_out.write(m_prefix + m_indent + s);
    }

    public void println(String s) throws IOException {
        print(s + "\n");
    }

    /**
     * Continues the current line.
     */
    public void contPrint(String s) throws IOException {
        m_out.write(s);
    }

    public void contPrintln(String s) throws IOException {
        m_out.write(s + "\n");
    }

    public void indent() {
        m_indent += "  ";
    }

    public void unIndent() {
        // Removes at most two spaces and stops at none: after two indents "    " becomes "  ", and
        // unIndent on an empty indent does nothing.
        m_indent = m_indent.substring(Math.min(2, m_indent.length()));
    }
}
