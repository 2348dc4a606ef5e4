/*
 * Two feature flags, each owning one bit of an int mask, both off by default with a default mask
 * of 0.
 */
package unnamed;

public enum ToggleFeature implements Selector
{
    READ_ENUM_KEYS_USING_INDEX, 
    WRITE_ENUMS_TO_LOWERCASE;
    
    public final int mask;
    
    private ToggleFeature() {
        this.mask = 1 << this.ordinal();
    }
    
    @Override
    public final int getDefaultMask() {
        return 0;
    }
    
    @Override
    public final int getMask() {
        return this.mask;
    }
    
    @Override
    public final boolean isEnabledByDefault() {
        return false;
    }
    
    @Override
    public final boolean isEnabledIn(final int n) {
        // Bits come from ordinals, 1 and 2, so a mask of 3 enables both and 2 enables only
        // WRITE_ENUMS_TO_LOWERCASE.
        return (this.mask & n) != 0x0;
    }
}
