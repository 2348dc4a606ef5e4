/*
 * Resolves a member through the owner's introspector, using the kind byte to pick the lookup.
 */
package unnamed;

public final class Resolver {
    public final byte kind;
    public final Owner owner;

    public Resolver(Owner owner, byte b) {
        this.kind = b;
        this.owner = owner;
    }

    public Object resolve(Member member) {
        byte kind = this.kind;
        Owner owner = this.owner;
        switch (kind) {
            case 0:
                return owner.context.resolveDirect(member);
            case 1:
                return owner.context.resolveOrDefault(member);
            case 2:
                return owner.context.resolveLazy(member);
            // Kinds other than 0 to 2 look up a key for the member and resolve with it; they
            // return null when no key exists.
            default:
                AnnotationIntrospector context = owner.context;
                ObjectIdSpec key = context.findKey(member);
                return key != null ? context.resolveKey(member, key) : key;
        }
    }
}
