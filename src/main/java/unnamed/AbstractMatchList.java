package unnamed;

import java.util.AbstractCollection;

/**
 * Read-only collection base (Kotlin's AbstractCollection): subclasses give getSize and iterator;
 * size, contains and isEmpty are derived from them.
 */
public abstract class AbstractMatchList extends AbstractCollection {
    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
