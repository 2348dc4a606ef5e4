package unnamed;

import java.util.Iterator;

/**
 * A lazily computed series of values (Kotlin's Sequence); each iterator() call starts it anew
 * unless the sequence says otherwise.
 */
public interface ItemSequence {
    Iterator iterator();
}
