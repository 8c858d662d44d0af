/*
 * Drives the study-merge helper against the database. Before each test it clears rows with ms.
 * uids from Study, Objects, Locks and StudyState, empties Target, and inserts two plain studies,
 * one study with another VIEWER, and two shortcuts whose sources are ms.1 and that study. Each
 * MergeStudies is built from uids and a session whose mock writer appends to one shared page
 * buffer, so assertions read all the HTML printed so far. Tests follow the page's order:
 * checkAccessList and checkMerge, then printTable or printShortcutMessage, then doMerge with the
 * chosen primary set in the request.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockJspWriter;

public class MergeStudiesTest {
    /**
     * Opened in setup and shared by the count helper and by tests that insert extra rows.
     */
    Statement st;
    /**
     * Collects the output of every MergeStudies in a test. A test clears it when it needs only
     * later output.
     */
    StringWriter page = new StringWriter();
    MockHttpServletRequest request = new MockHttpServletRequest();

    @Before
    public void studies() throws Exception {
        st = IMEnv.getDB().createStatement();
        for (String table : new String[] {"Study", "Objects", "Locks", "StudyState"})
            st.executeUpdate("DELETE FROM " + table + " WHERE STYIUID LIKE 'ms.%'");
        st.executeUpdate("DELETE FROM Target");
        // ms.hidden has VIEWER set to other, and the tests expect ms_user to have no right to
        // merge it. ms.sc and ms.schidden have MAINST -1 and a SOURCE of ms.1 and ms.hidden.
        st.executeUpdate("INSERT INTO Study (STYIUID, PATNAME, MAINST, SOURCE, VIEWER) VALUES ('ms.1', 'Doe^John', 0, NULL, NULL),"
            + " ('ms.2', 'Doe^Jon', 0, NULL, NULL), ('ms.hidden', 'X', 0, NULL, 'other'),"
            + " ('ms.sc', 'S', -1, 'ms.1', NULL), ('ms.schidden', 'S', -1, 'ms.hidden', NULL)");
        // ms.1 holds ms.o1 and ms.r1, which is flagged Y. After a merge that does not keep
        // reports, the merge test expects ms.r1 to be gone.
        st.executeUpdate("INSERT INTO Objects VALUES ('ms.o1', 'ms.1', 'N'), ('ms.r1', 'ms.1', 'Y'), ('ms.o2', 'ms.2', 'N')");
        request.setRemoteUser("ms_user");
    }

    MergeStudies merge(String... uids) {
        return new MergeStudies(new Vector<String>(Arrays.asList(uids)), new IMSession(request, new MockJspWriter(page)));
    }

    /**
     * Reads only the first column of the first row, so it suits single count(*) queries.
     */
    int count(String sql) throws Exception {
        ResultSet rs = st.executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void twoCleanStudiesAreShownAndMerged() throws Exception {
        MergeStudies ms = merge("ms.1", "ms.2");
        assertTrue(ms.checkAccessList());
        assertTrue(ms.checkMerge(new Vector<String>(), new Vector<String>()));
        // With no primary given, the first study gets the checked radio and the other gets an
        // unchecked one.
        ms.printTable(null, true);
        assertTrue(page.toString().contains("<INPUT TYPE=radio NAME=\"cPrimary\" VALUE=\"ms.1\" checked></center></TD><TD>Doe^John</TD>"));
        assertTrue(page.toString().contains("<INPUT TYPE=radio NAME=\"cPrimary\" VALUE=\"ms.2\"></center></TD><TD>Doe^Jon</TD>"));

        request.setParameter("cPrimary", "ms.2");
        assertTrue(ms.doMerge());
        // Polls up to 100 times at 100 ms, about ten seconds, because the test does not expect
        // ms.1 to be gone from Study as soon as doMerge returns.
        for (int i = 0; i < 100 && count("select count(*) from Study where STYIUID='ms.1'") > 0; i++)
            Thread.sleep(100);
        assertEquals(0, count("select count(*) from Study where STYIUID='ms.1'"));
        // After the merge ms.2 holds both plain objects, ms.r1 is gone, and no lock is left on any
        // ms. study.
        assertEquals(2, count("select count(*) from Objects where STYIUID='ms.2'"));
        assertEquals(0, count("select count(*) from Objects where OBJIUID='ms.r1'"));
        assertEquals(0, count("select count(*) from Locks where STYIUID like 'ms.%'"));
        boolean written = false;
        // TMP may hold merge files from other runs, so one file with both studies, primary ms.2
        // and KeepReports=false is enough.
        for (File f : new File(IMEnv.getEnv("TMP")).listFiles((dir, name) -> name.startsWith("merge."))) {
            String text = Files.readString(f.toPath());
            written |= text.contains("Studies=ms.1 ms.2") && text.contains("PrimaryStudy=ms.2") && text.contains("KeepReports=false");
        }
        assertTrue(written);
    }

    @Test
    public void studyUidStaysInsideItsAttribute() throws Exception {
        // A uid containing a double quote checks that it is written as &quot; in both the radio
        // and the hidden cPrimary input.
        st.executeUpdate("INSERT INTO Study (STYIUID, PATNAME, MAINST) VALUES ('ms.q\"1', 'Roe^Rita', 0)");
        merge("ms.1", "ms.q\"1").printTable(null, true);
        assertTrue(page.toString().contains("<INPUT TYPE=radio NAME=\"cPrimary\" VALUE=\"ms.q&quot;1\""));
        // Passing a primary with false prints a hidden input instead of radios.
        merge("ms.1", "ms.q\"1").printTable("ms.q\"1", false);
        assertTrue(page.toString().contains("<INPUT TYPE=hidden NAME=\"cPrimary\" VALUE=\"ms.q&quot;1\">"));
    }

    @Test
    public void problemsBlockTheMerge() throws Exception {
        MergeStudies hidden = merge("ms.1", "ms.hidden");
        assertFalse(hidden.checkAccessList());
        assertEquals("You have no right to merge some studies", hidden.getErrorMessage());

        // The lock was set 300 seconds ago and is shown as 5 minutes, with Smith^John printed as
        // John Smith.
        st.executeUpdate("INSERT INTO Locks VALUES ('ms.1', 'Smith^John', now() - interval 300 second)");
        st.executeUpdate("INSERT INTO StudyState VALUES ('ms.2', 'ReadOnly', 'yes')");
        // Each study has a problem: ms.1 is locked, ms.2 is read-only, and the two shortcuts give
        // the SHORTCUT_REDIRECT and SHORTCUT problems. With problems present no radio is printed.
        MergeStudies ms = merge("ms.1", "ms.2", "ms.sc", "ms.schidden");
        assertFalse(ms.checkMerge(new Vector<String>(), new Vector<String>()));
        assertEquals(4, ms.getNumberOfProblemStudies());
        ms.printTable(null, true);
        String out = page.toString();
        assertTrue(out.contains("locked by John Smith for 5 minutes"));
        assertTrue(out.contains("['MERGE_PROBLEM_LOCKED_0']"));
        assertTrue(out.contains("['MERGE_PROBLEM_READONLY']"));
        assertTrue(out.contains("['MERGE_PROBLEM_SHORTCUT_REDIRECT']"));
        assertTrue(out.contains("['MERGE_PROBLEM_SHORTCUT']"));
        assertFalse(out.contains("TYPE=radio"));

        // A Target row of type C together with a StudyOwner state gives ms.1 NOT_OWNER. ms.2 keeps
        // READONLY from above, so two studies have problems.
        st.executeUpdate("INSERT INTO Target (HOST, TYPE) VALUES ('127.0.0.1:1', 'C')");
        st.executeUpdate("INSERT INTO StudyState VALUES ('ms.1', 'StudyOwner', 'yes')");
        try {
            MergeStudies owned = merge("ms.1", "ms.2");
            assertFalse(owned.checkMerge(new Vector<String>(), new Vector<String>()));
            owned.printTable(null, true);
            assertTrue(page.toString().contains("['MERGE_PROBLEM_NOT_OWNER','MERGE_PROBLEM_READONLY']"));
            assertEquals(2, owned.getNumberOfProblemStudies());
        } finally {
            st.executeUpdate("DELETE FROM Target");
        }
    }

    @Test
    public void shortcutMessageOffersTheSources() throws Exception {
        // cBack becomes the HREF of the Continue link.
        request.setParameter("cBack", "/cases/index.jsp");
        MergeStudies ms = merge("ms.2", "ms.sc");
        ms.checkMerge(new Vector<String>(), new Vector<String>());
        assertTrue(ms.printShortcutMessage());
        String out = page.toString();
        // The shortcut ms.sc is offered as its source ms.1, after ms.2, in hidden cGr fields.
        assertTrue(out.contains("<INPUT TYPE=\"HIDDEN\" NAME=\"cGr\" VALUE=\"ms.2\">\n<INPUT TYPE=\"HIDDEN\" NAME=\"cGr\" VALUE=\"ms.1\">"));
        assertTrue(out.contains(">Continue</A>") && out.contains("HREF=\"/cases/index.jsp\""));

        page.getBuffer().setLength(0);
        // When the shortcut's source is the study the user may not see, the message is still
        // printed but without Continue. With no shortcut among the studies the call returns false.
        ms = merge("ms.2", "ms.schidden");
        ms.checkMerge(new Vector<String>(), new Vector<String>());
        assertTrue(ms.printShortcutMessage());
        assertFalse(page.toString().contains("Continue"));
        assertFalse(merge("ms.1", "ms.2").printShortcutMessage());
    }

    @Test
    public void failedLockUnlocksAll() throws Exception {
        // ms.missing is not in Study, so locking fails. The test expects no lock left on any ms.
        // study and the session's regID set to the remote user.
        MergeStudies ms = merge("ms.1", "ms.missing");
        assertFalse(ms.doMerge());
        assertEquals("One of the studies could not be locked", ms.getErrorMessage());
        assertEquals(0, count("select count(*) from Locks where STYIUID like 'ms.%'"));
        assertEquals("ms_user", ms.m_imSession.regID);
    }
}
