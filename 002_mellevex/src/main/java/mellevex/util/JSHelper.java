package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * HTML pieces for pages.
 */
public class JSHelper {

    /**
     * @param name  an image of /main/art, or a path from the root
     */
    public static String getJsImage(IMSession session, String name, String alt) {
        // ".gif" is added: "ok" becomes /main/art/ok.gif, and "/x/y" becomes /x/y.gif.
        String src = name.startsWith("/") ? name : "/main/art/" + name;
        return "<IMG SRC=\"" + src + ".gif\" ALT=\"" + Helper.htmlEncode(alt) + "\" BORDER=0>";
    }
}
