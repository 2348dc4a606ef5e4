/*
 * Random source base that passes 0 to its superclass and returns the calling thread's
 * ThreadLocalRandom.
 */
package unnamed;

import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public abstract class RandomBase extends RandomSourceBase {
	public Random newRandom() {
		var random = ThreadLocalRandom.current();
		Objects.requireNonNull(random);
		return random;
	}

	public RandomBase() {
		super(0);
	}
}
