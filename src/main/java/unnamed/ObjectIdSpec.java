package unnamed;

/**
 * Jackson's ObjectIdInfo: the id generator and resolver classes a type uses, and the scope its
 * ids are unique in.
 */
public final class ObjectIdSpec {
    public final Class generatorType;
    public final Class resolverType;
    public final Class scope;

    public ObjectIdSpec(Class generatorType, Class resolverType, Class scope) {
        this.generatorType = generatorType;
        this.resolverType = resolverType;
        this.scope = scope;
    }
}
