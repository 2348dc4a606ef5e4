/*
 * Starts annotation collection. The shared DEFAULT instance answers every query as empty.
 * withAnnotation returns a new SingleAnnotationHolder and leaves this object unchanged, so DEFAULT
 * can be reused.
 */
package unnamed;

import java.lang.annotation.Annotation;

/**
 * The empty annotation collector: it holds nothing, and adding an annotation yields a
 * SingleAnnotationHolder with it.
 */
public final class AnnotationSet extends JsonMerger {
    public static final AnnotationSet DEFAULT = new AnnotationSet();

    @Override
    public final JsonMerger withAnnotation(Annotation annotation) {
        // The annotation is stored under its annotationType(), which later lookups by class
        // compare against.
        SingleAnnotationHolder holder = new SingleAnnotationHolder();
        holder.type = annotation.annotationType();
        holder.annotation = annotation;
        return holder;
    }

    @Override
    public final TaggedHolder toMap() {
        return new TaggedHolder((byte) 7, false);
    }

    @Override
    public final AnnotationHolder toEntryArray() {
        return NullAccessProvider.EMPTY_ANNOTATIONS;
    }

    @Override
    public final boolean matches(Annotation annotation) {
        // The set holds nothing, so no annotation can match.
        return false;
    }
}
