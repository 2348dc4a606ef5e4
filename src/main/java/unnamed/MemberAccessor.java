package unnamed;

/**
 * A member made ready for reflective calls (see NullAccessProvider.makeAccessible).
 */
public interface MemberAccessor {
}
