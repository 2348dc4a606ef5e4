package unnamed;

/**
 * MutableCreationExtras: creation extras that start as a copy of others and may be added to.
 */
public final class Extras extends ExtrasBase {
    public Extras(ExtrasBase initial) {
        map.putAll(initial.map);
    }
}
