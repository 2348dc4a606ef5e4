/*
 * Holds one Entry slot per EntryKind constant, all initially null.
 */
package unnamed;

import java.io.Serializable;

public final class ValueTable implements Serializable {

  public static final int ENTRY_COUNT = EntryKind.
      values().length;

  public final Entry[] entries = new Entry[ENTRY_COUNT];
}
