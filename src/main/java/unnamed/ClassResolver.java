package unnamed;

/**
 * Maps a class to the class to use in its place, or null for none.
 */
public interface ClassResolver {
    Class resolveClass(Class cls);
}
