/*
 * A BaseBinding that only forwards its owner and adds no behavior.
 */
package unnamed;

public final class StoreBinding extends BaseBinding {
    public StoreBinding(BindingOwner owner) { super(owner); }
}
