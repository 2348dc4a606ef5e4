package unnamed;

import java.lang.annotation.Annotation;

/**
 * Jackson's Annotations: a read-only set of annotations, keyed by annotation type.
 */
public interface AnnotationHolder {
    /**
     * The annotation of that type, or null.
     */
    Annotation getAnnotation(Class annotationClass);

    int size();
}
