package unnamed;

/**
 * Jackson's AnnotatedMember: a field, method or constructor seen as part of a type.
 */
public abstract class Member {
    public abstract Class getRawType();

    public abstract AnnotationMap getType();
}
