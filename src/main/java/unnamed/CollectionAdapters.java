/*
 * Holds one ClassAdapter each for ArrayList, HashMap and LinkedHashMap, built once when the class
 * loads and shared by every caller.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Shared value adapters for the plain JDK collections.
 */
public final class CollectionAdapters {
    public static final ClassAdapter arrayList = new ClassAdapter(ArrayList.class);
    public static final ClassAdapter hashMap = new ClassAdapter(HashMap.class);
    public static final ClassAdapter linkedHashMap = new ClassAdapter(LinkedHashMap.class);
}
