package unnamed;

/**
 * Jackson's JsonInclude.Value: which values of a property, and of its contents, are written,
 * with optional filter classes.
 */
public final class Inclusion {
    public final InclusionMode valueInclusion;
    public final InclusionMode contentInclusion;
    public final Class valueFilter;
    public final Class contentFilter;

    public Inclusion(InclusionMode valueInclusion, InclusionMode contentInclusion, Class valueFilter, Class contentFilter) {
        this.valueInclusion = valueInclusion;
        this.contentInclusion = contentInclusion;
        this.valueFilter = valueFilter;
        this.contentFilter = contentFilter;
    }
}
