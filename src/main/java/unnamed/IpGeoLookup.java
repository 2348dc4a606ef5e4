/*
 * Looks up the country of a public IP address over HTTP through one shared client, and keeps
 * recent answers in a small shared cache. resolveAddress accepts only literal IPv4 or IPv6 text.
 * fetchCountry rejects local and special-purpose ranges, then returns a cached record if it is
 * younger than five minutes. Otherwise it requests the service, reads at most 64 KiB of JSON, and
 * passes it to buildRecord, which checks the echoed IP and normalizes the country code. Callers
 * always receive copies, never the cached objects.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IpGeoLookup {
    /**
     * Built once in the static initializer with a 3 s connect timeout, a 4 s read timeout and a 5
     * s ping interval, and with neither kind of redirect followed.
     */
    public static final HttpClient httpClient;
    /**
     * Maps the caller's input string to its record, in insertion order, so the first key is the
     * oldest inserted. Every access synchronizes on the map itself.
     */
    public static final LinkedHashMap ipCache;

    static {
        ClientBuilder builder = new ClientBuilder();
        TimeUnit.SECONDS.getClass();
        builder.connectTimeout = TimeZones.toMillis(3L);
        TimeUnit.SECONDS.getClass();
        builder.readTimeout = TimeZones.toMillis(4L);
        TimeUnit.SECONDS.getClass();
        builder.pingInterval = TimeZones.toMillis(5L);
        builder.followSslRedirects = false;
        builder.followRedirects = false;
        httpClient = new HttpClient(builder);
        ipCache = new LinkedHashMap();
    }

    public static InetAddress resolveAddress(String ip) throws UnknownHostException {
        boolean isLiteral = false;
        if (ip.length() <= 45 && Pattern.compile("[0-9a-fA-F:.]+").matcher(ip).matches()) {
            if (PathUtils.containsChar(ip, ':') || Pattern.compile("[0-9]+(?:\\.[0-9]+){3}").matcher(ip).matches()) {
                isLiteral = true;
            }
        }
        if (isLiteral) {
            InetAddress byName = InetAddress.getByName(ip);
            byName.getClass();
            return byName;
        }
        // Non-literal input is reported under IP_INVALID, and the method then returns null.
        ErrorReporter.report("IP_INVALID", "IP 地址无效。");
        return null;
    }

    public static JSONObject fetchCountry(String ip) throws IOException, JSONException, TransferException {
        InetAddress resolveAddress = resolveAddress(ip);
        // Starts true and is cleared by any of the local or reserved range checks below.
        boolean isPublic = true;
        if (!resolveAddress.isAnyLocalAddress() && !resolveAddress.isLoopbackAddress() && !resolveAddress.isLinkLocalAddress() && !resolveAddress.isSiteLocalAddress() && !resolveAddress.isMulticastAddress()) {
            byte[] address = resolveAddress.getAddress();
            address.getClass();
            // Bytes are widened to unsigned values 0..255, so a stored byte of -64 is compared as
            // 192.
            ArrayList arrayList = new ArrayList(address.length);
            for (byte b : address) {
                arrayList.add(Integer.valueOf(b & 255));
            }
            if (arrayList.size() == 4) {
                // reserved, shared, documentation and benchmark IPv4 ranges
                if (((Number) arrayList.get(0)).intValue() == 0 || ((Number) arrayList.get(0)).intValue() >= 224
                        || (((Number) arrayList.get(0)).intValue() == 100 && 64 <= ((Number) arrayList.get(1)).intValue() && ((Number) arrayList.get(1)).intValue() < 128)
                        || (((Number) arrayList.get(0)).intValue() == 192 && ((Number) arrayList.get(1)).intValue() == 0 && ListUtil.asList(new Integer[]{0, 2}).contains(arrayList.get(2)))
                        || (((Number) arrayList.get(0)).intValue() == 198 && ((18 <= ((Number) arrayList.get(1)).intValue() && ((Number) arrayList.get(1)).intValue() < 20) || (((Number) arrayList.get(1)).intValue() == 51 && ((Number) arrayList.get(2)).intValue() == 100)))
                        || (((Number) arrayList.get(0)).intValue() == 203 && ((Number) arrayList.get(1)).intValue() == 0 && ((Number) arrayList.get(2)).intValue() == 113)) {
                    isPublic = false;
                }
            } else {
                // only 2000::/3, without the documentation, Teredo, 6to4 and 3fff::/20 ranges
                if (32 > ((Number) arrayList.get(0)).intValue() || ((Number) arrayList.get(0)).intValue() >= 64
                        || (((Number) arrayList.get(0)).intValue() == 32 && ((Number) arrayList.get(1)).intValue() == 1
                                && ((((Number) arrayList.get(2)).intValue() == 13 && ((Number) arrayList.get(3)).intValue() == 184)
                                        || (((Number) arrayList.get(2)).intValue() == 0 && ((Number) arrayList.get(3)).intValue() == 0)))
                        || (((Number) arrayList.get(0)).intValue() == 32 && ((Number) arrayList.get(1)).intValue() == 2)
                        || (((Number) arrayList.get(0)).intValue() == 63 && ((Number) arrayList.get(1)).intValue() == 255)) {
                    // For example, 2001:db8:: arrives as bytes 32, 1, 13, 184 and is excluded.
                    // 2001:0000:: (32, 1, 0, 0), any 2002:: address and 3fff:: (63, 255) are also
                    // rejected.
                    isPublic = false;
                }
            }
        } else {
            // Wildcard, loopback, link-local, site-local and multicast addresses all end up here
            // without the byte checks.
            isPublic = false;
        }
        if (isPublic) {
            LinkedHashMap linkedHashMap = ipCache;
            synchronized (linkedHashMap) {
                // A hit counts only if less than 300000 ms (five minutes) have passed since
                // receivedAt. Stale entries stay in the map until the same key is stored again,
                // and re-storing a key leaves its eviction position unchanged.
                JSONObject jSONObject = (JSONObject) linkedHashMap.get(ip);
                if (jSONObject != null && System.currentTimeMillis() - jSONObject.getLong("receivedAt") < 300000) {
                    return new JSONObject(jSONObject.toString());
                }
            }
            // The address text is appended directly to the base URL taken from the system
            // property.
            RequestBuilder requestBuilder = new RequestBuilder();
            // The input has passed the literal check, so only hex digits, colons and dots reach
            // the URL path.
            // The system property ipquery.baseUrl may point the lookup at another service.
            requestBuilder.url(System.getProperty("ipquery.baseUrl", "https://api.ipquery.io/") + ip);
            requestBuilder.header("Accept", "application/json");
            requestBuilder.header("User-Agent", "UP-Shell-IP-query/1.0");
            WebBridge request = new WebBridge(requestBuilder);
            HttpClient client = httpClient;
            client.getClass();
            // The call is synchronous. From here on, the response must be closed on every path: by
            // closeWith when something fails, or at the close call after the try block.
            Response response = new Call(client, request).execute();
            JSONObject record;
            try {
                if (!response.successful) {
                    throw new TransferException("IP_HTTP", "IP 归属地暂时不可用，请稍后重试。");
                }
                ResponseBody responseBody = response.body;
                if (responseBody == null) {
                    throw new TransferException("IP_RESPONSE", "IP 归属地响应为空。");
                }
                InputStream inputStream = responseBody.source().inputStream();
                byte[] byteArray;
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // stops reading once more than 64 KiB have arrived
                    while (byteArrayOutputStream.size() <= 65536) {
                        // The size limit is checked only before each read, so up to one extra
                        // 4096-byte buffer can arrive. A 65536-byte body is accepted, while a
                        // 65537-byte body exits the loop and is rejected below.
                        int read = inputStream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    byteArray = byteArrayOutputStream.toByteArray();
                } catch (Throwable readFailure) {
                    // The stream is closed with the read failure attached, and the same failure is
                    // rethrown.
                    Check.closeWith(inputStream, readFailure);
                    throw readFailure;
                }
                inputStream.close();
                if (byteArray.length > 65536) {
                    throw new TransferException("IP_RESPONSE", "IP 归属地响应过大。");
                }
                // The body is decoded as UTF-8, parsed, and checked against the requested address.
                record = buildRecord(ip, new JSONObject(new String(byteArray, Charsets.UTF_8)));
            } catch (Throwable failure) {
                Check.closeWith(response, failure);
                throw failure;
            }
            response.close();
            LinkedHashMap linkedHashMap2 = ipCache;
            synchronized (linkedHashMap2) {
                // Insert first and then trim: when a 257th distinct key arrives, the
                // first-inserted key is removed, leaving 256.
                linkedHashMap2.put(ip, record);
                while (linkedHashMap2.size() > 256) {
                    Set keys = linkedHashMap2.keySet();
                    keys.getClass();
                    linkedHashMap2.remove(Lists.firstElement(keys));
                }
            }
            // A copy made from the serialized text keeps callers from changing the cached record.
            return new JSONObject(record.toString());
        }
        // Non-public addresses are reported under PUBLIC_IP_REQUIRED, and the method then returns
        // null.
        ErrorReporter.report("PUBLIC_IP_REQUIRED", "内网或保留地址没有可查询的国家归属。");
        return null;
    }

    public static JSONObject buildRecord(String ip, JSONObject reply) throws UnknownHostException, JSONException {
        String echoedIp = reply.getString("ip");
        echoedIp.getClass();
        // Comparing the raw address bytes lets different spellings of one address match, for
        // example "::1" and "0:0:0:0:0:0:0:1". Any mismatch is reported under IP_RESPONSE.
        if (!Arrays.equals(resolveAddress(echoedIp).getAddress(), resolveAddress(ip).getAddress())) {
            ErrorReporter.report("IP_RESPONSE", "返回的 IP 与当前连接不一致。");
            return null;
        }
        JSONObject location = reply.optJSONObject("location");
        String rawCode = location != null ? location.optString("country_code") : null;
        String upperCode = rawCode != null ? rawCode.toUpperCase(Locale.ROOT) : null;
        // The code must be exactly two letters after upper-casing with Locale.ROOT, and ZZ and XX
        // are dropped. For example, "us" becomes "US", while "usa", a missing location or a
        // missing code all give null.
        String countryCode = (upperCode == null || !Pattern.compile("[A-Z]{2}").matcher(upperCode).matches() || ListUtil.asList(new String[]{"ZZ", "XX"}).contains(upperCode)) ? null : upperCode;
        KeyValuePair[] fields = new KeyValuePair[4];
        fields[0] = new KeyValuePair("target", ip);
        fields[1] = new KeyValuePair("countryCode", countryCode);
        fields[2] = new KeyValuePair("source", "IPQuery");
        Long receivedAt = System.currentTimeMillis();
        receivedAt.getClass();
        // receivedAt is wall-clock milliseconds, and the age test in fetchCountry reads it back
        // from cached records.
        fields[3] = new KeyValuePair("receivedAt", receivedAt);
        return SyncUtils.buildJsonObject(fields);
    }
}
