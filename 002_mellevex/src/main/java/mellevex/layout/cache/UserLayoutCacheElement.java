package mellevex.layout.cache;

import mellevex.imsession.IMSession;

/**
 * A layout template file, or a user's copy of a layout in the editor.
 */
public class UserLayoutCacheElement extends LayoutCacheElement {

    /**
     * The template layoutName of LAYOUT_TEMPLATE.
     */
    public UserLayoutCacheElement(String layoutType, String layoutName, boolean loadNow) {
        // The file name is resolved once here; later renames of the file are not followed.
        super(layoutType, LayoutCache.getXmlFileName(layoutType, layoutName), loadNow);
    }

    /**
     * The signed-in user's editor copy.
     */
    public UserLayoutCacheElement(String layoutType, IMSession session, boolean loadNow) {
        // The user's copy is keyed by the session's regID.
        super(layoutType, LayoutCache.getUserTmpLayoutXmlName(layoutType, session.regID), loadNow);
    }
}
