package mellevex.tables;

/**
 * The look of a table.
 */
public class TableProperties {
    /**
     * style class of the header and title cells
     */
    public String m_headerClass = "BgContrast";
}
