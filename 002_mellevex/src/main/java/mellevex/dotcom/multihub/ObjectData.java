package mellevex.dotcom.multihub;

/**
 * An object of a study.
 */
public class ObjectData {
    /**
     * Set once in the constructor and never changed.
     */
    private final String m_name;

    /**
     * @param name  the object's UID
     */
    public ObjectData(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
