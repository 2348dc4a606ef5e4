/*
 * Stores at most eight class-to-sink bindings in an array and looks them up by class identity.
 * Adding returns a new map over a grown copy of the array and leaves this one unchanged. A full
 * map returns itself and drops the new binding. Lookup unrolls the comparisons over the array
 * slots.
 */
package unnamed;

import java.util.Arrays;

public final class SmallTypeMap extends TypeMap {
    public final TypeEntry[] entries;

    /**
     * The typeMap argument is not kept, and find reads slots 0 to 2 unconditionally, so the array
     * needs at least three entries.
     */
    public SmallTypeMap(TypeMap typeMap, TypeEntry[] typeEntryArr) {
        this.entries = typeEntryArr;
    }

    @Override
    public final TypeMap withEntry(Class cls, Sink sink) {
        TypeEntry[] typeEntryArr = this.entries;
        int length = typeEntryArr.length;
        if (length == 8) {
            return this;
        }
        // Copy on write: e.g. from 3 entries the copy has length 4, with the new binding in slot
        // 3.
        TypeEntry[] grown = Arrays.copyOf(typeEntryArr, length + 1);
        grown[length] = new TypeEntry(cls, sink);
        return new SmallTypeMap(this, grown);
    }

    @Override
    public final Sink find(Class cls) {
        TypeEntry typeEntry;
        TypeEntry[] typeEntryArr = this.entries;
        TypeEntry typeEntry2 = typeEntryArr[0];
        // Compares Class objects with ==, so a subclass never matches its superclass's entry.
        if (typeEntry2.type == cls) {
            return typeEntry2.sink;
        }
        typeEntry2 = typeEntryArr[1];
        if (typeEntry2.type == cls) {
            return typeEntry2.sink;
        }
        typeEntry2 = typeEntryArr[2];
        if (typeEntry2.type == cls) {
            return typeEntry2.sink;
        }
        // Cases fall through, so length 6 checks slots 5, 4 and 3 in that order. Length 3 matches
        // no case and returns null. For lengths above 3 a duplicate class in a higher slot wins
        // over a lower one, but slots 0 to 2 are checked first.
        switch (typeEntryArr.length) {
            case 8:
                typeEntry = typeEntryArr[7];
                if (typeEntry.type == cls) {
                    return typeEntry.sink;
                }
            case 7:
                typeEntry = typeEntryArr[6];
                if (typeEntry.type == cls) {
                    return typeEntry.sink;
                }
            case 6:
                typeEntry = typeEntryArr[5];
                if (typeEntry.type == cls) {
                    return typeEntry.sink;
                }
            case 5:
                typeEntry = typeEntryArr[4];
                if (typeEntry.type == cls) {
                    return typeEntry.sink;
                }
            case 4:
                typeEntry = typeEntryArr[3];
                if (typeEntry.type == cls) {
                    return typeEntry.sink;
                }
                break;
        }
        return null;
    }
}
