package mellevex.util;

import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMSession;

import java.util.Properties;

/**
 * Runs a page of this application on another device.
 */
public class Proxy {

    /**
     * @param params  the page's parameters, URL-encoded
     * @param props   not used
     * @return the body of the page on the other device, null when it cannot be had
     */
    public static String proxyRepURL_(IMSession session, String host, String path, String params, Properties props) {
        // The session and props are not passed on.
        return Dotcom.getHttpPage(host, path, params, null, null);
    }
}
