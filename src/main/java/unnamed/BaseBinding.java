package unnamed;

/**
 * A binding to one owner, kept for the binding's whole life.
 */
public abstract class BaseBinding {
    public final BindingOwner owner;

    public BaseBinding(BindingOwner owner) {
        this.owner = owner;
    }
}
