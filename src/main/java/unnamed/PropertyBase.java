package unnamed;

import java.util.Iterator;

/**
 * Jackson's BeanPropertyDefinition: one logical property of a type and the members behind it.
 */
public abstract class PropertyBase {
    /**
     * Inclusion that leaves every choice to the defaults.
     */
    public static final Inclusion DEFAULT_INCLUSION = new Inclusion(InclusionMode.USE_DEFAULTS, InclusionMode.USE_DEFAULTS, null, null);

    public abstract String getName();

    public abstract PropertyName getPropertyName();

    public abstract boolean hasName(PropertyName name);

    public abstract Metadata getMetadata();

    public abstract AnnotationMap getPrimaryType();

    public abstract Class getRawPrimaryType();

    public abstract FieldMember getField();

    public abstract FieldMember getSetter();

    public abstract boolean hasSetter();

    public abstract GetterMember getGetterMember();

    public abstract boolean hasGetterMember();

    public abstract MethodMember getMethodMember();

    public abstract boolean hasMethodMember();

    public abstract Iterator getMethodMembers();

    public abstract Inclusion getInclusion();
}
