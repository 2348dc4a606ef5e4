package unnamed;

/**
 * Jackson's JsonSerializer as type maps and property writers hold it (nothing is serialized
 * through it here).
 */
public abstract class Sink {
}
