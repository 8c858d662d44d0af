package mellevex.layout.validator;

/**
 * Checks of layouts.
 */
public class Validator {

    /**
     * The layout type with its dots removed, usable in a file name.
     */
    public static String getDotlessLayoutType(String layoutType) {
        // A literal dot is replaced, not a regex: "mellevex.report" gives "mellevexreport".
        return layoutType.replace(".", "");
    }
}
