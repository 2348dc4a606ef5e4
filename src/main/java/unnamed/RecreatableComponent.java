package unnamed;

/**
 * The component recreated after a restart to bring saved-state handles back; the registry only
 * records its name, and it must be constructible without arguments.
 */
public final class RecreatableComponent {
    public RecreatableComponent() {
    }
}
