<%@ page contentType="text/html; charset=UTF-8"
    import="java.util.Arrays,java.util.Vector,mellevex.imsession.IMSession,mellevex.jsputil.MergeStudies,mellevex.jsputil.StyleToolbox,mellevex.util.Helper"
%><%--
  Merges the studies cGr: checks them, shows them with a primary study to choose, asks to confirm
  the choice (cPrimary), then hands the merge on.
--%><%
IMSession is = new IMSession(request, out);
String[] gr = is.imRequest.digUpVals("cGr");
String primary = request.getParameter("cPrimary");
%><HTML><HEAD><TITLE>Merge Studies</TITLE>
<%= StyleToolbox.getStylePart(is, "main") %>
</HEAD><BODY><CENTER>
<%
if (gr == null || gr.length == 0) {
    out.println("<H3>No studies were chosen.</H3>");
} else {
    MergeStudies merge = new MergeStudies(new Vector<String>(Arrays.asList(gr)), is);
    if (!merge.checkAccessList()) {
        out.println("<H3>" + Helper.htmlEncode(merge.getErrorMessage()) + "</H3>");
    } else if (!merge.checkMerge(new Vector<String>(), new Vector<String>())) {
        if (!merge.printShortcutMessage()) {
            merge.printTable(null, true);
            merge.printHoverJS();
        }
    } else if (primary != null && "true".equals(request.getParameter("cConfirmed"))) {
        if (merge.doMerge())
            out.println("<H3>The merge of the studies has been started.</H3>");
        else
            out.println("<H3>The studies could not be merged: " + Helper.htmlEncode(merge.getErrorMessage()) + "</H3>");
    } else {
        out.println("<FORM NAME=\"mergeForm\" ACTION=\"merge.jsp\" METHOD=\"POST\">");
        for (String syui : gr)
            out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cGr\" VALUE=\"" + Helper.htmlEncode(syui) + "\">");
        merge.printTable(primary, primary == null);
        if (primary == null) {
            out.println("<BR><INPUT TYPE=\"checkbox\" NAME=\"cKeepReports\" VALUE=\"true\" checked> Keep reports");
            out.println("<BR><INPUT TYPE=\"submit\" VALUE=\"Merge\">");
        } else {
            String keep = request.getParameter("cKeepReports");
            out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cKeepReports\" VALUE=\"" + Helper.htmlEncode(String.valueOf(keep)) + "\">");
            out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cConfirmed\" VALUE=\"true\">");
            out.println("<BR>Keep reports: " + ("true".equals(keep) ? "yes" : "no"));
            out.println("<BR><INPUT TYPE=\"submit\" VALUE=\"Confirm\">");
        }
        out.println("</FORM>");
    }
}
%>
</CENTER></BODY></HTML>
