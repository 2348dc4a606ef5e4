package unnamed;

import java.lang.reflect.Executable;

/**
 * A method or constructor whose access checks have been dealt with, ready to be called.
 */
public final class ReflectiveMemberAccessor implements MemberAccessor {
    public final Executable member;

    public ReflectiveMemberAccessor(Executable member) {
        this.member = member;
    }
}
