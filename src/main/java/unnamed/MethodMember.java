package unnamed;

/**
 * A property member that is a creator parameter (jackson's AnnotatedParameter); ResolvedProperty
 * only tests for it.
 */
public abstract class MethodMember extends Member {
}
