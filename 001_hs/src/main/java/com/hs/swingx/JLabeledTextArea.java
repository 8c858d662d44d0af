/*
 * Shows a read-only, word-wrapping text area inside a scroll pane, with a bold caption label
 * stacked above it in a BorderLayout panel. setValue stores any object, shows its toString (empty
 * for null) and then recomputes the area's preferred height with 4 extra pixels. The three size
 * methods report the label and scroll pane as stacked: the wider of the two widths and the sum of
 * the two heights.
 */
package com.hs.swingx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class JLabeledTextArea extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
    protected JTextArea     textarea;
    protected JLabel        label;
    /**
     * Holds the object last passed to setValue; getValue returns it as it was given, while getText
     * returns the shown text, which for a non-null value is its toString.
     */
    protected Object        value;
    protected JScrollPane   editorScrollPane;

    /**
     * initGUI is overridable and is called from the constructor, so an override in a subclass runs
     * before that subclass's own fields are initialised.
     */
    public JLabeledTextArea(final String text, final Icon icon, final int horizontalAlignment, final float alignmentX) {
        super(new BorderLayout(1,1));
        initGUI(text, icon, horizontalAlignment, alignmentX);
    }

    public JLabeledTextArea(final String text){
        // A null icon gives a text-only label.
        this(text, null, SwingConstants.LEFT, 0.0f);
    }


    protected void initGUI(String text, Icon icon, int horizontalAlignment, float alignmentX) {

        label=new JLabel(text, icon, horizontalAlignment);
        label.setAlignmentY(1.0f);
        
        
        label.setOpaque(false);
        label.setBackground(new Color(0xCCCCCC));
        add(label, BorderLayout.NORTH);

        textarea=new JTextArea();
        editorScrollPane = new JScrollPane(textarea);
        editorScrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        editorScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        textarea.setAlignmentX(alignmentX);
        textarea.setAlignmentY(0.0f);
        textarea.setEditable(false);

        Dimension pref = textarea.getPreferredSize();
        // Once a preferred size is set, the area no longer grows with its text, so setValue has to
        // clear it and measure again after every change.
        textarea.setPreferredSize(new Dimension(pref.width, pref.height + 4));

        textarea.setBorder(BorderFactory.createLineBorder(new Color(0x999999)));
        textarea.setOpaque(false);
        textarea.setBackground(new Color(0xCCCCCC));

        add(editorScrollPane, BorderLayout.CENTER);

        label.setFont(new Font("Arial", Font.BOLD, 11));
        textarea.setFont(new Font("Arial", Font.PLAIN, 12));
        
        textarea.setLineWrap(true);
        textarea.setWrapStyleWord(true);

    }

    public Dimension getMinimumSize(){
        Dimension dim=new Dimension(0,0);
        // Heights add because the label (NORTH) sits above the scroll pane (CENTER); the 1-pixel
        // layout gap is not counted. For example, widths 80 and 200 with heights 15 and 60 give
        // 200 by 75.
        dim.width=Math.max(label.getMinimumSize().width, editorScrollPane.getMinimumSize().width);
        dim.height=label.getMinimumSize().height+editorScrollPane.getMinimumSize().height;

        return dim;
    }

    public Dimension getPreferredSize(){

        Dimension dim=new Dimension(0,0);
        dim.width=Math.max(label.getPreferredSize().width, editorScrollPane.getPreferredSize().width);
        dim.height=label.getPreferredSize().height+editorScrollPane.getPreferredSize().height;

        return dim;
    }

    public Dimension getMaximumSize(){
        Dimension dim=new Dimension(0,0);
        dim.width=Math.max(label.getMaximumSize().width, editorScrollPane.getMaximumSize().width);
        dim.height=label.getMaximumSize().height+editorScrollPane.getMaximumSize().height;

        return dim;
    }

    public void setValue(Object o){
        value=o;
        if(value!=null) textarea.setText(value.toString());
        else textarea.setText("");

        // Clearing the fixed size first makes getPreferredSize measure the new text instead of
        // returning the previous fixed value.
        textarea.setPreferredSize(null);
        Dimension pref = textarea.getPreferredSize();
        textarea.setPreferredSize(new Dimension(pref.width, pref.height + 4));
    }

    public Object getValue(){
        return value;
    }

    public String getText(){
        return textarea.getText();
    }

    public void setBackground(Color c){
        int count=getComponentCount();
        // Passes the colour to the label and the scroll pane; the text area inside the scroll pane
        // is not reached by this loop, so it is coloured on its own (it is null while the panel
        // is still being built).
        for(int i=0; i<count; i++) getComponent(i).setBackground(c);
        if(textarea!=null) textarea.setBackground(c);
        super.setBackground(c);

    }
}
