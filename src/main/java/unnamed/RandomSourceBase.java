package unnamed;

import java.util.Random;

/**
 * Base of a random source backed by a Java Random (Kotlin's AbstractPlatformRandom); the subclass
 * says which Random.
 */
public abstract class RandomSourceBase {
    /**
     * The int argument is ignored; RandomBase passes 0.
     */
    public RandomSourceBase(int kind) {
    }

    public abstract Random newRandom();
}
