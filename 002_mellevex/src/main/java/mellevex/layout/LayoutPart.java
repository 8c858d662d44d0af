package mellevex.layout;

/**
 * A part of a layout.
 */
public class LayoutPart {

    /**
     * The layout type without its qualifier: "mellevex.report" gives "report".
     */
    public static String getShortLayoutType(String layoutType) {
        // Without a dot lastIndexOf gives -1, so the whole string is returned.
        return layoutType.substring(layoutType.lastIndexOf('.') + 1);
    }
}
