/*
 * A lookup compares the requested class by identity with type1 and then type2. It returns the
 * matching annotation, or null when neither matches, and size is always 2.
 */
package unnamed;

import java.lang.annotation.Annotation;

/**
 * An annotation set holding exactly two annotations of different types.
 */
public final class AnnotationPairHolder implements AnnotationHolder {
    public final Class type1;
    public final Annotation value1;
    public final Class type2;
    public final Annotation value2;

    public AnnotationPairHolder(Class type1, Annotation value1, Class type2, Annotation value2) {
        this.type1 = type1;
        this.value1 = value1;
        this.type2 = type2;
        this.value2 = value2;
    }

    @Override
    public Annotation getAnnotation(Class annotationClass) {
        // If both types were the same class, this first branch would win and value2 could never be
        // returned.
        if (annotationClass == type1) {
            return value1;
        }
        if (annotationClass == type2) {
            return value2;
        }
        return null;
    }

    @Override
    public int size() {
        return 2;
    }
}
