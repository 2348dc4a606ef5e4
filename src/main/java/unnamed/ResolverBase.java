package unnamed;

import java.lang.annotation.Annotation;

/**
 * Jackson's member collector base: the introspector in use, shared empty values, and the
 * merging of annotations into a JsonMerger (a later annotation of a type replaces an earlier one).
 */
public abstract class ResolverBase {
    public static final TaggedHolder[] EMPTY_CACHES = new TaggedHolder[0];
    public static final Annotation[] NO_ANNOTATIONS = new Annotation[0];

    public final AnnotationIntrospector context;

    protected ResolverBase(AnnotationIntrospector context) {
        this.context = context;
    }

    protected final JsonMerger collectAnnotations(Annotation[] annotations) {
        return mergeAnnotations(AnnotationSet.DEFAULT, annotations);
    }

    protected final JsonMerger mergeAnnotations(JsonMerger merger, Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            merger = merger.withAnnotation(annotation);
        }
        return merger;
    }
}
