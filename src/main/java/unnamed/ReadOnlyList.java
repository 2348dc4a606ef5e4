/*
 * Base for lists that can be read but not changed: every index-based mutator here throws
 * UnsupportedOperationException. Equality, hashing and searching are all built on iterator() and
 * listIterator(), which hand this list to their iterator classes.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ReadOnlyList extends AbstractMatchList implements List {
    public ReadOnlyList() {
    }

    @Override
    public final void add(int i, Object mustBeNull) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean addAll(int i, Collection elements) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof List)) {
            return false;
        }
        Collection c = (Collection) obj;
        // Sizes are compared first, so the loop below never calls e1.next() past the end of the
        // other list; the elements are then compared in pairs, in order.
        if (this.size() != c.size()) {
            return false;
        }
        Iterator e1 = c.iterator();
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            if (!Check.areEqual(iterator.next(), e1.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Iterator iterator = iterator();
        int hash = 1;
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // Follows the List hash rule: for [a, null] the result is 31 * (31 * 1 + a.hashCode())
            // + 0.
            hash = (hash * 31) + (next != null ? next.hashCode() : 0);
        }
        return hash;
    }

    @Override
    public int indexOf(Object key) {
        // Returns the position of the first element equal to key, or -1 when no element matches.
        int index = 0;
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            if (Check.areEqual(iterator.next(), key)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public Iterator iterator() {
        return new ReadOnlyIterator(this, (byte) 0);
    }

    @Override
    public int lastIndexOf(Object key) {
        // Walks backward from the end; after previous() returns a match, nextIndex() is that
        // element's index, so the last match is the one found.
        ListIterator listIterator = listIterator(size());
        while(listIterator.hasPrevious()) {
            if(Check.areEqual(listIterator.previous(), key)) {
                return listIterator.nextIndex();
            }
        }

        return -1;
    }

    @Override
    public ListIterator listIterator() {
        return new ReadOnlyListIterator(this, 0);
    }

    @Override
    public final Object remove(int i) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final Object set(int i, Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        return new SubList(this, fromIndex, toIndex);
    }

    @Override
    public ListIterator listIterator(int index) {
        return new ReadOnlyListIterator(this, index);
    }

    public ReadOnlyList(int i) {
    }
}
