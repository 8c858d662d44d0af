/*
 * Parses a layout file in the constructor without throwing: a read or parse failure, or a root
 * element other than layout, is kept as a message starting with the file. checkErrorMessages later
 * throws one IMException holding all the messages, one per line.
 */
package mellevex.layout;

import mellevex.exception.IMException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * A parsed layout XML file (root element "layout"). Errors met while parsing are kept and
 * reported by checkErrorMessages.
 */
public class LayoutRoot {
    /**
     * Stays null when parsing failed.
     */
    private Document m_document;
    private final List<String> m_errors = new ArrayList<String>();

    public LayoutRoot(File file) {
        try {
            m_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            if (!"layout".equals(m_document.getDocumentElement().getTagName()))
                m_errors.add(file + ": the root element is not a layout");
        } catch (Exception e) {
            m_errors.add(file + ": " + e.getMessage());
        }
    }

    public void checkErrorMessages() throws IMException {
        if (!m_errors.isEmpty())
            throw new IMException(String.join("\n", m_errors));
    }
}
