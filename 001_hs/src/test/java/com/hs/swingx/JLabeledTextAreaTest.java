/*
 * Checks JLabeledTextArea through its textarea, label and editorScrollPane fields, which are
 * reachable from the same package: a longer value raises the preferred height, the text wraps at
 * words and is read-only, a null value reads back as null but shows empty text, and the background
 * reaches the label and the text area.
 */
package com.hs.swingx;

import static org.junit.Assert.*;

import java.awt.Color;

import javax.swing.JTextArea;

import org.junit.Test;

public class JLabeledTextAreaTest {

    @Test
    public void showsValueWrapsAndResizes() {
        JLabeledTextArea area = new JLabeledTextArea("Label");
        area.setValue("one");
        int oneLine = area.textarea.getPreferredSize().height;
        area.setValue("one\ntwo\nthree");
        assertEquals("one\ntwo\nthree", area.getText());
        assertTrue(area.textarea.getPreferredSize().height > oneLine);
        assertTrue(area.textarea.getLineWrap() && area.textarea.getWrapStyleWord());
        assertFalse(area.textarea.isEditable());
        // The label and scroll pane are stacked, so their heights add up exactly.
        assertEquals(area.label.getPreferredSize().height + area.editorScrollPane.getPreferredSize().height,
            area.getPreferredSize().height);

        area.setValue(null);
        assertNull(area.getValue());
        assertEquals("", area.getText());
    }

    @Test
    public void backgroundReachesLabelAndTextArea() {
        JLabeledTextArea area = new JLabeledTextArea("Label");
        area.setBackground(Color.RED);
        JTextArea text = area.textarea;
        assertEquals(Color.RED, text.getBackground());
        assertEquals(Color.RED, area.label.getBackground());
        assertEquals(Color.RED, area.getBackground());
    }
}
