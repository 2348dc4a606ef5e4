package unnamed;

import java.io.Serializable;

/**
 * Gives a transfer's hashing steps their progress callback: for a file of size bytes named name,
 * a function that takes the bytes hashed so far and reports the verification. Like Kotlin's
 * function objects it is serializable.
 */
public interface ChecksumSource extends Serializable {
    Function algorithmFor(long size, String name);
}
