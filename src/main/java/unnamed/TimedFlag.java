/*
 * Holds a mutable on/off flag together with a long timestamp.
 */
package unnamed;

public final class TimedFlag
{
    public boolean active;

    public long timestamp;
}
