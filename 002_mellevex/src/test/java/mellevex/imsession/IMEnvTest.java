package mellevex.imsession;

import static org.junit.Assert.*;

import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class IMEnvTest {

    @Test
    public void settingsComeFromPropertyEnvironmentThenFile() {
        assertTrue(IMEnv.getEnv("MAIN_HOME").endsWith("/test-run/main"));
        assertEquals(System.getenv("PATH"), IMEnv.getEnv("PATH"));
        assertEquals("Study", IMEnv.getEnv("STUDYTBL"));
        assertNull(IMEnv.getEnv("NO_SUCH_SETTING"));
    }

    @Test
    public void messagesFillPlaceholdersAndEncode() {
        Properties values = new Properties();
        values.setProperty("LOCKERNAME", "<b>Smith</b>");
        values.setProperty("LOCKAGE", "5 minutes");
        assertEquals("The study is locked by &lt;b&gt;Smith&lt;/b&gt; for 5 minutes.",
            IMEnv.getHtmlEncodedLocalMessage("MERGE_PROBLEM_LOCKED", values));
        assertEquals("NO_SUCH_KEY", IMEnv.getLocalMessage("NO_SUCH_KEY"));
    }

    @Test
    public void rightsComeFromAccess() throws Exception {
        Statement st = IMEnv.getDB().createStatement();
        st.executeUpdate("REPLACE INTO Access (ID, GRP, RIGHTS) VALUES ('rights_user', 'g', 'AC')");
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setRemoteUser("rights_user");
        IMSession session = new IMSession(req, null);
        assertTrue(session.hasRight("C"));
        assertFalse(session.hasRight("F"));
        req.setRemoteUser("nobody");
        assertFalse(new IMSession(req, null).hasRight("A"));
    }
}
