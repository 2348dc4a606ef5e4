package unnamed;

/**
 * Jackson's MixInResolver: names the mix-in class whose annotations are added to a target.
 */
public interface MixInResolver {
    /**
     * The mix-in for target, or null when it has none.
     */
    Class findMixIn(Class target);
}
