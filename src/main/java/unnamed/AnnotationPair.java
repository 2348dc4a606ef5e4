/*
 * Keeps annotations keyed by their annotation type, starting from two given in the constructor,
 * and converts them into holder objects. Adding an annotation whose type is already present
 * replaces the old one, so the map holds at most one annotation per type. toMap copies the values
 * into a new TaggedHolder built with tag 7. toEntryArray returns a dedicated two-entry holder or
 * passes this map to a TaggedHolder, depending on the current size. matches compares types only.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class AnnotationPair extends JsonMerger {
    /**
     * Raw map from annotation class to annotation; withAnnotation always uses the annotation's own
     * annotationType as the key, while the constructor uses the classes it is given.
     */
    public final HashMap annotations = new HashMap();

    /**
     * If cls and cls2 are the same class, the second put overwrites the first and the map starts
     * with one entry.
     */
    public AnnotationPair(Class cls, Annotation annotation, Class cls2, Annotation annotation2) {
        this.annotations.put(cls, annotation);
        this.annotations.put(cls2, annotation2);
    }

    @Override
    public final JsonMerger withAnnotation(Annotation obj) {
        // Mutates and returns this same instance, so every holder of the reference sees the new
        // entry.
        this.annotations.put(obj.annotationType(), obj);
        return this;
    }

    @Override
    public final TaggedHolder toMap() {
        TaggedHolder annotationMap = new TaggedHolder((byte) 7 , false);
        for (Annotation annotation : (Collection<Annotation>) this.annotations.values()) {
            HashMap hashMap = (HashMap) annotationMap.map;
            // The loop creates the map if TaggedHolder does not have one yet.
            if (hashMap == null) {
                hashMap = new HashMap();
                annotationMap.map = hashMap;
            }
            // Keys are annotation types, so a later annotation of a type already in the holder's
            // map replaces the earlier one.
            Annotation annotation2 = (Annotation) hashMap.put(annotation.annotationType(), annotation);
            if (annotation2 != null) {
                annotation2.equals(annotation);
            }
        }
        return annotationMap;
    }

    @Override
    public final AnnotationHolder toEntryArray() {
        // Exactly two entries use the dedicated pair holder. HashMap iteration order decides which
        // entry comes first. Any other count goes through TaggedHolder.
        if (this.annotations.size() != 2) {
            return new TaggedHolder(this.annotations, (byte) 7 );
        }
        Iterator it = this.annotations.entrySet().iterator();
        Map.Entry entry = (Map.Entry) it.next();
        Map.Entry entry2 = (Map.Entry) it.next();
        return new AnnotationPairHolder((Class) entry.getKey(), (Annotation) entry.getValue(), (Class) entry2.getKey(), (Annotation) entry2.getValue());
    }

    @Override
    public final boolean matches(Annotation annotation) {
        // Only the annotation type is tested, so two annotations of the same type with different
        // member values both match.
        return this.annotations.containsKey(annotation.annotationType());
    }
}
