package mellevex.jsputil;

/**
 * Functions for report pages.
 */
public class ReportToolbox {

    /**
     * @param age  the age of a lock in seconds
     * @return e.g. "for 5 minutes"
     */
    public static String getLockAgeMessage(String age) {
        // Non-numeric text throws NumberFormatException.
        long seconds = Long.parseLong(age);
        if (seconds < 60)
            return "for " + seconds + " seconds";
        if (seconds < 3600)
            return "for " + seconds / 60 + " minutes";
        return "for " + seconds / 3600 + " hours";
    }
}
