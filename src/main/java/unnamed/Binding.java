package unnamed;

/**
 * Jackson's BeanDescription: what is known of a type for binding, built from its property
 * collector.
 */
public final class Binding {
    public final PropertyCollector collector;

    public Binding(PropertyCollector collector) {
        this.collector = collector;
    }
}
