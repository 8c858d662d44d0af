package mellevex.tables;

/**
 * The rows of a table, read one after the other.
 */
public interface Result {

    /**
     * Moves to the next row.
     * @return false when there is none
     */
    boolean next();

    /**
     * @return the value of the field in the current row
     */
    String getValue(String field);
}
