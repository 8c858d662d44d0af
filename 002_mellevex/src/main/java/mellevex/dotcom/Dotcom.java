package mellevex.dotcom;

import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Pages of the other devices. A device is host[:port].
 */
public class Dotcom {

    /**
     * A null or empty args gives a URL without a '?'.
     */
    static HttpURLConnection open(String device, String path, String args) throws IOException {
        URL url = new URL("http://" + device + path + (args == null || args.isEmpty() ? "" : "?" + args));
        return (HttpURLConnection) url.openConnection();
    }

    static InputStream body(HttpURLConnection con) throws IOException {
        // Any status but 200, redirects included, counts as failure, so callers see null or an
        // IOException.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException(con.getURL() + " answered " + con.getResponseCode());
        return con.getInputStream();
    }

    /**
     * @return the body of the page, null when it cannot be had
     */
    public static String getHttpPage(String device, String path, String args, String user, String password) {
        // The body is decoded as UTF-8 whatever charset the server names.
        try (InputStream in = body(open(device, path, args))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves the body of the page to the file.
     */
    public static void getHttpPage(File file, String device, String path, String args, String user, String password) throws IOException {
        // The status is checked before the copy, so on failure the file is left as it was.
        try (InputStream in = body(open(device, path, args))) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Posts the form to the page.
     * @return the body of the page, null when it cannot be had
     */
    public static String getMultipartHttpPage(String device, String path, MultipartRequest form, String user, String password) {
        try {
            HttpURLConnection con = open(device, path, null);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", form.getContentType());
            // The form must be written and the stream closed before the status is read, because
            // reading it sends the request.
            try (OutputStream out = con.getOutputStream()) {
                form.writeTo(out);
            }
            try (InputStream in = body(con)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @param sourceStudy  the device of the shortcut's source study
     * @return the device that holds the study: its OwnerDevice, else the parent
     */
    public static String getProxyIP(IMSession session, String studyUid, boolean sourceStudy) throws Exception {
        // For a shortcut the source study's state is read, since that is where the study lives.
        StoreState state = new StoreState(sourceStudy ? StudyToolbox.getSourceStudyDB(studyUid) : studyUid);
        state.load();
        String device = state.getAttribute("OwnerDevice");
        // This may still be null when there is no parent device.
        return device != null ? device : DotcomConfig.getParentHost();
    }
}
