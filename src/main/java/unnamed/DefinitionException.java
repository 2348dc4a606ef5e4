package unnamed;

/**
 * Jackson's InvalidDefinitionException: a type or its annotations are defined wrongly, found
 * while the generator was writing.
 */
public class DefinitionException extends BaseException {
    public final Generator generator;

    public DefinitionException(Generator generator, String message) {
        super(message, null);
        this.generator = generator;
    }
}
