/*
 * Describes one property backed by a single member, with its name, metadata and inclusion setting.
 * create turns an inclusion mode into an Inclusion before constructing. The accessors classify the
 * member by its runtime type: a FieldMember counts as a field or as a setter depending on how many
 * parameters its method takes. A null member gives Object and empty annotations instead of
 * failing.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;

public final class ResolvedProperty extends PropertyBase
{
    public final PropertyName propertyName;

    public final Metadata metadata;

    public final Member member;

    public final Inclusion inclusion;

    public final static int NO_FLAGS = 0;

    /*
    /**********************************************************************
    /* Life-cycle
    /**********************************************************************
     */

    public ResolvedProperty(MapperConfig config, Member member,
            PropertyName name, Metadata metadata, Inclusion inclusion)
    {
        this.member = member;
        propertyName = name;
        // Null metadata is replaced with Metadata.DEFAULT, so getMetadata never returns null.
        this.metadata = (metadata == null) ? Metadata.DEFAULT : metadata;
        this.inclusion = inclusion;
    }

    public static ResolvedProperty create(
            FlagUtils intr, Member member,
            PropertyName name, Metadata metadata,
            InclusionMode inclusionMode)
    {
        Inclusion inclusion;

        // If value not passed, assume "use defaults"
        if (inclusionMode == null) {
            // A null mode and USE_DEFAULTS both share DEFAULT_INCLUSION. Any other mode gets a new
            // Inclusion that sets only the mode.
            inclusion = DEFAULT_INCLUSION;
        } else {
            if (inclusionMode == InclusionMode.USE_DEFAULTS) {
                inclusion = DEFAULT_INCLUSION;
            } else {
                inclusion = new Inclusion(inclusionMode, null, null, null);
            }
        }
        return new ResolvedProperty(intr.getConfig(),
                member, name, metadata, inclusion);
    }

    @Override
    public AnnotationMap getPrimaryType() {
        // With no member, this returns empty annotations rather than null.
        return (member == null) ? EmptyAnnotations.empty() : member.getType();
    }

    @Override
    public PropertyName getPropertyName() { return propertyName; }

    @Override
    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean hasName(PropertyName name) {
        // The name must be non-null at construction, because equals is called on it here.
        return propertyName.equals(name);
    }

    @Override
    public Class getRawPrimaryType() {
        // Object.class stands in for the type when there is no member.
        return (member == null) ? Object.class : member.getRawType();
    }

    // A member without parameters reads the value
    @Override
    public FieldMember getField() {
        // A FieldMember whose method takes two or more parameters is returned by neither getField
        // nor getSetter.
        if ((member instanceof FieldMember) &&
                ((FieldMember) member).method.getParameterCount() == 0) {
            return (FieldMember) member;
        }
        return null;
    }

    // A member with one parameter writes the value
    @Override
    public FieldMember getSetter() {
        if ((member instanceof FieldMember) &&
                (((FieldMember) member).method.getParameterCount() == 1)) {
            return (FieldMember) member;
        }
        return null;
    }

    @Override
    public GetterMember getGetterMember() {
        if ((member instanceof GetterMember)) {
            return (GetterMember) member;
        }
        return null;
    }

    @Override
    public MethodMember getMethodMember() {
        if ((member instanceof MethodMember)) {
            return (MethodMember) member;
        }
        return null;
    }

    @Override
    public Inclusion getInclusion() {
        return inclusion;
    }

    @Override
    public boolean hasMethodMember() { return member instanceof MethodMember; }

    @Override
    public boolean hasGetterMember() {
        return member instanceof GetterMember;
    }

    @Override
    public boolean hasSetter() {
        // Defined through getSetter, so the one-parameter rule lives in one place.
        return getSetter() != null;
    }

    @Override
    public String getName() {
        return propertyName.value;
    }

    @Override
    public Iterator getMethodMembers()
    {
        // The iterator yields at most one element: the member when it is a MethodMember, otherwise
        // nothing.
        MethodMember getter = getMethodMember();
        if (getter == null) {
            return EmptyIterators.EMPTY_ITERATOR;
        }
        return Collections.singleton(getter).iterator();
    }
}
