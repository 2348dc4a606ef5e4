package unnamed;

/**
 * Makes fragments by class name.
 */
public class FragmentFactory {
    public FragmentFactory() {
    }

    /**
     * Loads the class without initialising it.
     */
    public static Class loadFragmentClass(ClassLoader loader, String className) throws ClassNotFoundException {
        return Class.forName(className, false, loader);
    }

    /**
     * Makes a fragment of the named class through its public constructor without arguments.
     */
    public Fragment instantiate(String className) {
        try {
            Class cls = loadFragmentClass(FragmentFactory.class.getClassLoader(), className);
            return (Fragment) cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot make fragment " + className
                    + ": it needs to be a public Fragment class with a public constructor without arguments", e);
        }
    }
}
