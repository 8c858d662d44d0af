<%@ page contentType="text/plain; charset=UTF-8"
    import="mellevex.exception.IMException,mellevex.imsession.IMSession,mellevex.jsputil.FolderToolbox"
%><%--
  Folder operations for the signed-in user; other devices proxy theirs here.
  cOper: addToFolder, removeFromFolder, detachShortcut, createFolder, deleteFolder, renameFolder;
  cFolder is user/folder, or a folder of the signed-in user. Answers #STYIUID: uid where the
  caller reads one, OK last on success, #ERROR: message on failure.
--%><%
IMSession is = new IMSession(request, out);
String oper = request.getParameter("cOper");
String uid = request.getParameter("cStudyUid");
String folder = request.getParameter("cFolder");
if (folder != null && folder.indexOf('/') < 0)
    folder = is.regID + "/" + folder;
try {
    if ("addToFolder".equals(oper)) {
        String newUid = FolderToolbox.addToFolder(is, folder, uid, "true".equals(request.getParameter("cStatically")), request.getParameter("cModality"));
        if (newUid == null)
            throw new IMException("Adding study " + uid + " failed");
        out.println("#STYIUID: " + newUid);
    } else if ("removeFromFolder".equals(oper)) {
        FolderToolbox.removeFromFolder(is, folder, uid, is.regID);
    } else if ("detachShortcut".equals(oper)) {
        FolderToolbox.detachShortcut(is, uid);
        out.println("#STYIUID: " + uid);
    } else if ("createFolder".equals(oper)) {
        FolderToolbox.createFolder(is, folder, "true".equals(request.getParameter("cAcceptExisting")));
    } else if ("deleteFolder".equals(oper)) {
        FolderToolbox.deleteFolder(is, folder, is.regID);
    } else if ("renameFolder".equals(oper)) {
        FolderToolbox.renameFolder(is, folder, request.getParameter("cNewName"), "true".equals(request.getParameter("cProxied")));
    } else {
        throw new IMException("Unknown operation " + oper);
    }
    out.println("OK");
} catch (Exception e) {
    String msg = String.valueOf(e.getMessage());
    out.println("#ERROR: " + msg.replace('\n', ' '));
}
%>
