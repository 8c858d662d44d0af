package mellevex.layout.cache;

/**
 * The built-in layout of a type.
 */
public class BuiltinLayoutCacheElement extends LayoutCacheElement {

    public BuiltinLayoutCacheElement(String layoutType) {
        // Built-in layouts are always parsed at creation.
        super(layoutType, LayoutCache.getBuiltinXmlFileName(layoutType), true);
    }
}
