package unnamed;

/**
 * What a process handle sends its input through, once one is assigned.
 */
public interface Sender {
}
