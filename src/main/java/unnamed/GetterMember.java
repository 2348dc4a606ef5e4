package unnamed;

/**
 * A property member read directly rather than through a method (jackson's AnnotatedField);
 * ResolvedProperty only tests for it.
 */
public abstract class GetterMember extends Member {
}
