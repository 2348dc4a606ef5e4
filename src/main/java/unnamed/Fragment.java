package unnamed;

/**
 * A fragment: a part of an activity's user interface with its own life. FragmentFactory makes
 * them by class name, so subclasses keep a public constructor without arguments.
 */
public class Fragment {
    public Fragment() {
    }
}
