/*
 * Lookup of one annotation: value is returned only for the exact class stored in type.
 */
package unnamed;

import java.lang.annotation.Annotation;

/**
 * An annotation set holding exactly one annotation.
 */
public final class OneAnnotationLookup implements AnnotationHolder {
    public Class type;
    public Annotation value;

    @Override
    public Annotation getAnnotation(Class annotationClass) {
        // Compared by identity, so subclasses or interfaces of type never match.
        return annotationClass == type ? value : null;
    }

    @Override
    public int size() {
        return 1;
    }
}
