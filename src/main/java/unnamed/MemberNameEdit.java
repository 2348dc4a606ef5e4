package unnamed;

import org.json.JSONObject;

/**
 * Store edit that records the confirmed member name in account.session; kind is the lambda's tag
 * and is not read.
 */
public final class MemberNameEdit implements Function {
    public final String memberName;
    public final byte kind;

    public MemberNameEdit(String memberName, byte kind) {
        this.memberName = memberName;
        this.kind = kind;
    }

    @Override
    public Object apply(Object input) {
        try {
            JSONObject state = (JSONObject) input;
            state.getJSONObject("account").getJSONObject("session").put("memberName", memberName);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the checked JSON exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
