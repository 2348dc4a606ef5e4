package unnamed;

import java.util.List;

import org.json.JSONObject;

/**
 * Store edit that removes the listed plans' order intents of one account (keyed by the SHA-256
 * hex of its e-mail), and the account's entry once it is empty. kind is the lambda's tag and is
 * not read.
 */
public final class PaymentIntentsEdit implements Function {
    public final String ownerHash;
    public final List plans;
    public final byte kind;

    public PaymentIntentsEdit(String ownerHash, List plans, byte kind) {
        this.ownerHash = ownerHash;
        this.plans = plans;
        this.kind = kind;
    }

    @Override
    public Object apply(Object input) {
        JSONObject intents = ((JSONObject) input).optJSONObject("paymentIntents");
        JSONObject owned = intents != null ? intents.optJSONObject(ownerHash) : null;
        if (owned != null) {
            for (Object plan : plans) {
                owned.remove((String) plan);
            }
            if (owned.length() == 0) {
                intents.remove(ownerHash);
            }
        }
        return Unit.INSTANCE;
    }
}
