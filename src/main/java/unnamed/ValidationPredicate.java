/*
 * A Predicate whose test depends on variant: 0 and 1 accept non-null HostKey and byte array
 * values, and any other variant checks a pair of creator method and mode.
 */
package unnamed;

import com.jcraft.jsch.HostKey;

import java.util.Objects;
import java.util.function.Predicate;

public final class ValidationPredicate implements Predicate {
    public final byte variant;

    public ValidationPredicate(byte variant) {
        this.variant = variant;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.variant) {
            case 0:
                return Objects.nonNull((HostKey) obj);
            case 1:
                return Objects.nonNull((byte[]) obj);
            default:
                KeyValuePair params = (KeyValuePair) obj;
                // Rejects only a one-parameter method taking String whose mode is not PROPERTIES.
                return ((FieldMember) params.first).method.getParameterCount() != 1
                        || ((FieldMember) params.first).getRawParameterType(0) != String.class
                        || params.second == JsonCreatorMode.PROPERTIES;
        }
    }
}
