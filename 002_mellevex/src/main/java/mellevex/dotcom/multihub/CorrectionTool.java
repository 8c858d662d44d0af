/*
 * Static helpers for a study correction page rendered through a JspWriter. Each step method
 * returns null on success or a MessageBox describing the failure, and checkResult turns that into
 * an OK or FAILED mark in the page through JavaScript calls. On failure it also prints the box and
 * closes the HTML document. The steps cover locking the study on the hub servers, downloading
 * objects from a source device as a gzipped tar, making a device the local owner, uploading
 * objects to a target, and marking the study obsolete at a device. The calling page chooses their
 * order.
 */
package mellevex.dotcom.multihub;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.MessageBox;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class CorrectionTool {
    /**
     * Flushing after each script block pushes it to the browser at once, so progress marks show
     * while later, slower steps are still running.
     */
    public static void printJS(JspWriter out, String js) throws IOException {
        out.println("<script language=\"JavaScript\">");
        out.println(js);
        out.println("</script>");
        out.flush();
    }

    /**
     * Recolours the element with the given id to black through the page's changeStyleColor
     * function.
     */
    public static void nextStep(JspWriter out, String id) throws IOException {
        printJS(out, "changeStyleColor('" + id + "', 'black');");
    }

    /**
     * A null box means the step succeeded. A false return means the page body and HTML have
     * already been closed, so the caller must write nothing more.
     */
    public static boolean checkResult(JspWriter out, MessageBox messageBox, String backHandler, String id) throws IOException {
        if (messageBox == null) 
            printJS(out, "writeTD('"+id+"','<font color=green>OK</font>');");
        else {
            printJS(out, "writeTD('"+id+"','<font color=red>FAILED</font>');");
            messageBox.addButton(new Button(backHandler, "Back", "Back", true));
            messageBox.print(out);
            out.println("</CENTER></BODY></HTML>");
            return false;
        }
        return true;
    }

    /**
     * Returns null only when the lock call reports success. A thrown error yields a generic
     * message, and a false result lists one line per Properties entry in the error vector.
     */
    public static MessageBox systemLock(StudyComparator sc, IMSession s) {
        MessageBox messageBox = null;
        Vector error = new Vector();

        try {
            if (sc.lock("Break", s._sid, true, error)) 
                return null;
        } catch (Throwable _t) {
            messageBox = new MessageBox("Lock Error", "60%");
            messageBox.setMessage("<H2><BR>An error occured while getting system lock for the study at HUB servers.<BR><BR></H2>");
            return messageBox;
        }

        StringBuffer errorMessage = new StringBuffer();
        Properties error_p;
        errorMessage.append("<H2>");
        for (Enumeration e = error.elements(); e.hasMoreElements(); ) {
            error_p = (Properties)e.nextElement(); 

            // Each error entry is expected to carry the failing server under the DEVICE key.
            String device = error_p.getProperty("DEVICE");
            errorMessage.append("<BR>Could not get system lock for the study at " + device + ".<P>\n");
        }
        errorMessage.append("</H2>");
        messageBox = new MessageBox("Lock Error", "60%");
        messageBox.setMessage(errorMessage.toString());

        return messageBox;
    }

    /**
     * Downloads into objectsFile and returns null on success, including the case where the server
     * sent an empty file.
     */
    public static MessageBox getObjectsFrom(File objectsFile, String studyId, String sid, String sourceDevice, boolean copyImages, boolean copyReport, Set<ObjectData> exceptedImages, String user, String target) {
        MessageBox messageBox = null;
        StringBuffer arg = new StringBuffer();
        arg.append("cStudy=").append(Helper.URLEncode(studyId));
        arg.append("&cSession=").append(Helper.URLEncode(sid));
        arg.append("&cShortcuts=true");
        if (copyReport) arg.append("&cReport=true");
        if (copyImages) {
            arg.append("&cImages=true");
            // Excepted images are sent only when images are copied, one repeated cExcept parameter
            // per entry's name. For example, two excepted objects add two cExcept values.
            if (exceptedImages != null) {
                ObjectData ord;
                String uid;
                for (Iterator<ObjectData> i = exceptedImages.iterator(); i.hasNext(); ) {
                    ord = i.next();
                    uid = ord.getName();
                    arg.append("&cExcept=").append(Helper.URLEncode(uid));
                }
            }
        }
        if (user != null) arg.append("&cUser=").append(Helper.URLEncode(user));
        if (target != null) arg.append("&cTarget=").append(Helper.URLEncode(target));
        try {
            Dotcom.getHttpPage(objectsFile, sourceDevice, "/dotcom/getObjects.jsp", arg.toString(), null, null);
            if (!objectsFile.exists()) throw new IMException("Objects file does not exist");
            // An existing but zero-length file counts as nothing to copy and is treated as
            // success, so the tar check is skipped.
            if (objectsFile.length() == 0) return null;
            // verify the downloaded archive can be listed
            String commandBuffer[] = {"tar", "tzf", objectsFile.getAbsolutePath()};
            // tar tzf lists a gzip-compressed archive without extracting it, and any non-zero exit
            // code marks the download as failed.
            if (Helper.runCommandEx(commandBuffer, null).getExitCode() != 0) throw new IMException(objectsFile.getAbsolutePath() + " is not a valid tar file");
        } catch (Throwable _t) {
            messageBox = new MessageBox("Get Objects Error", "60%");
            // The stack trace goes inside an HTML comment, so it reaches the page source without
            // being shown.
            messageBox.setMessage("<H2><BR>Objects could not be get from " + sourceDevice + ".<BR><BR></H2>\n" + "<!-- \n" + Helper.throwable2String(_t) + "\n-->\n");
        }

        return messageBox;
    }

    public static MessageBox setOwnerTo(String ownerDevice, String localhs) {
        MessageBox messageBox = null;
        try {
            StoreState cacheState = new StoreState(localhs);
            cacheState.load();
            // If the cache state already names this device as owner, no modification is attempted.
            // A null ownerDevice throws here and ends in the error box.
            if (ownerDevice.equals(cacheState.getAttribute("OwnerDevice"))) return null;
            Vector args = new Vector();
            args.add("--setowner");
            args.add(ownerDevice);
            if (!cacheState.modify(args)) 
                throw new IMException("An error occured while setting " + ownerDevice + " to be the owner");
        } catch (Throwable _t) {
            messageBox = new MessageBox("Setting Owner Device Error", "60%");
            messageBox.setMessage("<H2><BR>An error occured while setting " + ownerDevice + " to be the owner.<BR><BR></H2>\n" + "<!-- \n" + Helper.throwable2String(_t) + "\n-->\n");
        }

        return messageBox;
    }

    public static MessageBox putObjectsTo(String target, MultipartRequest form) {
        MessageBox messageBox = null;
        StringBuffer output;

        output = new StringBuffer();
        try {
            String result = Dotcom.getMultipartHttpPage(target, "/dotcom/putObjects.jsp", form, null, null); 
            // The raw response is kept in an HTML comment and appended only to the failure
            // message.
            output.append("\n<!--" + result + "-->\n");
            // Success requires the exact marker "#RESULT: OK" followed by a newline somewhere in
            // the response.
            if (result == null || result.indexOf("#RESULT: OK\n") == -1)
                throw new IMException("Result failed");
        } catch (Throwable _t) {
            messageBox = new MessageBox("Put Objects Error", "60%");
            messageBox.setMessage("<H2><BR>Objects could not be put to " + target +
                                  ", or processing at " + target + " failed.<BR><BR></H2>" + output);
        }

        return messageBox;
    }

    /**
     * Uses the same success marker as putObjectsTo. cNoCheck is sent only when noCheck is true.
     */
    public static MessageBox obsoleteStudyAt(String device, String studyId, String sessionId, boolean noCheck, String user, String target) {
        MessageBox messageBox = null;
        StringBuffer arg = new StringBuffer();
        arg.append("cStudy=").append(Helper.URLEncode(studyId));
        arg.append("&cSession=").append(Helper.URLEncode(sessionId));
        if (noCheck) arg.append("&cNoCheck=true");
        if (user != null) arg.append("&cUser=").append(Helper.URLEncode(user));
        if (target != null) arg.append("&cTarget=").append(Helper.URLEncode(target));
        String output = null;
        try {
            output = Dotcom.getHttpPage(device, "/dotcom/obsoleteStudy.jsp", arg.toString(), null, null);
            if (output == null || output.indexOf("#RESULT: OK\n") == -1) throw new IMException("Result failes");
        } catch (Throwable _t) {
            messageBox = new MessageBox("Set Study Obsolete Error", "60%");
            // The response is shown in a pre block. If the request itself threw, output was never
            // assigned and still holds null.
            messageBox.setMessage("<H2><BR>Study could not be set obsolete at " + device + ".<BR><BR></H2><pre>"+output+"</pre>");
        }

        return messageBox;
    }
}
