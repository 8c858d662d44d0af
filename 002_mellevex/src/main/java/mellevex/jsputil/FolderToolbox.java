/*
 * Manages per-user study folders, each of which exists both as a directory
 * USERS_DATA/<user>/folders/<name> and as the FOLDER value of rows in the study table. Folder
 * names travel as "user/folder" strings: decomposeFolderName splits them and getFolder maps them
 * to paths. Adding, detaching and removing studies run locally through the createLink program or
 * StudyRemover, but when the own device is DB-only they are forwarded to a host through
 * folderOper.jsp instead. Create and rename forward to the TYPE='P' Target host when the parent is
 * DB-only; delete and rename send the change to every TYPE='C' host. Per-folder list settings live
 * in each folder's default.rec, and the class also prints an HTML row for choosing a destination
 * folder and converts old 'L' folder rows into new shortcuts.
 */
package mellevex.jsputil;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IndentedWriter;
import mellevex.util.JSHelper;
import mellevex.util.Proxy;
import mellevex.util.ReferenceCounter;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class FolderToolbox {
  /**
   * Shared logger for this class, with its facility taken from the LOG_FACILITY environment
   * setting; used by DEBUG and by the stdout parsing in addToLocalFolder.
   */
  private static final Syslog SYSLOG =
    new Syslog("FolderToolbox", 0, IMEnv.getEnv("LOG_FACILITY"));

  private  static final boolean DEBUG = true;

  /**
   * Logs at syslog priority 7 (debug); convertOldShortcut is its caller here.
   */
  protected static void DEBUG(String msg) {
    SYSLOG.syslog(7, msg);
  }

  /**
   * Existence is a file-system check: the owner is the text before the first '/', that user's
   * folder directories are listed, and the full "user/folder" string is looked up. A name without
   * '/' throws RuntimeException from decomposeFolderName.
   */
  public static boolean folderExists(String folderName) {
    String userName = decomposeFolderName(folderName)[0];
    List folders = getFolders(userName);
    return folders.contains(folderName);
  }

  /**
   * Validates a bare folder name (without the user part) and throws IMException on failure.
   * Whitespace-only names are rejected, and so are names starting with '.', because getFolders
   * skips such directories and the folder would never be listed.
   */
  static void checkFolderName(String userName, String folderName) throws IMException {
    if ("".equals(folderName.trim())) {
      throw new IMException("The folder name should not be empty.");
    }
    if (folderName.startsWith(".")) {
      throw new IMException("The folder name should not start with '.'!");
    }
    // Passes only when none of quote, tab, CR, LF, backslash, '/' or ';' occur. A '/' would make
    // getFolder build a nested directory path, and decomposeFolderName would no longer return the
    // intended name.
    if (  folderName.indexOf('\'') == -1 &&
          folderName.indexOf('\t') == -1 &&
          folderName.indexOf('\r') == -1 &&
          folderName.indexOf('\n') == -1 &&
          folderName.indexOf('\\') == -1 &&
          folderName.indexOf('/' ) == -1 &&
          folderName.indexOf(';' ) == -1) {
      return;
    }
    // The message is HTML, so the rejected name is HTML-encoded and shown literally.
    String msg = "<CENTER>The Folder named " +
      Helper.htmlEncode(folderName, true) +
      " contains illegal character(s).<BR>Please, remove them.</CENTER>";
    throw new IMException(msg);
  }

  /**
   * Returns STATIC/DYNAMIC status of study in the local database
   */
  @Deprecated
  public static boolean isStudyStatic(String studyUid, String sourceDB) {
    // Static means that getSourceStudyDB returns the study's own uid. Any SQL or IM error is
    // logged and the study is reported as not static.
    try {
      return studyUid.equals(StudyToolbox.getSourceStudyDB(studyUid));
    }
    catch (SQLException ex) {
      Helper.ERRORLOG("isStudyStatic",
        "Exception in getSourceStudyDB: " + Helper.throwable2String(ex));
    }
    catch (IMException ex) {
      Helper.ERRORLOG("isStudyStatic",
        "Exception in getSourceStudyDB: " + Helper.throwable2String(ex));
    }
    return false;
  }

  /**
   * Add a study to a folder owned by the specified user.
   * @param userId    folder's owner (could be null);
   *                  if null, the folder name should contain the user
   */
  static String addToLocalFolder(String folder, String studyUid, boolean isCopy,
                                  String modality, String userId)
  {
    // Runs the createLink program and returns the uid it reports for the new shortcut or copy, or
    // null when its output has no such line.
    String fn = "FolderToolbox.addToLocalFolder";

    // The null-to-worklist default is used only in the log line; when folder is null, no -f option
    // is passed to the command.
    String folderName = (folder == null) ? "worklist" : folder;
    Helper.DEBUG(fn, "params: " + folderName + ", " + studyUid + ", " + isCopy + ", " +  modality);

    // Builds the argument vector: -C for a copy or -S otherwise, then -s uid, and each optional
    // pair only when its value is non-null. Example: isCopy false, uid "1.2", userId "joe", folder
    // "joe/a", modality null gives [createLink, -S, -s, 1.2, -u, joe, -f, joe/a].
    Vector cmd = new Vector();
    cmd.add(IMEnv.getEnv("SR_HOME") + "/bin/createLink");
    if (isCopy)
      cmd.add("-C");
    else
      cmd.add("-S");
    cmd.add("-s");
    cmd.add(studyUid);
    if (userId != null) {
      cmd.add("-u");
      cmd.add(userId);
    }
    if (folder != null) {
      cmd.add("-f");
      cmd.add(folder);
    }
    if (modality != null) {
      cmd.add("-m");
      cmd.add(modality);
    }

    Helper.DEBUG("FolderToolbox.addToFolder", cmd.toString());
    RunCommandResult rcr =
      Helper.runCommandEx((String[]) cmd.toArray(new String[0]), null);
    // A non-zero exit logs stderr and throws RuntimeException, so callers never receive a result
    // from a failed run.
    if (rcr.getExitCode() != 0) {
      Helper.DEBUG("FolderToolbox.addToFolder", "Creating shortcut for " + studyUid +
        " FAILED: " + rcr.getError());
      throw new RuntimeException("Creating shortcut for " + studyUid +
        " failed");
    }
    // Takes the first stdout line that starts with "NEWSTUDY:" after trimming, and trims the rest
    // of it. Example: "  NEWSTUDY: 1.2.3 " yields "1.2.3". If no line matches, the result is null,
    // which convertOldShortcut treats as a failure.
    String newStyUid = null;
    BufferedReader stdoutH = null;
    try {
      stdoutH = new BufferedReader(new StringReader(rcr.getOutput()));
      String line = null;
      while (null != (line = stdoutH.readLine())) {
        line = line.trim();
        if (line.startsWith("NEWSTUDY:")) {
          newStyUid = line.substring("NEWSTUDY:".length()).trim();
          break;
        }
      }
    }
    catch (IOException ex) {
        // The reader wraps an in-memory string; an exception is logged at priority 3 and whatever
        // uid was found so far, possibly null, is returned.
        SYSLOG.syslog(3,
          "Exception: " + Helper.throwable2String(ex));
    }
    Helper.DEBUG("FolderToolbox.addToFolder", (isCopy ? "Copy " : "Shortcut ") + newStyUid +
      " has been created for " + studyUid);
    return newStyUid;
  }

  /**
   * @param folder        folder name: userName/folderName
   */
  public static String addToFolder(
    IMSession is, String folder, String studyUid, boolean isCopy,
    String modality)
  {
    // Returns the uid of the new shortcut or copy, or null on any proxied failure. The folder name
    // must be "user/folder".
    String folderName = (folder == null) ? "worklist" : folder;
    Helper.DEBUG("FolderToolbox.addToFolder", "called with is, " + folderName +
      ", " + studyUid + ", " + isCopy);

    try {
      // On a DB-only device the operation is forwarded to the host that getProxyIP picks for the
      // study, and the local path below is not taken.
      if(IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()) {
        String host = Dotcom.getProxyIP(is, studyUid, false);
        // cStatically carries isCopy; cFolder and cModality are appended only when they are
        // non-null, mirroring the optional options of the local command.
        String params = "cOper=addToFolder&cStudyUid=" + Helper.URLEncode(studyUid)
          + "&cStatically=" + isCopy
          + (folder == null ? "" : "&cFolder=" + Helper.URLEncode(folder))
          + (modality == null ? "" : "&cModality=" + Helper.URLEncode(modality));

        String pRes = Proxy.proxyRepURL_(
          is, host, "/iface/folderOper.jsp", params, new Properties());
        // Success needs both "OK" and the "#STYIUID: " marker. The uid starts 10 characters after
        // the marker (the marker's length) and ends at the next newline. Example: "OK\n#STYIUID:
        // 1.2.9\nend" yields "1.2.9".
        int p = pRes.indexOf("#STYIUID: ");
        if(pRes == null || pRes.indexOf("OK") == -1 || p < 0) {
          Helper.DEBUG("FolderToolbox.addToFolder", "Proxying to " + host +
            " failed: " + pRes);
          return null;
        }
        String ret = pRes.substring(p + 10);
        int ln = ret.indexOf('\n');
        if(ln > -1)
          ret = ret.substring(0, ln);
        return ret;
      }
    }
    catch (Throwable ex) {
      Helper.DEBUG("FolderToolbox.addToFolder", Helper.throwable2String(ex));
      return null;
    }
    // Local creation uses the session's regID as the folder owner.
    return addToLocalFolder(folder, studyUid, isCopy, modality, is.regID);
  }

  /**
   * Remove a study from a folder.
   * @param userId  NULL if folder looks like user/folder
   */
  public static void removeFromFolder(
      IMSession is, String folder, String uid, String userId) {

    // On DB-only devices the removal is forwarded and its outcome is only logged. Locally, the
    // study must be listed in the folder before StudyRemover runs.
    Helper.DEBUG("FolderToolbox.removeFromFolder", "called with is, " + folder +
      ", " + uid + ", " + userId);

    try {
      if(IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()) {
        String host = Dotcom.getProxyIP(is, uid, false);

        String params = "cOper=removeFromFolder&cStudyUid=" +
          Helper.URLEncode(uid) + "&cFolder=" + Helper.URLEncode(folder);

        String pRes = Proxy.proxyRepURL_(
          is, host, "/iface/folderOper.jsp", params, new Properties());
        // The proxied call counts as successful when the trimmed response ends with "OK"; either
        // way the method returns without touching local data.
        if(pRes == null || !pRes.trim().endsWith("OK"))
          Helper.DEBUG("FolderToolbox.removeFromFolder", "Proxying to " + host +
            " failed: " + pRes);

        return;
      }
    }
    catch (Throwable ex) {
      Helper.DEBUG("FolderToolbox.removeFolder", Helper.throwable2String(ex));
      return;
    }

    // remove study from 'folder' table
    try {
      // Checks the study table so that removing a study the folder does not hold fails with a
      // message naming the user and the folder. An SQLException during this check leaves the check
      // out and removal still proceeds.
      if(!listFolder(folder).contains(uid)) {
        String[] folderCmp = decomposeFolderName(folder);
        throw new RuntimeException("The folder " + folderCmp[1] +
          " of user " + folderCmp[0] + " doesn't contain study " + uid + "!");
      }
    } catch (SQLException e) {
    }
    // The userId is passed on unchanged; per the javadoc it is null when the folder name itself
    // carries the user.
    StudyRemover.removeStudy(uid, folder, userId, false);
  }

  /**
   * Detach a shortcut from the specified user's folder.
   * @param shortcut  shortcut study uid
   * @param userId    user's folder to remove from
   */
  public static void detachLocalShortcut(String shortcut, String userId) {
    String fn = "FolderToolbox.detachLocalShortcut";
    Helper.DEBUG(fn, "shortcut: " + shortcut);

    // Argument vector: -D, the optional -u owner, then -s shortcut. A non-zero exit throws
    // RuntimeException after logging stderr.
    Vector cmd = new Vector();
    cmd.add(IMEnv.getEnv("SR_HOME") + "/bin/createLink");
    cmd.add("-D");
    if (userId != null) {
      cmd.add("-u");
      cmd.add(userId);
    }
    cmd.add("-s");
    cmd.add(shortcut);

    Helper.DEBUG(fn, cmd.toString());
    RunCommandResult rcr = Helper.runCommandEx(
      (String[]) cmd.toArray(new String[0]), null);
    if (rcr.getExitCode() != 0) {
      Helper.DEBUG(fn,
        "Detaching shortcut " + shortcut + " FAILED: " + rcr.getError());
      throw new RuntimeException(
        "Detaching shortcut " + shortcut + " failed");
    }
  }
  /**
   * Detach a shortcut; on DB-only devices the operation is proxied.
   */
  public static void detachShortcut(IMSession is, String shortcut) {
    String fn = "FolderToolbox.detachShortcut";

    Helper.DEBUG(fn, "shortcut: " + shortcut);

    try {
      // The forwarded response is checked the same way as in addToFolder, but the result is only
      // logged, and the method returns whether or not it succeeded.
      if(IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()) {
        String host = Dotcom.getProxyIP(is, shortcut, false);
        String params = "cOper=detachShortcut&cStudyUid=" + Helper.URLEncode(shortcut);

        String pRes = Proxy.proxyRepURL_(
          is, host, "/iface/folderOper.jsp", params, new Properties());
        int p = pRes.indexOf("#STYIUID: ");
        if(pRes == null || pRes.indexOf("OK") == -1 || p < 0)
          Helper.DEBUG(fn, "Proxying to " + host + " failed: " + pRes);
        return;
      }
    }
    catch (Throwable ex) {
      Helper.DEBUG(fn, Helper.throwable2String(ex));
      return;
    }
    // Local detach takes the owner from the session's regID.
    detachLocalShortcut(shortcut, is.regID);
  }

  public static void createFolder(
      IMSession is, String folderName) throws IMException {
    // Defaults to failing with IMException when the folder already exists.
    createFolder(is, folderName, false);
  }

  /**
   * @param folderName    full folder name (user/folder)
   * @param ignoreExisting  return silently if folder already exists
   */
  public static void createFolder(
      IMSession is, String folderName, boolean ignoreExisting) throws IMException {

    Helper.DEBUG("FolderToolbox.createFolder", "called with is, " + folderName);

    // Checks for duplicates before validating the name, so an existing folder is reported as a
    // duplicate even if its name would be rejected. A name without '/' throws RuntimeException
    // here.
    String[] cmp = decomposeFolderName(folderName);
    if (folderExists(folderName)) {
      if (ignoreExisting)
        return;
      throw new IMException("A folder with this name already exists!");
    }
    checkFolderName(cmp[0], cmp[1]);

    (new File(getFolder(folderName))).mkdirs();
    // create default.rec file in the new folder
    try {
      // Seeds default.rec, which getFolderProps and setFolderProps use later. The user's "default"
      // list file is copied with cp when it exists; otherwise an empty file is created.
      String[] folderCmp = decomposeFolderName(folderName);
      File defReqFile = new File(GenericUserList.getListFileName(
        0, folderCmp[0], "default"));
      File recFile = new File(getFolder(folderName) + "/default.rec");
      if(defReqFile.exists()) {
        String[] cCmd = {
          "cp", defReqFile.getAbsolutePath(), recFile.getAbsolutePath()};
        Helper.runCommandEx(cCmd, new String[0]);
      }
      else
        recFile.createNewFile();
    } catch (IOException e) {
      // IO failures reach callers as IMException carrying only the message.
      throw new IMException(e.getMessage());
    }

    // When the parent is DB-only, the folder is created locally first and then also on the first
    // TYPE='P' Target host. cAcceptExisting=true lets the parent accept a folder it already has. A
    // proxy failure is only logged and the local folder stays.
    if(DotcomConfig.isParentDbOnly()) {
      try {
        // proxy the operation to the parent server
        Statement su = IMEnv.getDB().createStatement();
        ResultSet rs = su.executeQuery("select HOST from Target where TYPE='P'");
        rs.first();
        String host = rs.getString("HOST");
        String params = "cOper=createFolder&cFolder=" +
          Helper.URLEncode(folderName) + "&cAcceptExisting=true";
        String pRes = Proxy.proxyRepURL_(
          is, host, "/iface/folderOper.jsp", params, new Properties());
        if(pRes == null || !pRes.trim().endsWith("OK"))
          Helper.DEBUG("FolderToolbox.createFolder",
            "Proxying to " + host + " failed: " + pRes);
      }
      catch (Throwable ex) {
        Helper.DEBUG("FolderToolbox.createFolder", Helper.throwable2String(ex));
      }
    }
  }

  public static void deleteFolder(
    IMSession is, String folderName, String userId) throws SQLException {

    Helper.DEBUG("FolderToolbox.deleteFolder", "called with is, " + folderName + ", " + userId);

    // A missing directory ends the call quietly, even if table rows still name the folder.
    String folderPath = getFolder(folderName);
    if(!(new File(folderPath)).exists())
      return;
    // Each study is removed through removeFromFolder before the directory goes, so on a DB-only
    // device each removal is forwarded on its own.
    List<String> uidList = listFolder(folderName);
    for(int i = 0; i < uidList.size(); i++)
      removeFromFolder(is, folderName, uidList.get(i), userId);
    // delete the folder from the file system
    String[] cmd = {"rm", "-rf", folderPath};
    try {
      // Waits for rm to finish. A non-zero exit reads one line of stderr into the
      // RuntimeException, and an interrupt is also wrapped as RuntimeException.
      Process proc = Runtime.getRuntime().exec(cmd);
      proc.waitFor();
      if(proc.exitValue() != 0) {
        BufferedReader stderr = new BufferedReader(
          new InputStreamReader(proc.getErrorStream()));
        String err = "Deleting folder failed: " + proc.exitValue() + " " +
          stderr.readLine();
        proc.destroy();
        throw new RuntimeException(err);
      }
      proc.destroy();
    } catch (IOException | InterruptedException e) {
      throw new RuntimeException("Deleting folder failed: " + e.getMessage());
    }
    // proxy to all the clients
    try {
      // On a DB-only device the deletion is then sent to each TYPE='C' host, and per-host failures
      // are logged. An exception thrown for one host ends the loop, because the catch sits outside
      // it.
      if(IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()) {
        Statement su = IMEnv.getDB().createStatement();
        ResultSet rs = su.executeQuery("select HOST from Target where TYPE='C'");
        while(rs.next()) {
          String host = rs.getString("HOST");
          String params = "cOper=deleteFolder&cFolder=" + Helper.URLEncode(folderName);
          String pRes = Proxy.proxyRepURL_(
            is, host, "/iface/folderOper.jsp", params, new Properties());
          if(pRes == null || !pRes.trim().endsWith("OK"))
            Helper.DEBUG("FolderToolbox.deleteFolder", "Proxying to " + host + " failed: " + pRes);
        }
      }
    } catch (Throwable ex) {
      Helper.DEBUG("FolderToolbox.deleteFolder", Helper.throwable2String(ex));
    }
  }

  /**
   * The table name comes from the STUDYTBL environment setting and the folder is a bound
   * parameter. Uids come back in result-set order, and the list is empty when nothing matches.
   */
  public static List<String> listFolder(String folderName) throws SQLException {
    String queryString = "select STYIUID from " +
      IMEnv.getEnv("STUDYTBL") + " where FOLDER=?";
    try (PreparedStatement st = IMEnv.getDB().prepareStatement(queryString)) {
      st.setString(1, folderName);
      ResultSet rs = st.executeQuery();
      List ret = new ArrayList();
      while (rs.next())
        ret.add(rs.getString("STYIUID"));
      return ret;
    }
  }

  /**
   * The count column is read by its label "count(STYIUID)". The method returns 0 only if no row
   * comes back.
   */
  public static long countFolder(String folderName) throws SQLException {
    String queryString = "select count(STYIUID) from " +
      IMEnv.getEnv("STUDYTBL") + " where FOLDER=?";
    try (PreparedStatement st = IMEnv.getDB().prepareStatement(queryString)) {
      st.setString(1, folderName);
      ResultSet rs = st.executeQuery();
      if(rs.next())
        return rs.getLong("count(STYIUID)");
      return 0;
    }
  }

  /**
   * Rename 'oldName' folder to 'newName' folder.
   * @param oldName     full folder name (user/folder)
   * @param newName     new folder name (without user's name)
   */
  public static void renameFolder(
      IMSession is, String oldName, String newName)
    throws SQLException, IMException {
    // Defaults to a request that did not come from the client registry, so the parent-forwarding
    // branch applies when the parent is DB-only.
    renameFolder(is, oldName, newName, false);
  }

  /**
   * @param oldName       full folder name (user/folder)
   * @param newName       new folder name (without user's name)
   * @param reqByClientReg  true if request by client registry  
   *                        (proceed on local server only)
   */
  public static void renameFolder(
      IMSession is, String oldName, String newName, boolean reqByClientReg)
    throws SQLException, IMException {

    Helper.DEBUG("FolderToolbox.renameFolder", "called with is, " + oldName
      + ", " + newName + ", " + reqByClientReg);

    // newName is bare; the target is owner + "/" + newName, so a folder can only be renamed within
    // its owner. The duplicate check runs first, then the name is validated.
    String[] cmp = decomposeFolderName(oldName);
    if (folderExists(cmp[0] + "/" + newName))
      throw new IMException("A folder with this name already exists!");
    checkFolderName(cmp[0], newName);
    // With a DB-only parent and a request not from the client registry, the call only forwards to
    // the first TYPE='P' host and returns, without renaming anything locally.
    if (DotcomConfig.isParentDbOnly() && !reqByClientReg) {
      try {
        // proxy the operation to the parent server
        Statement su = IMEnv.getDB().createStatement();
        ResultSet rs = su.executeQuery("select HOST from Target where TYPE='P'");
        rs.first();
        String host = rs.getString("HOST");
        String params = "cOper=renameFolder&" +
          "cFolder=" + Helper.URLEncode(oldName) +
          "&cNewName=" + Helper.URLEncode(newName);
        String pRes = Proxy.proxyRepURL_(
          is, host, "/iface/folderOper.jsp", params, new Properties());
        if(pRes == null || !pRes.trim().endsWith("OK")) {
          Helper.DEBUG("FolderToolbox.renameFolder",
            "Proxying to " + host + " failed: " + pRes);
          // A failed response that contains "#ERROR: " is turned into an IMException holding the
          // text up to the next newline. Example: "FAIL\n#ERROR: exists\n" throws "exists". A
          // failure without that marker is only logged.
          if (pRes != null) { // check for exception in remote command
            int pErr = pRes.indexOf("#ERROR: ");
            if (pErr > -1) {
              String msg = pRes.substring(pErr + "#ERROR: ".length());
              int e = msg.indexOf('\n');
              if (e > -1)
                msg = msg.substring(0, e);
              throw new IMException(msg);
            }
          }
        }  
      }
      catch (Throwable ex) {
        // The remote error is rethrown so that it reaches the caller; any other Throwable is only
        // logged.
        if (ex instanceof IMException)
          throw (IMException) ex;
        Helper.DEBUG("FolderToolbox.createFolder", Helper.throwable2String(ex));
      }
      return;
    }

    // On a DB-only device the rename is sent to every TYPE='C' host with cProxied=true, and this
    // branch changes no local directory or table row. An SQLException from the Target query
    // propagates.
    if(IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()) {
      // proxy to all the clients
      Statement su = IMEnv.getDB().createStatement();
      ResultSet rs = su.executeQuery("select HOST from Target where TYPE='C'");
      while(rs.next()) {
        String host = rs.getString("HOST");
        String params = "cOper=renameFolder&" +
          "cFolder=" + Helper.URLEncode(oldName) +
          "&cNewName=" + Helper.URLEncode(newName) +
          "&cProxied=true"; // IMPORTANT!!!
        String pRes = Proxy.proxyRepURL_(
          is, host, "/iface/folderOper.jsp", params, new Properties());
        if(pRes == null || !pRes.trim().endsWith("OK"))
          Helper.DEBUG("FolderToolbox.deleteFolder", "Proxying to " + host + " failed: " + pRes);
      }
    }
    else {
      // Local rename: the directory is moved first, so a missing or unrenamable directory throws
      // before any table change.
      String fieldName = "FOLDER";
      String newFolder = cmp[0] + "/" + newName;
      File origName = new File(getFolder(oldName));
      if(!origName.exists())
          throw new RuntimeException("The user " + cmp[0] +
          " doesn't have a folder named " + cmp[1] + "!");
      File newNameFile = new File(getFolder(newFolder));
      if(!origName.renameTo(newNameFile))
          throw new RuntimeException("Renaming the folder " + cmp[1] + " of user " + cmp[0] +
          " to " + newName + " failed!");

      // Uids are collected under the old name before the update, because afterwards the rows carry
      // the new name and this lookup would find none.
      List<String> studiesInFolder = listFolder(oldName);
      StringBuilder sb = new StringBuilder();

      // Builds "update <STUDYTBL> set FOLDER=? where FOLDER=?", so every row of the folder moves
      // in one statement.
      sb.append("update ").append(IMEnv.getEnv("STUDYTBL")).append(" set ");
      sb.append(fieldName).append("=?");
      sb.append(" where "+fieldName+"=?");

      try (PreparedStatement su = IMEnv.getDB().prepareStatement(sb.toString())) {
        su.setString(1, newFolder);
        su.setString(2, oldName);
        su.executeUpdate();
      }
      // Each study's stored state is loaded and rewritten with "--folder user/newName". When the
      // parent is DB-only, the synchronizer is also run for each study.
      for(int s = 0; s < studiesInFolder.size(); s++) {
        String studyUid = studiesInFolder.get(s);
        StoreState ss = new StoreState(studyUid);
        ss.load();
        Vector v = new Vector();
        v.add("--folder");
        v.add(cmp[0] + "/" + newName);
        ss.modify(v);
        if(DotcomConfig.isParentDbOnly())
          StudySynchronizer.runTask(studyUid, true);
      }
    }
  }

  /**
   * Lists USERS_DATA/<user>/folders. A null from File.list, as for a missing directory, yields an
   * empty list. Entries starting with '.' are skipped and the rest get the "user/" prefix. Order
   * follows File.list, which has no defined order.
   */
  public static List<String> getFolders(String userName) {
    String[] ret =
      (new File(
        IMEnv.getEnv("USERS_DATA") + "/" + userName + "/folders")
      ).list();
    List l = new ArrayList();
    if (ret == null)
      return l;
    for (int i = 0; i < ret.length; i++) {
      if (ret[i].startsWith("."))
        continue;
      l.add(userName + "/" + ret[i]);
    }
    return l;
  }

  /**
   * Concatenates the folders of every Access ID, with the users in ID order.
   */
  public static List<String> getAllFolders() throws SQLException {
    List ret = new ArrayList();
    ResultSet rs = IMEnv.getDB().prepareStatement(
      "SELECT ID FROM Access ORDER BY ID"
    ).executeQuery();
    while(rs.next())
      ret.addAll(getFolders(rs.getString("ID")));
    return ret;
  }

  /**
   * Keeps only the Access IDs that have at least one visible folder directory.
   */
  public static List<String> getFolderUsers() throws SQLException {
    List ret = new ArrayList();
    ResultSet rs = IMEnv.getDB().prepareStatement(
      "SELECT ID FROM Access ORDER BY ID"
    ).executeQuery();
    while(rs.next()) {
      String id = rs.getString("ID");
      if(!getFolders(id).isEmpty())
        ret.add(id);
    }

    return ret;
  }

  /**
   * Returns every Access ID in ID order; the HTML form uses it both as the user dropdown and to
   * check the requested user.
   */
  public static List<String> getAllUsers() throws SQLException {
    List ret = new ArrayList();
    ResultSet rs = IMEnv.getDB().prepareStatement(
      "SELECT ID FROM Access ORDER BY ID"
    ).executeQuery();
    while(rs.next()) {
      ret.add(rs.getString("ID"));
    }
    return ret;
  }
  /**
   * Splits at the first '/', so a name without a slash throws RuntimeException.
   */
  public static String getFolder(String folderName) {
      String[] cmp = decomposeFolderName(folderName);
      return getFolder(cmp[0], cmp[1]);
  }
  /**
   * Pure path composition with no existence check. Example: USERS_DATA "/d", user "joe", folder
   * "a" gives "/d/joe/folders/a".
   */
  public static String getFolder(String userName, String folderName) {
      return
          IMEnv.getEnv("USERS_DATA") + "/" + userName + "/folders/" + folderName;
  }

  /**
   * A null or empty array removes the key. Otherwise the entries are joined with newlines, for
   * example {"a","b"} becomes "a\nb". The whole property set is then written back to default.rec.
   */
  public static void setFolderSorts(
      String folderName, String[] newSorts) {
    IMProperties props = getFolderProps(folderName);
    if (newSorts == null || newSorts.length < 1) {
      props.remove("sorts");
    } else {
      String flatten = newSorts[0];
      for (int i = 1; i < newSorts.length; i++)
        flatten += ("\n" + newSorts[i]);
      props.setProperty("sorts", flatten);
    }
    setFolderProps(folderName, props);
  }

  /**
   * Returns null when the key is absent or empty. StringTokenizer drops empty tokens, so "a\n\nb"
   * reads back as {"a","b"} and a blank entry saved by setFolderSorts does not survive.
   */
  public static String[] getFolderSorts(String folderName) {
    IMProperties props = getFolderProps(folderName);
    String flatten = props.getProperty("sorts");
    String[] sorts = null;
    if (! (flatten == null || flatten.length() <= 0)) {
      List sortList = new ArrayList();
      StringTokenizer tokens = new StringTokenizer(flatten, "\n");
      while (tokens.hasMoreTokens())
        sortList.add(tokens.nextToken());
      sorts = (String[]) sortList.toArray(new String[0]);
    }
    return sorts;
  }

  /**
   * Same storage scheme as setFolderSorts, under the "fields" key.
   */
  public static void setFolderFields(
      String folderName, String[] newFields) {
    IMProperties props = getFolderProps(folderName);
    if (newFields == null || newFields.length < 1) {
      props.remove("fields");
    } else {
      String flatten = newFields[0];
      for (int i = 1; i < newFields.length; i++)
        flatten += ("\n" + newFields[i]);
      props.setProperty("fields", flatten);
    }
    setFolderProps(folderName, props);
  }

  /**
   * Same parsing as getFolderSorts: null when absent, and empty entries dropped.
   */
  public static String[] getFolderFields(String folderName) {
    IMProperties props = getFolderProps(folderName);
    String flatten = props.getProperty("fields");
    String[] fields = null;
    if (! (flatten == null || flatten.length() <= 0)) {
      List fieldList = new ArrayList();
      StringTokenizer tokens = new StringTokenizer(flatten, "\n");
      while (tokens.hasMoreTokens())
        fieldList.add(tokens.nextToken());
      fields = (String[]) fieldList.toArray(new String[0]);
    }
    return fields;
  }

  /**
   * Reads default.rec on every call, so each setter does a full read-modify-write of the file.
   */
  public static IMProperties getFolderProps(String folderName) {
    IMProperties props = new IMProperties();
    props.recRead(getFolder(folderName) + "/default.rec");
    return props;
  }
  public static void setFolderProps(String folderName, IMProperties props) {
    props.recWrite(getFolder(folderName) + "/default.rec");
  }

  /**
   * Accepts only requests whose list descriptor reports folder state, otherwise throws
   * RuntimeException, and saves to the descriptor's file name.
   */
  public static void saveFolderProps(IMRequest imReq) {
    ListDescriptor ld = imReq.getListDescriptor();
    if (! ld.isStateFolder())
      throw new RuntimeException(
        "saveFolderProps called with non-folder-looking request");
    GenericUserList.saveSimple(imReq, ld.getFileName());
  }

  public static void saveFolderProps(HttpServletRequest req) {
    saveFolderProps(new IMRequest(req));
  }
  /**
   * Splits at the first '/': "joe/a/b" gives ["joe","a/b"] and "joe/" gives ["joe",""]. A string
   * without '/' throws RuntimeException.
   */
  public static String[] decomposeFolderName(String folderName) {
    int seppos = folderName.indexOf('/');
    if (seppos < 0)
      throw new RuntimeException(
        "Folder name " + folderName + " cannot be decomposed!");
    String[] cmp = new String[2];
    cmp[0] = folderName.substring(0, seppos);
    cmp[1] = folderName.substring(seppos + 1);
    return cmp;
  }

  /**
   * Generate selection form for destination folder.
   * @param str   string prefix for each output line
   */
  public static void printFolderFwdForm(
      String str, IMSession is) throws SQLException, IOException {
    // Each output line is prefixed with str and written to the session's output. The rights
    // checked are A (pick any user), F (forward to a folder) and C (make copies).
    IndentedWriter out = new IndentedWriter(is.out, str);
    boolean hasAdmin = is.hasRight("A");
    boolean isFwdTo  = is.hasRight("F");
    boolean hasCopy  = is.hasRight("C");
    //['F' in rights for forward to]~['C' in rights for Create copies' ]

    List<String> users = FolderToolbox.getAllUsers();
    // The cToFolderUser request parameter preselects a user; a non-empty value also pre-checks the
    // "to folder" checkbox.
    String forwUser = is.request.getParameter("cToFolderUser");
    if(forwUser == null) forwUser = "";

    out.println("<TR>");
    out.indent();
    // 'to folder' checkbox
    if(isFwdTo){
        out.println("<TD align=\"center\" class=BgContrast>");
        out.indent();
        out.print("<INPUT type=checkbox name=cToFolder value=\"true\" ");
        if(forwUser.length()!=0)
            out.contPrint("checked ");
        out.contPrintln("onFocus=\"if (turnOffAll('cTarget') || turnOffAll('cBurn')) checked=true;\">");
    }
    else {
        out.println("<TD align=\"center\" class=BgContrast>");
        out.indent();
        out.print("<input type=hidden name=cToFolder value=\"false\"> ");
        out.contPrintln(JSHelper.getJsImage(is, "/imadmin/art/checkgs", ""));
    }
    out.unIndent();
    out.println("</TD>");

    // users and folders dropdown lists
    out.println("<TD class=BgShadow nowrap colspan=6 align=center>");
    out.indent();

    out.println("<Table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
    out.indent();

    out.println("<tr>");
    out.indent();

    // folders dropdown list
    out.println("<td width=\"40%\">");
    out.indent();
    out.println(IMEnv.getLocalMessage("LINK_FORM_TITLE"));
    // Falls back to the session's own ID when the requested user is empty or not an Access ID, so
    // the folder list never belongs to an unknown user.
    if (forwUser.length() == 0 || !users.contains(forwUser))
      forwUser = is.regID;
    out.println("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    out.println("<select name=\"cToFolderName\" onChange=\"onFolderSelected()\">");
    out.indent();
    List<String> folders = FolderToolbox.getFolders(forwUser);
    // 'add new folder' item
    out.print("<option value=\"__ADD_NEW__\">");
    out.contPrint(IMEnv.getLocalMessage("LINK_FORM_TARGET_NEW_FOLDER"));
    out.contPrintln("</option>");
    // 'work list' item
    out.print("<option value=\"__WORKLIST__\">");
      out.contPrint(IMEnv.getLocalMessage("LINK_FORM_TARGET_WORKLIST"));
    out.contPrintln("</option>");
    if (folders.size() > 0) {
      out.print("<optgroup label=\"");
      if (! forwUser.equals(is.regID)) {
        Properties prp = new Properties(); prp.setProperty("USER", Helper.htmlEncode(forwUser));
        out.contPrint(IMEnv.getLocalMessage("LINK_FORM_TARGET_EXISTING_USER", prp));
      }
      else
        out.contPrint(IMEnv.getLocalMessage("LINK_FORM_TARGET_EXISTING"));
      out.contPrintln("\">");
      for (int i = 0; i < folders.size(); i++) {
        out.print("<option>");
        // Options carry only the HTML-encoded bare folder name and no value attribute, so the form
        // submits the displayed text.
        out.contPrint(Helper.htmlEncode(FolderToolbox.decomposeFolderName(folders.get(i))[1]));
        out.contPrintln("</option>");
      }
      out.println("</optgroup>");
    }
    out.unIndent();
    out.println("</select>");
    out.println("<br>");

    out.unIndent();
    out.println("</td>");


    // users dropdown list
    out.println("<td>");
    out.indent();
    // Admins get a user dropdown whose change calls refresh(); everyone else submits their own ID
    // through a hidden field.
    if (hasAdmin) {
        out.println("<input type=hidden name=\"cInstr\" value=\"\">");
        out.print(IMEnv.getLocalMessage("LINK_FORM_USER"));
        out.contPrintln(": ");
        out.println("<select name=\"cToFolderUser\" onChange='refresh();'>");
        out.indent();
        for(int i = 0; i < users.size(); i++) {
            String user = users.get(i);
            if(user.equals(forwUser))
                out.println("<OPTION selected>" + Helper.htmlEncode(user) + "</option>");
            else
                out.println("<OPTION>" + Helper.htmlEncode(user) + "</option>");
        }
        out.unIndent();
        out.println("</select>");
    }
    else
        out.println("<input type=hidden name=\"cToFolderUser\" value=\"" + Helper.htmlEncode(is.regID) + "\">");
    out.unIndent();
    out.println("</td>");

    // 'new folder' input box
    out.println("<td>");
    out.indent();
    out.print(IMEnv.getLocalMessage("LINK_FORM_NEW"));
    out.contPrintln(": ");
    out.println("<INPUT type=\"text\" name=\"cNewFolderName\" value=\"\" size=12 onFocus=\"setToFolder()\">\n");
    out.println("<SCRIPT language=\"JavaScript\">folderSelected</SCRIPT>\n");
    out.unIndent();
    out.println("</td>");

    // 'link or copy' radiobtns
    out.println("<td>");
    out.indent();
    // The copy radio appears only with right C; the shortcut radio is always present and checked
    // by default.
    if(hasCopy){
        out.print("<input type=\"radio\" name=\"cIsCopy\" value=\"true\" onClick=\"setToFolder()\">");
        out.contPrint(IMEnv.getLocalMessage("LINK_FORM_MAKE_COPY"));
        out.contPrintln("<br>");
    }
    out.print("<input type=\"radio\" name=\"cIsCopy\" value=\"false\" checked=\"checked\" onClick=\"setToFolder()\">");
    out.contPrintln(IMEnv.getLocalMessage("LINK_FORM_MAKE_SHORTCUT"));
    out.unIndent();
    out.println("</td>");

    out.unIndent();
    out.println("</table>");
    out.unIndent();
    out.println("</td>");

    out.println("</tr>");
  }

  static boolean convertOldShortcut(
      String styUid, String oldFolder)
    throws SQLException, IMException {
    // Creates the new shortcut as SYSTEM before deleting the old row, so a failed creation returns
    // false and leaves the old 'L' row in place.
    String styNewUid = addToLocalFolder(oldFolder, styUid, false, null, "SYSTEM");
    if (null == styNewUid)
      return false;

    // Deletes only the 'L' row for this folder and uid, then drops that folder's reference to the
    // study and synchronizes it when the parent is DB-only.
    String queryString = "delete from " +
      IMEnv.getEnv("STUDYTBL") + " where FOLDER=? and FOLDERLF='L' and STYIUID=?";
    DEBUG("convertOldLink:: remove old link from database: " + queryString);
    PreparedStatement st = IMEnv.getDB().prepareStatement(queryString);
    st.setString(1, oldFolder);
    st.setString(2, styUid);
    st.executeUpdate();
    ReferenceCounter.removeReference("STUDYDB", styUid, oldFolder);

    if (DotcomConfig.isParentDbOnly())
      StudySynchronizer.runTask(styUid, true);
    return true;
  }

  /**
   * Convert old shortcuts.
   * @return Number of old shortcuts that are still not converted.
   */
  public static int convertOldShortcuts() throws SQLException, IMException {
    // DB-only devices do no conversion and report 0 left.
    if (IMEnv.getDotcomConfig().getSelfDevice().isDbOnly())
      return 0;

    // Selects every 'L' row whose FOLDER is neither null nor empty, since convertOldShortcut needs
    // a folder to create the shortcut in.
    String queryString = "select STYIUID, FOLDER from " + IMEnv.getEnv("STUDYTBL") +
      " where FOLDERLF='L' AND FOLDER IS NOT NULL AND FOLDER<>''";
    Statement st = IMEnv.getDB().createStatement();
    ResultSet rs = st.executeQuery(queryString);
    int errCount = 0;
    while (rs.next()) {
      String styUid = rs.getString("STYIUID");
      String folder = rs.getString("FOLDER");
      Helper.INFOLOG("Converting old link in folder: " + styUid + " [" + folder + "]");
      // A false result and an exception both count as one unconverted row, and the loop goes on
      // with the next row, so one bad row does not stop the rest.
      try {
        if (! convertOldShortcut(styUid, folder)) {
          errCount++;
          Helper.ERRORLOG("convertOldLinks",
            "Creating new link to replace old link in folder failed: " + styUid + " [" + folder + "]");
        }
      }
      catch (Exception ex) {
        errCount++;
        Helper.ERRORLOG("convertOldLinks",
          "Converting old link in folder failed: " + styUid + " [" + folder + "]  " +
          "(Exception: " + Helper.throwable2String(ex) + ")");
      }
    }
    rs.close();
    return errCount;
  }


}
