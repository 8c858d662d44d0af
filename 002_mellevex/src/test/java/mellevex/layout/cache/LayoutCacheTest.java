/*
 * Tests how LayoutCache looks up report layouts. Class setup writes the well-formed templates
 * userT, groupT and sysT, a malformed one named bad, and a file outside the template folder, and
 * puts lc_user in group lc_group. getSystemReport is expected to try the user's template, then the
 * group's (key #group), then the system's (@system), then the built-in layout, skipping names with
 * no file. getLayout gives one shared LayoutRoot to users of the same template. A preview session
 * keeps its temporary copy until forceUpdateTempLayout rereads it.
 */
package mellevex.layout.cache;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class LayoutCacheTest {
    static final String LAYOUT = "<layout><body/></layout>";

    static void write(String path, String text) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    @BeforeClass
    public static void templates() throws Exception {
        for (String name : new String[] {"userT", "groupT", "sysT"})
            write(LayoutCache.getXmlFileName("report", name), LAYOUT);
        // The body tag is left open, so parsing this template fails.
        write(LayoutCache.getXmlFileName("report", "bad"), "<layout><body></layout>");
        write(IMEnv.getEnv("LAYOUT_TEMPLATE") + "/outside.xml", LAYOUT);
        IMEnv.getDB().createStatement().executeUpdate(
            "REPLACE INTO Access (ID, GRP) VALUES ('lc_user', 'lc_group')");
    }

    static IMSession session(String user, String... params) {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setRemoteUser(user);
        for (int i = 0; i < params.length; i += 2)
            req.setParameter(params[i], params[i + 1]);
        return new IMSession(req, null);
    }

    @Test
    public void reportLayoutFromUserGroupSystemThenBuiltin() throws Exception {
        IMSession s = session("lc_user");
        LayoutCache.setUserLayoutXmlName("report", "lc_user", "userT");
        LayoutCache.setUserLayoutXmlName("report", "#lc_group", "groupT");
        LayoutCache.setUserLayoutXmlName("report", "@system", "sysT");
        // assertSame shows that the cached object itself is returned. The probe user only fetches
        // that cached layout for comparison.
        assertSame(LayoutCache.getLayout("probe", "report", "userT"), LayoutCache.getSystemReport(s));

        // No file named gone exists, so the lookup falls through to the group's template.
        LayoutCache.setUserLayoutXmlName("report", "lc_user", "gone");
        assertSame(LayoutCache.getLayout("probe", "report", "groupT"), LayoutCache.getSystemReport(s));

        LayoutCache.clearUserLayoutXmlName("report", "#lc_group");
        assertSame(LayoutCache.getLayout("probe", "report", "sysT"), LayoutCache.getSystemReport(s));

        LayoutCache.setUserLayoutXmlName("report", "@system", "@builtin@");
        LayoutRoot builtin = LayoutCache.getSystemReport(s);
        assertSame(LayoutCache.getLayout("probe", "report", null), builtin);
        // The built-in layout must carry no errors. The preview test shows that checkErrorMessages
        // throws for a broken layout.
        builtin.checkErrorMessages();

        assertSame(LayoutCache.getLayout("probe", "report", "userT"),
            LayoutCache.getSystemReport(session("other", "cActingUser", "lc_user", "cTemplate", "userT")));
        try {
            LayoutCache.getSystemReport(session("lc_user", "cTemplate", "bad"));
            fail("a malformed layout is reported");
        } catch (Exception expected) {
        }
    }

    @Test
    public void sharedCopyIsDroppedWhenItsLastUserSwitches() throws Exception {
        // Copies are shared by template. The shared copy stays while rc_b still uses it, and a
        // fresh one is built for rc_c once every user has moved off userT.
        LayoutRoot shared = LayoutCache.getLayout("rc_a", "report", "userT");
        assertSame(shared, LayoutCache.getLayout("rc_b", "report", "userT"));
        LayoutCache.getLayout("rc_a", "report", "sysT");
        assertSame(shared, LayoutCache.getLayout("rc_b", "report", "userT"));
        LayoutCache.getLayout("rc_b", "report", "sysT");
        // probe also has to leave userT because the first test fetched userT under that name.
        LayoutCache.getLayout("probe", "report", "sysT");
        assertNotSame(shared, LayoutCache.getLayout("rc_c", "report", "userT"));
    }

    @Test
    public void namesOutsideTheFolderOrMissingAreRefused() throws Exception {
        // ../outside would reach the file written outside the template folder, and missing has no
        // file. Both must throw.
        for (String name : new String[] {"../outside", "missing"}) {
            try {
                LayoutCache.getLayout("out_user", "report", name);
                fail(name + " is refused");
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void previewGivesTheEditorCopyUntilForcedToReread() throws Exception {
        IMSession s = session("ed_user", "cPreview", "true");
        // The temporary file is per user and type and has to exist before the first preview read.
        write(LayoutCache.getUserTmpLayoutXmlName("report", "ed_user"), LAYOUT);
        LayoutRoot copy = LayoutCache.getSystemLayout(s, "report");
        assertEquals("report", LayoutCache.getCurrentTempLayoutType("ed_user"));
        write(LayoutCache.getUserTmpLayoutXmlName("report", "ed_user"), "<broken");
        // Breaking the file does not change what preview returns, because the copy is kept until a
        // reread is forced.
        assertSame(copy, LayoutCache.getSystemLayout(s, "report"));
        LayoutCache.forceUpdateTempLayout("report", s);
        try {
            LayoutCache.getSystemLayout(s, "report").checkErrorMessages();
            fail("the reread copy is malformed");
        } catch (Exception expected) {
        }
    }
}
