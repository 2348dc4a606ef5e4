package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;

/**
 * A constructor whose annotations and parameter count are read lazily and cached here: the
 * arrays stay null and paramCount stays -1 until first needed.
 */
public final class MemberInfo {
    public final Constructor member;
    public int paramCount = -1;
    public Annotation[] annotations;
    public Annotation[][] paramAnnotations;

    public MemberInfo(Constructor member) {
        this.member = member;
    }
}
