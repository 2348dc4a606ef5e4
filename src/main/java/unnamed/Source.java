package unnamed;

/**
 * The source an ItemHolder's items come from.
 */
public interface Source {
}
