package mellevex.tables;

/**
 * A row above the table's header.
 */
public abstract class TopCell {

    /**
     * @param columns  the number of the table's columns
     */
    public abstract String getContent(int columns);
}
