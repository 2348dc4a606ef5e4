package unnamed;

import java.lang.reflect.Type;

/**
 * Jackson's TypeResolutionContext: resolves a member's declared type in the context of the
 * class that declares it.
 */
public interface TypeResolver {
    AnnotationMap resolve(Type type);
}
