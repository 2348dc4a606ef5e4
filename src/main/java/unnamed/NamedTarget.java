/*
 * Pairs a source node with an element name, stored as key, and passes 0 to TargetBase.
 */
package unnamed;

public final class NamedTarget extends TargetBase {
    public final String key;
    public final SourceNode source;

    public NamedTarget(SourceNode source, String elementName, Namespaces namespaces) {
        super(0);
        this.source = source;
        this.key = elementName;
    }
}
