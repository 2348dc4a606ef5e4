/*
 * Set view of a BucketMap that works on the map's underlying data map. Each operation switches on
 * kind. Kind 0 treats elements as entries, and every other kind treats them as keys. Changes
 * through either view write to the shared map.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

// Kind 0 is the entry set view, kind 1 the key set view of the map.
public final class LinkedMapView extends AbstractSet {
   public final byte kind;
   public final BucketMap keyMap;
   /**
    * Both fields are set to the same map, so which one a method reads makes no difference.
    */
   public final BucketMap entryMap;

   public LinkedMapView(BucketMap map, byte kind) {
      this.kind = kind;
      this.keyMap = map;
      this.entryMap = map;
   }

   @Override
   public boolean add(Object o) {
      // The key view falls through to AbstractSet.add, which throws UnsupportedOperationException
      // as well.
      switch (this.kind) {
         case 0:
            throw new UnsupportedOperationException("ConcurrentLinkedHashMap does not allow add to be called on entrySet()");
         default:
            return super.add(o);
      }
   }

   @Override
   public final void clear() {
      byte kind = this.kind;
      BucketMap map = this.entryMap;
      switch (kind) {
         case 0:
            // Both views clear the whole map.
            map.clear();
            return;
         default:
            map.clear();
            return;
      }
   }

   @Override
   public final boolean contains(Object o) {
      switch (this.kind) {
         case 0:
            if (o instanceof Map.Entry) {
               Map.Entry entry = (Map.Entry) o;
               Entry node = (Entry) this.entryMap.data.get(entry.getKey());
               // An entry counts only when its key is present and the stored node's value equals
               // the entry's value.
               if (node != null && node.value().equals(entry.getValue())) {
                  return true;
               }
            }

            return false;
         default:
            return this.keyMap.data.containsKey(o);
      }
   }

   @Override
   public final Iterator iterator() {
      byte kind = this.kind;
      BucketMap map = this.keyMap;
      switch (kind) {
         case 0:
            return new MapIterator(map, (byte) 0);
         default:
            // Key iteration asks MapIterator for kind 2, not 1.
            return new MapIterator(map, (byte) 2);
      }
   }

   @Override
   public final boolean remove(Object o) {
      byte kind = this.kind;
      boolean removed = false;
      BucketMap map = this.entryMap;
      switch (kind) {
         case 0:
            if (o instanceof Map.Entry) {
               Map.Entry entry = (Map.Entry) o;
               // Removes through the two-argument BucketMap.remove with the entry's key and value,
               // so a mismatched value returns false.
               removed = map.remove(entry.getKey(), entry.getValue());
            }

            return removed;
         default:
            // Reports true only when remove returns a non-null previous value.
            if (map.remove(o) != null) {
               removed = true;
            }

            return removed;
      }
   }

   @Override
   public final int size() {
      byte kind = this.kind;
      BucketMap map = this.entryMap;
      switch (kind) {
         case 0:
            // Both views report the data map's size.
            return map.data.size();
         default:
            return map.data.size();
      }
   }

   @Override
   public Object[] toArray() {
      switch (this.kind) {
         case 1:
            // The key view copies straight from the data map's key set. The entry view builds its
            // array through this set's iterator.
            return ((AbstractMap) this.entryMap.data).keySet().toArray();
         default:
            return super.toArray();
      }
   }

   @Override
   public Object[] toArray(Object[] array) {
      switch (this.kind) {
         case 1:
            return ((AbstractMap) this.entryMap.data).keySet().toArray(array);
         default:
            return super.toArray(array);
      }
   }
}
