/*
 * Produces the HTML for one cell per result row in the merge table's primary-study column, keyed
 * by the row's SYUI value. When any study has problems, a row with problems shows a warning icon
 * whose mouse-over shows that row's problem messages from the hover table, and every other row
 * shows a neutral icon. When there are no problems, the cell is either a radio button named
 * RBNAME, or, for display only, a check image plus a hidden field on the current row.
 */
package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.Result;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;
import mellevex.util.HoverTable;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;

public class MergeAction extends Action {

	/**
	 * This form field name is shared by the radio buttons and the hidden field, and
	 * MergeStudies.doMerge reads it back as the primary study.
	 */
	public static final String RBNAME = "cPrimary";

	String m_currentValue;
	boolean m_isInput;
	Hashtable<String, Vector<String>> m_problems;
	HoverTable m_hovers;

	public MergeAction(TableProperties props, String currentValue, Hashtable<String, Vector<String>> problems, boolean isInput, HoverTable hovers) {
		super(props, null);
		m_bgColorClass = "BgShadow";
		m_currentValue = currentValue;
		m_problems = problems;
		m_isInput = isInput;
		m_hovers = hovers;
	}

	public String getContent(IMSession imSession, Result result, String styleSYUI) throws IOException {
		String rowValue = result.getValue("SYUI");
		// With no preselected value, the first row rendered becomes the current value and keeps it
		// for later rows, so that row is the one checked.
		if (null == m_currentValue) {
			m_currentValue = rowValue;
		}
		StringWriter writer = new StringWriter();
		writer.append("<center>");
		if (m_problems != null && !m_problems.isEmpty()) {
			// The list holds problem codes, which are the keys the hover table uses to pick the
			// messages shown on mouse-over.
			Vector problems = m_problems.get(rowValue);
			if (problems != null) {
				writer.append("<SPAN ");
				m_hovers.printOnMouseOver(writer, problems);
				m_hovers.printOnMouseOut(writer);
				writer.append(">");
				writer.append(JSHelper.getJsImage(imSession, "warning", ""));
				writer.append("</SPAN>");
			} else {
				writer.append(JSHelper.getJsImage(imSession, "semNotLockable", ""));
			}
		} else {
			if (m_isInput) {
				// input
				writer.append("<INPUT TYPE=radio NAME=\"" + RBNAME + "\" VALUE=\"" + Helper.htmlEncode(rowValue) + "\"");
				if (rowValue.equals(m_currentValue)) {
					writer.append(" checked");
				}
				writer.append(">");
			} else {
				// output
				if (rowValue.equals(m_currentValue)) {
					writer.append(JSHelper.getJsImage(imSession, "/imadmin/art/check", "Primary study"));
					writer.append("<INPUT TYPE=hidden NAME=\"" + RBNAME + "\" VALUE=\"" + Helper.htmlEncode(rowValue) + "\">");
				} else {
					writer.append("&nbsp;");
				}
			}
		}
		writer.append("</center>");
		return writer.toString();
	}

}
