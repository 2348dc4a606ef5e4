/*
 * Annotation holder for exactly one annotation type. Adding an annotation of the same type
 * replaces it in place. Adding one of another type returns an AnnotationPair that holds both. The
 * holder converts to a one-entry map or a one-entry lookup, and matches annotations by type
 * identity.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.util.HashMap;

public final class SingleAnnotationHolder extends JsonMerger {
   public Class type;
   public Annotation annotation;

   @Override
   public final JsonMerger withAnnotation(Annotation annotation) {
      Class annotationType = annotation.annotationType();
      Class type = this.type;
      // A same-type annotation overwrites the stored one and returns this holder, so earlier
      // references see the change.
      if (type == annotationType) {
         this.annotation = annotation;
         return this;
      } else {
         // This holder is not modified. The caller must use the returned pair.
         return new AnnotationPair(type, this.annotation, annotationType, annotation);
      }
   }

   @Override
   public final TaggedHolder toMap() {
      Class type = this.type;
      Annotation annotation = this.annotation;
      HashMap map = new HashMap<>(4);
      map.put(type, annotation);
      // The map has one entry, from type to annotation, wrapped with tag 7.
      return new TaggedHolder(map, (byte) 7);
   }

   @Override
   public final AnnotationHolder toEntryArray() {
      Class type = this.type;
      Annotation annotation = this.annotation;
      OneAnnotationLookup lookup = new OneAnnotationLookup();
      lookup.type = type;
      lookup.value = annotation;
      return lookup;
   }

   @Override
   public final boolean matches(Annotation annotation) {
      return annotation.annotationType() == this.type;
   }
}
