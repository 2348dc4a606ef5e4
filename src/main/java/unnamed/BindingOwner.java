package unnamed;

/**
 * The owner a BaseBinding is bound to.
 */
public interface BindingOwner {
}
