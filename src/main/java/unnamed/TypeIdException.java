package unnamed;

/**
 * Jackson's InvalidTypeIdException: a type id named no known subtype. location is where the id
 * was read (0 when unknown).
 */
public class TypeIdException extends BaseException {
    public final Generator generator;
    public final int location;

    public TypeIdException(Generator generator, String message, int location) {
        super(message, null);
        this.generator = generator;
        this.location = location;
    }
}
