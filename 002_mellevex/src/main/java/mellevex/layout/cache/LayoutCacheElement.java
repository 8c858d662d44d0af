package mellevex.layout.cache;

import mellevex.layout.LayoutRoot;

import java.io.File;

/**
 * A layout file and its parsed copy, shared by a number of users.
 */
public abstract class LayoutCacheElement {
    private final String m_layoutType;
    private final String m_fileName;
    private LayoutRoot m_content;
    /**
     * Starts at 1 for the element's creator; each later user calls incRefCount.
     */
    private int m_refCount = 1;

    /**
     * @param loadNow  parse the file now, not on first use
     */
    protected LayoutCacheElement(String layoutType, String fileName, boolean loadNow) {
        m_layoutType = layoutType;
        m_fileName = fileName;
        if (loadNow)
            update();
    }

    public synchronized LayoutRoot getContent() {
        // A failed parse still gives a LayoutRoot holding errors, so the file is not read again on
        // each call.
        if (m_content == null)
            update();
        return m_content;
    }

    public String getLayoutType() {
        return m_layoutType;
    }

    public synchronized void incRefCount() {
        m_refCount++;
    }

    /**
     * @return the number of users left
     */
    public synchronized int decRefCount() {
        return --m_refCount;
    }

    /**
     * Parses the file again.
     */
    public synchronized void update() {
        m_content = new LayoutRoot(new File(m_fileName));
    }
}
