/*
 * Collects form fields and files in order and writes them as a multipart/form-data body, with
 * getContentType giving the header that names the same boundary.
 */
package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart form to send: text fields and files.
 */
public class MultipartRequest {
    private final String m_boundary = "----mellevex" + System.nanoTime();
    /**
     * Each part is {name, value}, the value a String for a field or a File for an upload.
     */
    private final List<Object[]> m_parts = new ArrayList<Object[]>();

    public void addParameter(String name, String value) {
        m_parts.add(new Object[] {name, value});
    }

    public void addFile(String name, File file) {
        m_parts.add(new Object[] {name, file});
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + m_boundary;
    }

    public void writeTo(OutputStream out) throws IOException {
        for (Object[] part : m_parts) {
            // A field cStudy=ct.1 goes out as the boundary line, the disposition with
            // name="cStudy", a blank line, ct.1 and a CRLF.
            String head = "--" + m_boundary + "\r\nContent-Disposition: form-data; name=\"" + part[0] + "\"";
            if (part[1] instanceof File)
                head += "; filename=\"" + ((File) part[1]).getName() + "\"\r\nContent-Type: application/octet-stream";
            out.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            if (part[1] instanceof File)
                Files.copy(((File) part[1]).toPath(), out);
            else
                out.write(((String) part[1]).getBytes(StandardCharsets.UTF_8));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter, with two trailing dashes, ends the body.
        out.write(("--" + m_boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
