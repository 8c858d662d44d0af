package mellevex.types.string;

/**
 * The DICOM person name type (Family^Given^Middle^Prefix^Suffix).
 */
public class IMTypePN {

    /**
     * @return the name as it is written: prefix, given, middle, family name and suffix
     */
    public String displayOrdinaryText(String name) {
        // The added carets ensure five parts, and -1 keeps empty ones; "Doe^John" gives "John
        // Doe".
        String[] parts = (name + "^^^^").split("\\^", -1);
        StringBuilder buf = new StringBuilder();
        for (int i : new int[] {3, 1, 2, 0, 4})
            if (!parts[i].trim().isEmpty())
                buf.append(buf.length() > 0 ? " " : "").append(parts[i].trim());
        return buf.toString();
    }
}
