/*
 * Checks skin handling against stylesheet folders under MAIN_HOME and MAIN_DATA, which the test
 * fills with empty files. A skin set for user anna is read back and turned into LINK tags: the
 * Default sheet first, then the skin's sheet from whichever root holds it, with an HTML comment
 * naming the file that is missing from the other root. An empty name clears the skin. getAllSkins
 * lists skin folders of both roots without Default or CVS, sorted regardless of case.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class StyleToolboxTest {

    /**
     * Creates the parent folders first. createNewFile leaves an existing file as it is, so reruns
     * still work.
     */
    static void touch(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        f.createNewFile();
    }

    @Test
    public void skinIsKeptLinkedAndListed() throws Exception {
        String main = IMEnv.getEnv("MAIN_HOME") + "/Stylesheets/";
        String data = IMEnv.getEnv("MAIN_DATA") + "/Stylesheets/";
        touch(main + "Default/main.css");
        touch(main + "Blue/main.css");
        touch(main + "CVS/x");
        touch(data + "green/main.css");
        touch(data + "CVS/x");
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setRemoteUser("anna");
        IMSession session = new IMSession(req, null);

        StyleToolbox.setSkinName(session, "Blue");
        assertEquals("Blue", StyleToolbox.getSkinName(session));
        String links = StyleToolbox.getStylePart(session, "main");
        assertTrue(links.startsWith("<LINK REL=StyleSheet HREF=\"/main/Stylesheets/Default/main.css\""));
        assertTrue(links.contains("HREF=\"/main/Stylesheets/Blue/main.css\""));
        assertTrue(links.contains("<!--File " + new File(data + "Blue/main.css").getAbsolutePath() + " does not exist"));

        StyleToolbox.setSkinName(session, "green");
        links = StyleToolbox.getStylePart(session, "main");
        assertTrue(links.contains("<!--File " + new File(main + "green/main.css").getAbsolutePath() + " does not exist"));
        assertTrue(links.contains("HREF=\"/main/data/Stylesheets/green/main.css\""));

        StyleToolbox.setSkinName(session, "");
        assertNull(StyleToolbox.getSkinName(session));
        assertEquals("<LINK REL=StyleSheet HREF=\"/main/Stylesheets/Default/main.css\" TYPE=\"text/css\">",
            StyleToolbox.getStylePart(session, "main"));

        // aqua is added last yet listed first, which shows the list is sorted and not kept in
        // creation order.
        touch(main + "aqua/main.css");
        assertEquals(Arrays.asList("aqua", "Blue", "green"), Arrays.asList(StyleToolbox.getAllSkins()));
    }
}
