/*
 * Exercises the folder helpers against the live database and the USERS_DATA tree. A class-level
 * setup clears earlier rows with ft. uids or ft_user/ folders, inserts study ft.1 and two Access
 * rows, and removes ft_user's data directory. Sessions come from Spring mock requests whose remote
 * user picks the account, and a page writer is attached only when a test reads printed HTML. One
 * test swaps the static connection in IMEnv through reflection to watch statements. Another sets
 * DB_ONLY and starts a local HTTP server that answers as the device owning the study.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.StoreState;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockJspWriter;

import com.sun.net.httpserver.HttpServer;

public class FolderToolboxTest {

    @BeforeClass
    public static void studies() throws Exception {
        // Runs once per class, not before each test, so tests that add folders or shortcuts of
        // ft.1 do not get a fresh database between them.
        Statement st = IMEnv.getDB().createStatement();
        st.executeUpdate("DELETE FROM Study WHERE STYIUID LIKE 'ft.%' OR SOURCE LIKE 'ft.%' OR FOLDER LIKE 'ft_user/%'");
        st.executeUpdate("INSERT INTO Study (STYIUID, PATNAME, MODALITY) VALUES ('ft.1', 'Doe^John', 'CT')");
        // REPLACE lets the setup rerun when the rows exist. ft_user gets empty rights and ft_admin
        // gets AC, which the forward-form test relies on.
        st.executeUpdate("REPLACE INTO Access (ID, RIGHTS) VALUES ('ft_user', ''), ('ft_admin', 'AC')");
        // Removes ft_user's folder tree on disk so that a folder left by an earlier run does not
        // make createFolder of ft_user/cases fail.
        mellevex.util.Helper.runCommandEx(new String[] {"rm", "-rf", IMEnv.getEnv("USERS_DATA") + "/ft_user"}, null);
    }

    /**
     * A null writer gives a session with no page output. A StringWriter is wrapped in a
     * MockJspWriter so the test can read what the code prints.
     */
    static IMSession session(String user, StringWriter out) {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setRemoteUser(user);
        return new IMSession(req, out == null ? null : new MockJspWriter(out));
    }

    @Test
    public void folderLifeThroughThePageCalls() throws Exception {
        IMSession is = session("ft_user", null);
        // The last argument is false here. The folder-name test shows that true accepts a folder
        // that already exists.
        FolderToolbox.createFolder(is, "ft_user/cases", false);
        assertEquals(Arrays.asList("ft_user/cases"), FolderToolbox.getFolders("ft_user"));
        // With false the study is added as a shortcut: a new uid whose source in the database is
        // ft.1, and that uid is what listFolder then reports.
        String shortcut = FolderToolbox.addToFolder(is, "ft_user/cases", "ft.1", false, null);
        assertEquals(Arrays.asList(shortcut), FolderToolbox.listFolder("ft_user/cases"));
        assertEquals("ft.1", StudyToolbox.getSourceStudyDB(shortcut));

        // Only the new last name is passed. The folder attribute stored in the shortcut's
        // StoreState is expected to follow to ft_user/done.
        FolderToolbox.renameFolder(is, "ft_user/cases", "done", false);
        assertEquals(1, FolderToolbox.countFolder("ft_user/done"));
        StoreState state = new StoreState(shortcut);
        state.load();
        assertEquals("ft_user/done", state.getAttribute("Folder"));

        // Removal is by the uid held in the folder, so asking for the source uid ft.1 must throw
        // rather than do nothing.
        try {
            FolderToolbox.removeFromFolder(is, "ft_user/done", "ft.1", "ft_user");
            fail("the folder does not hold ft.1");
        } catch (RuntimeException expected) {
        }
        FolderToolbox.removeFromFolder(is, "ft_user/done", shortcut, "ft_user");
        assertEquals(0, FolderToolbox.countFolder("ft_user/done"));

        // With true the study is copied statically, so the new uid is its own source, unlike the
        // shortcut above.
        String copy = FolderToolbox.addToFolder(is, "ft_user/done", "ft.1", true, null);
        assertEquals(copy, StudyToolbox.getSourceStudyDB(copy));
        // Deleting is expected to drop the folder from getFolders and leave nothing counted in it,
        // including the copy just added.
        FolderToolbox.deleteFolder(is, "ft_user/done", "ft_user");
        assertTrue(FolderToolbox.getFolders("ft_user").isEmpty());
        assertEquals(0, FolderToolbox.countFolder("ft_user/done"));
    }

    @Test
    public void listFolderClosesItsStatement() throws Exception {
        // The real connection is kept so the finally block can put it back even if listFolder
        // throws.
        Connection db = IMEnv.getDB();
        List<Statement> opened = new ArrayList<>();
        Field kept = IMEnv.class.getDeclaredField("m_db");
        kept.setAccessible(true);
        // The proxy forwards every call to the real connection and records each Statement it
        // returns, so the test sees each statement listFolder opens.
        kept.set(null, Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) -> {
            Object r = m.invoke(db, a);
            if (r instanceof Statement)
                opened.add((Statement) r);
            return r;
        }));
        try {
            FolderToolbox.listFolder("ft_user/none");
        } finally {
            kept.set(null, db);
        }
        // Exactly one statement must be opened, and it must be closed once listFolder returns,
        // even for a folder that holds nothing.
        assertEquals(1, opened.size());
        assertTrue(opened.get(0).isClosed());
    }

    @Test
    public void folderPropsAreKept() {
        // The folder's directory has to exist before its sort and field settings are written.
        new File(FolderToolbox.getFolder("ft_user/props")).mkdirs();
        FolderToolbox.setFolderSorts("ft_user/props", new String[] {"STYDATE", "PATNAME"});
        FolderToolbox.setFolderFields("ft_user/props", new String[] {"MODALITY"});
        assertArrayEquals(new String[] {"STYDATE", "PATNAME"}, FolderToolbox.getFolderSorts("ft_user/props"));
        assertArrayEquals(new String[] {"MODALITY"}, FolderToolbox.getFolderFields("ft_user/props"));

        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setParameter("cFolder", "ft_user/props");
        req.setParameter("cFields", "PATNAME", "STYDATE");
        // Only cFolder and cFields are sent. The sorts then read back as null, so saving replaces
        // both settings, not just the fields given.
        FolderToolbox.saveFolderProps(req);
        assertArrayEquals(new String[] {"PATNAME", "STYDATE"}, FolderToolbox.getFolderFields("ft_user/props"));
        assertNull(FolderToolbox.getFolderSorts("ft_user/props"));
    }

    @Test
    public void folderNamesAreChecked() throws Exception {
        // Each name is refused for one reason: blank, a leading dot, a quote, tab, carriage
        // return, newline, backslash, slash or semicolon. A space inside a name passes, as "ok
        // name" shows.
        for (String bad : new String[] {" ", ".x", "a'b", "a\tb", "a\rb", "a\nb", "a\\b", "a/b", "a;b"}) {
            try {
                FolderToolbox.checkFolderName("ft_user", bad);
                fail("refused: " + bad);
            } catch (IMException expected) {
            }
        }
        FolderToolbox.checkFolderName("ft_user", "ok name");
        IMSession is = session("ft_user", null);
        FolderToolbox.createFolder(is, "ft_user/twice");
        try {
            // The two-argument call must throw IMException for an existing folder, while passing
            // true on the next line accepts it.
            FolderToolbox.createFolder(is, "ft_user/twice");
            fail("an existing folder is refused");
        } catch (IMException expected) {
        }
        FolderToolbox.createFolder(is, "ft_user/twice", true);
    }

    @Test
    public void forwardFormShowsUsersAndCopyOnlyWithRights() throws Exception {
        StringWriter plain = new StringWriter();
        // ft_user has empty rights, so the user is sent as a hidden field and the copy radio's
        // onClick markup is absent.
        FolderToolbox.printFolderFwdForm("", session("ft_user", plain));
        assertTrue(plain.toString().contains("<input type=hidden name=\"cToFolderUser\" value=\"ft_user\">"));
        assertFalse(plain.toString().contains("value=\"true\" onClick"));

        StringWriter admin = new StringWriter();
        // ft_admin has AC rights and gets a select of users that includes ft_user, plus the
        // cIsCopy radio with value true.
        FolderToolbox.printFolderFwdForm("", session("ft_admin", admin));
        assertTrue(admin.toString().contains("<select name=\"cToFolderUser\""));
        assertTrue(admin.toString().contains("<OPTION>ft_user</option>"));
        assertTrue(admin.toString().contains("<input type=\"radio\" name=\"cIsCopy\" value=\"true\""));
    }

    @Test
    public void dbOnlyDeviceProxiesToTheStudysDevice() throws Exception {
        StringBuilder asked = new StringBuilder();
        // Port 0 lets the system choose a free port, which is read back below to build the owner
        // address.
        HttpServer device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the query string and answers in the #STYIUID form, so the test can
        // check that addToFolder returns ft.remote.
        device.createContext("/iface/folderOper.jsp", ex -> {
            asked.append(ex.getRequestURI().getQuery());
            byte[] body = "#STYIUID: ft.remote\nOK\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        device.start();
        // DB_ONLY is a JVM-wide system property, so it is cleared in finally to keep it out of the
        // other tests.
        System.setProperty("DB_ONLY", "true");
        try {
            // Makes the local server the study's owner, so the test expects addToFolder to send
            // the request there.
            new StoreState("ft.1").modify(new java.util.Vector<String>(
                Arrays.asList("--setowner", "127.0.0.1:" + device.getAddress().getPort())));
            assertEquals("ft.remote", FolderToolbox.addToFolder(session("ft_user", null), null, "ft.1", true, null));
            // A null folder and a null modality are left out of the query. In the second call both
            // are appended after cStatically.
            assertEquals("cOper=addToFolder&cStudyUid=ft.1&cStatically=true", asked.toString());
            asked.setLength(0);
            FolderToolbox.addToFolder(session("ft_user", null), "ft_user/cases", "ft.1", false, "CT");
            assertEquals("cOper=addToFolder&cStudyUid=ft.1&cStatically=false&cFolder=ft_user/cases&cModality=CT", asked.toString());
        } finally {
            System.clearProperty("DB_ONLY");
            device.stop(0);
        }
    }
}
