/*
 * Walks a linked chain of Entry nodes from a start node, following right links when direction is 0
 * and left links otherwise, and returns each Entry itself.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator implements Iterator {
    public final byte direction;
    public Entry next;

    public NodeIterator(Entry next, byte direction) {
        this.direction = direction;
        this.next = next;
    }

    @Override
    public final boolean hasNext() {
        return next != null;
    }

    @Override
    public final Object next() {
        // Past the end it calls ErrorReporter.reportExhausted and then returns null.
        if (hasNext()) {
            Entry current = next;
            switch (direction) {
                case 0 -> next = current.right;
                default -> next = current.left;
            }
            return current;
        }
        ErrorReporter.reportExhausted();
        return null;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
