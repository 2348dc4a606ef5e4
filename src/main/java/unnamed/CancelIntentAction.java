/*
 * Applies one edit, chosen by mode, to a JSON state object holding cancel intents per account and
 * order. Mode 0 marks an order under an account key, creating the nested maps as needed, and mode
 * 1 removes that mark while leaving missing maps alone. The default mode first checks that the
 * given email matches the session email stored in the state, then keys the mark by the email's
 * hash and caps each account's entries. Success returns Unit.INSTANCE, while a refused
 * default-mode mark reports an error and returns null.
 */
package unnamed;

import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public final class CancelIntentAction implements Function {

    /**
     * Selects the branch in apply: 0 adds, 1 removes, and any other value runs the checked, hashed
     * add.
     */
    public final byte mode;
    public final String accountEmail;
    public final String orderId;

    public CancelIntentAction(String accountEmail, String orderId, byte mode) {
        this.mode = mode;
        this.accountEmail = accountEmail;
        this.orderId = orderId;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            Unit unit = Unit.INSTANCE;
            String orderId = this.orderId;
            String accountEmail = this.accountEmail;
            // The argument must be a JSONObject and is edited in place, so callers see the changes
            // without a returned copy.
            JSONObject localOut = (JSONObject) obj;
            switch (mode) {
                case 0: {
                    JSONObject cancelMap = localOut.optJSONObject("paymentCancelIntents");
                    if (cancelMap == null) {
                        cancelMap = new JSONObject();
                        localOut.put("paymentCancelIntents", cancelMap);
                    }
                    JSONObject accountMap = cancelMap.optJSONObject(accountEmail);
                    if (accountMap == null) {
                        accountMap = new JSONObject();
                        cancelMap.put(accountEmail, accountMap);
                    }
                    // Modes 0 and 1 are given the owner's hex hash, the key that the default mode
                    // computes from the email it is given.
                    accountMap.put(orderId, true);
                    return unit;
                }
                case 1:
                    JSONObject cancelOnlyMap = localOut.optJSONObject("paymentCancelIntents");
                    // Removal creates nothing: an absent top map or account map makes this a no-op
                    // that still returns Unit.
                    if (cancelOnlyMap != null) {
                        JSONObject cancelOnlyAccountMap = cancelOnlyMap.optJSONObject(accountEmail);
                        if (cancelOnlyAccountMap != null) {
                            cancelOnlyAccountMap.remove(orderId);
                        }
                    }
                    return unit;
                default:
                    JSONObject sessionAccount = localOut.optJSONObject("account");
                    String currentEmail;
                    if (sessionAccount == null) {
                        currentEmail = null;
                    } else {
                        JSONObject sessionObj = sessionAccount.optJSONObject("session");
                        // A missing account or session object leaves currentEmail null.
                        currentEmail = sessionObj == null ? null : sessionObj.optString("email");
                    }
                    // A blank accountEmail fails before any comparison, so it always ends in the
                    // SESSION_EXPIRED report below.
                    boolean emailMatches = !PathUtils.isBlank(accountEmail) && Check.areEqual(currentEmail, accountEmail);
                    String accountHash = null;
                    if (emailMatches) {
                        // Entries are keyed by the hex SHA-256 of the account email
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        byte[] emailBytes = accountEmail.getBytes(Charsets.UTF_8);
                        byte[] hashBytes = digest.digest(emailBytes);
                        StringBuilder hexBuilder = new StringBuilder();
                        hexBuilder.append("");
                        int index = 0;
                        for (byte b : hashBytes) {
                            index++;
                            if (index > 1) {
                                hexBuilder.append("");
                            }
                            // Each digest byte becomes two lowercase hex digits, so the 32-byte
                            // SHA-256 output yields a 64-character key.
                            String str = String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
                            hexBuilder.append(str);
                        }
                        hexBuilder.append("");
                        String hashStr = hexBuilder.toString();
                        JSONObject cancelMap = localOut.optJSONObject("paymentCancelIntents");
                        if (cancelMap == null) {
                            cancelMap = new JSONObject();
                            localOut.put("paymentCancelIntents", cancelMap);
                        }
                        JSONObject accountMap = cancelMap.optJSONObject(hashStr);
                        if (accountMap == null) {
                            accountMap = new JSONObject();
                            cancelMap.put(hashStr, accountMap);
                        }
                        // At most 32 distinct pending orders per account; re-marking an existing one is always allowed
                        boolean hasRoom = accountMap.has(orderId) || accountMap.length() < 32;
                        accountHash = hashStr;
                        if (hasRoom) {
                            accountMap.put(orderId, true);
                            return unit;
                        }
                    }
                    // accountHash is set only when the email matched but the account was full,
                    // which separates PAYMENT_REVIEW from the SESSION_EXPIRED case of a mismatched
                    // or blank email.
                    if (accountHash != null) {
                        ErrorReporter.report("PAYMENT_REVIEW", "待核实的取消订单过多，请先核实原订单。");
                    } else {
                        ErrorReporter.report("SESSION_EXPIRED", "账号已改变，请重新打开订单。");
                    }
                    return null;
            }
        } catch (Throwable thrown) {
            // Wrapping the call in throw lets the compiler treat this path as ending, and the
            // original exception, checked or not, propagates unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the JSON and digest calls without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
