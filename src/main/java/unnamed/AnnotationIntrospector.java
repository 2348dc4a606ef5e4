package unnamed;

/**
 * Jackson's AnnotationIntrospector at its base: it reads no annotations, so every lookup answers
 * null, and resolveKey keeps the id info it is given.
 */
public class AnnotationIntrospector {
    public Object resolveDirect(Member member) {
        return null;
    }

    public Object resolveOrDefault(Member member) {
        return null;
    }

    public Object resolveLazy(Member member) {
        return null;
    }

    public ObjectIdSpec findKey(Member member) {
        return null;
    }

    public ObjectIdSpec resolveKey(Member member, ObjectIdSpec key) {
        return key;
    }
}
