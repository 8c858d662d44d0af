package mellevex.tables;

import java.sql.SQLException;
import java.util.List;

/**
 * The fields that a table shows.
 */
public interface FieldManager {

    /**
     * @return the shown fields, each {name, SQL column, label}, in order
     */
    List<String[]> getFields() throws SQLException;

    /**
     * @return the table the fields are read from
     */
    String getTable();
}
