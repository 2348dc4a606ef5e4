/*
 * Pairs a Source with an ArrayList of items that starts empty.
 */
package unnamed;

import java.util.ArrayList;

public final class ItemHolder {
   public final Source source;
   public final ArrayList items;

   public ItemHolder(Source source) {
      this.source = source;
      this.items = new ArrayList();
   }
}
