package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Another sequence's values in their natural order (Kotlin's Sequence.sorted); the values are
 * read and sorted when iteration starts.
 */
public final class SequenceView implements ItemSequence {
    public final ItemSequence source;
    public final byte kind;

    /**
     * kind is the tag of the merged class; 1 is the sorted view.
     */
    public SequenceView(ItemSequence source, byte kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public Iterator iterator() {
        ArrayList list = new ArrayList();
        Iterator values = source.iterator();
        while (values.hasNext()) {
            list.add(values.next());
        }
        Collections.sort(list);
        return list.iterator();
    }
}
