package unnamed;

/**
 * Marker class meaning "no converter" where an annotation must name one.
 */
public abstract class NoConverter implements Converter {
}
