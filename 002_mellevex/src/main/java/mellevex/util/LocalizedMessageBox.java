package mellevex.util;

import mellevex.imsession.IMEnv;

import java.util.Properties;

/**
 * A message box whose title and messages come from the messages file.
 */
public class LocalizedMessageBox extends MessageBox {

    public LocalizedMessageBox(String titleKey, String width) {
        super(IMEnv.getLocalMessage(titleKey), width);
    }

    /**
     * The text is appended as HTML, unchanged; appendMessage appends the message already
     * HTML-encoded.
     */
    public void appendText(String html) {
        m_message.append(html);
    }

    public void appendMessage(String key, Properties values) {
        m_message.append(IMEnv.getHtmlEncodedLocalMessage(key, values));
    }
}
