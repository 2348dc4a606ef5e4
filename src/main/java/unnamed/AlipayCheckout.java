/*
 * Runs one Alipay app payment for a trade number, end to end. It asks the account client for a
 * checkout, checks that the returned order string is well formed and signed for this trade, and
 * checks that the account and activity are still valid. It then hands the order string to the
 * Alipay PayTask and returns the SDK status. The busy flag lets only one pay call run at a time; a
 * second concurrent call reports PAYMENT_BUSY and returns null.
 */
package unnamed;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝原生收银台门面。
 */
public final class AlipayCheckout {

    /**
     * Supplies the account status (billing email) and the server-side checkout request.
     */
    public final AccountManager client;
    /**
     * Supplies the activity that the Alipay PayTask is shown in.
     */
    public final SessionCloser activityProvider;
    /**
     * Set by the call that wins the compareAndSet and cleared in its finally block, so a rejected
     * concurrent call never clears another call's flag.
     */
    public final AtomicBoolean busy = new AtomicBoolean(false);

    public AlipayCheckout(AccountManager client, SessionCloser activityProvider) {
        this.client = client;
        this.activityProvider = activityProvider;
    }

    /**
     * Returns null when the user has not opted in or a payment is already running; otherwise
     * returns a JSON object holding the trade number and sdkStatus, or throws TransferException
     * when validation fails.
     */
    public JSONObject pay(String tradeNo, boolean userOptedIn) throws IOException, NoSuchAlgorithmException, JSONException, TransferException {
        String billingEmail;

        if (!userOptedIn) {
            ErrorReporter.report("PAYMENT_CONSENT", "");
            return null;
        }
        if (!busy.compareAndSet(false, true)) {
            ErrorReporter.report("PAYMENT_BUSY", "支付正在进行，请勿重复提交。");
            return null;
        }
        try {
            // The email is taken before any network work and compared again just before launching
            // the SDK, so a change of account in between aborts the payment.
            billingEmail = client.status().optString("email");
            JSONObject checkout = client.paymentRequest("checkout", SyncUtils.buildJsonObject(new KeyValuePair("", tradeNo)));
            if (!Check.equal(checkout.optString("mode"), "production")) {
                throw new TransferException("PAYMENT_CONFIG", "当前仅支持正式支付宝收银台。");
            }
            String orderString = checkout.getString("orderString");
            int length = orderString.length();
            // Only order strings of 1 to 32768 characters, both ends included, are parsed;
            // anything else falls through to the PAYMENT_RESPONSE error in the else branch.
            if (length >= 1 && length <= 32768) {
                Iterable segments = PathUtils.split(orderString, new char[]{}, 6);
                ArrayList parts = new ArrayList<>(CollectionSizing.sizeOf(segments));
                for (String part : (Iterable<String>) segments) {
                    List kv = PathUtils.split(part, new char[]{}, 2);
                    // Each segment must split into exactly a key and a value; a segment without a
                    // separator fails the whole response.
                    if (kv.size() != 2) {
                        throw new TransferException("PAYMENT_RESPONSE", "");
                    }
                    // Keys and values are URL-decoded as UTF-8 before comparison, so encoded and
                    // plain forms compare the same.
                    String key = URLDecoder.decode((String) kv.get(0), "UTF-8");
                    String value = URLDecoder.decode((String) kv.get(1), "UTF-8");
                    parts.add(new KeyValuePair(key, value));
                }
                ArrayList keys = new ArrayList<>(CollectionSizing.sizeOf(parts));
                for (Object part : parts) {
                    keys.add((String) ((KeyValuePair) part).first);
                }
                // A key that appears twice makes the de-duplicated key list shorter than the part
                // list, and the response is rejected instead of letting the map keep one of the
                // two values.
                boolean hasValidKeys = ByteArrays.asList(new LinkedHashSet<>(keys)).size() == parts.size();
                if (!hasValidKeys) {
                    throw new TransferException("PAYMENT_RESPONSE", "");
                }
                Map signed = MapUtils.toMap(parts);
                String bizContent = (String) signed.get("biz_content");
                // A missing biz_content is parsed as an empty object, so its field checks then
                // fail instead of throwing a null error.
                JSONObject signedBiz = new JSONObject(bizContent != null ? bizContent : "{}");
                // The signed fields must agree with the checkout response and the requested trade:
                // method, RSA2 sign type, a non-blank sign, app id, seller id, product code and
                // out_trade_no.
                boolean bizValid = Check.equal(signed.get("method"), "alipay.trade.app.pay")
                        && Check.equal(signed.get("sign_type"), "RSA2")
                        && Check.equal(signed.get("app_id"), checkout.getString("appId"))
                        && signed.get("sign") != null
                        && !PathUtils.isBlank((CharSequence) signed.get("sign"))
                        && Check.equal(signedBiz.optString("out_trade_no"), tradeNo)
                        && Check.equal(signedBiz.optString("product_code"), "QUICK_MSECURITY_PAY")
                        && Check.equal(signedBiz.optString("seller_id"), checkout.getString("sellerId"));
                if (!bizValid) {
                    throw new TransferException("PAYMENT_RESPONSE", "支付订单与当前购买不一致。");
                }
                if (!(!PathUtils.isBlank(billingEmail) && billingEmail.equals(client.status().optString("email")))) {
                    throw new TransferException("SESSION_EXPIRED", "账号已改变，请重新打开订单。");
                }
                Activity activity = activityProvider.holder.activity;
                // A finishing or destroyed activity cannot host the Alipay UI, so the user is
                // asked to return to the app instead.
                if (!(!activity.isFinishing() && !activity.isDestroyed())) {
                    throw new TransferException("PAYMENT_ACTIVITY", "请回到应用重新打开订单。");
                }
                String sdkStatus;
                try {
                    // payV2 blocks until the Alipay flow ends, so pay must run off the main
                    // thread; any exception from the SDK is treated as a missing status.
                    sdkStatus = (String) new PayTask(activity).payV2(orderString, true).get("resultStatus");
                } catch (Exception e) {
                    sdkStatus = null;
                }
                // Status codes listed below are passed back as returned; any other value,
                // including a null status, is reported as "unknown".
                switch (sdkStatus != null ? sdkStatus : "unknown") {
                    case "6001":
                    case "6002":
                    case "6004":
                    case "5000":
                    case "4000":
                    case "8000":
                    case "9000":
                        return SyncUtils.buildJsonObject(new KeyValuePair("", tradeNo), new KeyValuePair("sdkStatus", sdkStatus));
                    default:
                        return SyncUtils.buildJsonObject(new KeyValuePair("", tradeNo), new KeyValuePair("sdkStatus", "unknown"));
                }
            } else {
                throw new TransferException("PAYMENT_RESPONSE", "");
            }
        } finally {
            // Runs on every exit after the flag was taken, including exceptions, so a failed
            // payment never leaves the checkout locked.
            busy.set(false);
        }
    }
}
