package mellevex.lists;

import mellevex.jsputil.FolderToolbox;

/**
 * Which list a request shows: a folder (user/folder) or not.
 */
public class ListDescriptor {
    private final String m_folder;

    public ListDescriptor(String folder) {
        m_folder = folder;
    }

    /**
     * A state folder needs a slash after at least one character: "a/b" counts, "/b" and "ab" do
     * not.
     */
    public boolean isStateFolder() {
        return m_folder != null && m_folder.indexOf('/') > 0;
    }

    /**
     * @return the file of the folder's list settings
     */
    public String getFileName() {
        return FolderToolbox.getFolder(m_folder) + "/default.rec";
    }
}
