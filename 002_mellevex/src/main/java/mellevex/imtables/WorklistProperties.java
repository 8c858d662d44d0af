package mellevex.imtables;

import mellevex.tables.TableProperties;

/**
 * The look of a worklist table.
 */
public class WorklistProperties extends TableProperties {
}
