/*
 * Drives a whole study correction between two separately started device processes: the study is
 * locked at the source, its objects are packed into an archive without one of them, ownership is
 * set to the target, the archive is uploaded there and the source copy is marked obsolete, with
 * the files in each device's directory checked along the way. A second test checks that failures
 * give message boxes or non-null results. The devices and the Target and StudyState rows are set
 * up once for the class and shared by both tests.
 */
package mellevex.dotcom.multihub;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MessageBox;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.File;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Set;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockJspWriter;

public class CorrectionToolTest {
    static Path work;
    static String source, target;
    /**
     * Every device process started, so stop can end them all.
     */
    static Vector<Process> devices = new Vector<Process>();
    static Statement st;

    /** Starts a stand-in device on a free port of this machine. */
    static String device(Path dir) throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed so the device can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        devices.add(new ProcessBuilder("java", IMEnv.getEnv("SR_HOME") + "/RemoteDevice.java", "" + port, dir.toString())
            .redirectErrorStream(true).redirectOutput(new File(dir + ".log")).start());
        // Polls up to 300 times 100 ms, about 30 seconds, until the device accepts connections.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return "127.0.0.1:" + port;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the device did not start");
    }

    @BeforeClass
    public static void devices() throws Exception {
        work = Files.createTempDirectory(Files.createDirectories(Path.of(IMEnv.getEnv("TMP"))), "correction");
        Path study = Files.createDirectories(work.resolve("src/studies/ct.1"));
        // The study ct.1 gets three files, each holding its own name, so contents can be compared
        // after the move.
        for (String name : new String[] {"img1", "img2", "report"})
            Files.writeString(study.resolve(name), name);
        Files.createDirectories(work.resolve("dst"));
        source = device(work.resolve("src"));
        target = device(work.resolve("dst"));
        st = IMEnv.getDB().createStatement();
        // Removes ct.* state and every Target row left by earlier runs, then registers the source
        // device in Target with type H.
        st.executeUpdate("DELETE FROM StudyState WHERE STYIUID LIKE 'ct.%'");
        st.executeUpdate("DELETE FROM Target");
        st.executeUpdate("INSERT INTO Target (HOST, TYPE) VALUES ('" + source + "', 'H')");
    }

    @AfterClass
    public static void stop() throws Exception {
        st.executeUpdate("DELETE FROM Target");
        for (Process p : devices)
            p.destroy();
    }

    @Test
    public void studyMovesFromSourceToTarget() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setRemoteUser("ct_user");
        IMSession s = new IMSession(req, null);
        StringWriter page = new StringWriter();
        MockJspWriter out = new MockJspWriter(page);

        CorrectionTool.nextStep(out, "lock");
        assertTrue(CorrectionTool.checkResult(out, CorrectionTool.systemLock(new StudyComparator("ct.1"), s), "back()", "lock"));
        assertTrue(Files.exists(work.resolve("src/studies/ct.1/lock")));

        File objects = work.resolve("objects.tgz").toFile();
        // The set names img2, and the listing below shows that the archive holds only the other
        // two objects.
        assertNull(CorrectionTool.getObjectsFrom(objects, "ct.1", s._sid, source, true, true,
            Set.of(new ObjectData("img2")), "ct_user", target));
        assertEquals("img1\nreport\n", Helper.runCommandEx(new String[] {"tar", "tzf", objects.toString()}, null).getOutput());

        assertNull(CorrectionTool.setOwnerTo(target, "ct.1"));
        StoreState state = new StoreState("ct.1");
        state.load();
        assertEquals(target, state.getAttribute("OwnerDevice"));
        // Setting the same owner a second time still returns null.
        assertNull(CorrectionTool.setOwnerTo(target, "ct.1"));

        MultipartRequest form = new MultipartRequest();
        form.addParameter("cStudy", "ct.1");
        form.addFile("cObjects", objects);
        assertNull(CorrectionTool.putObjectsTo(target, form));
        assertEquals("img1", Files.readString(work.resolve("dst/studies/ct.1/img1")));
        assertEquals("report", Files.readString(work.resolve("dst/studies/ct.1/report")));

        assertNull(CorrectionTool.obsoleteStudyAt(source, "ct.1", s._sid, false, "ct_user", target));
        assertTrue(Files.exists(work.resolve("src/studies/ct.1/obsolete")));
        out.flush();
        // The step name given to nextStep and checkResult shows up in the script calls written
        // into the page.
        assertTrue(page.toString().contains("changeStyleColor('lock', 'black');"));
        assertTrue(page.toString().contains("writeTD('lock','<font color=green>OK</font>');"));
    }

    @Test
    public void failuresGiveErrorBoxes() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setRemoteUser("ct_user");
        MessageBox lock = CorrectionTool.systemLock(new StudyComparator("ct.missing"), new IMSession(req, null));
        StringWriter page = new StringWriter();
        MockJspWriter out = new MockJspWriter(page);
        assertFalse(CorrectionTool.checkResult(out, lock, "back()", "lock"));
        out.flush();
        assertTrue(page.toString().contains("Could not get system lock for the study at " + source + "."));
        // Given a box, checkResult returns false, writes the box with its Back button and ends the
        // page.
        assertTrue(page.toString().contains("FAILED") && page.toString().contains(">Back</A>"));
        assertTrue(page.toString().endsWith("</CENTER></BODY></HTML>\n"));

        File notTar = work.resolve("missing.tgz").toFile();
        assertNotNull(CorrectionTool.getObjectsFrom(notTar, "ct.missing", "sid", source, true, true, null, null, null));
        // With both flags false the same call on ct.1 returns null and leaves nothing in the file,
        // since length is 0 both for an empty and for a missing file.
        assertNull(CorrectionTool.getObjectsFrom(notTar, "ct.1", "sid", source, false, false, null, null, null));
        assertEquals(0, notTar.length());

        assertNotNull(CorrectionTool.obsoleteStudyAt(target, "ct.missing", "sid", false, null, null));
        // With the fourth argument true, the missing study at the target gives null instead of an
        // error.
        assertNull(CorrectionTool.obsoleteStudyAt(target, "ct.missing", "sid", true, null, null));
    }
}
