/*
 * Checks the host's ip-country call against a local lookup server, whose base URL is handed over
 * through the ipquery.baseUrl system property. Each test builds a fresh server and host in start
 * and tears both down in stop. The server's request counter shows whether a lookup reached it at
 * all.
 */
package app.sydator.mobile.engine;

import static org.junit.Assert.assertEquals;

import app.sydator.host.IpLookupServer;
import app.sydator.host.TauriHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IP geolocation of a host against the lookup stand-in. Each test asks other addresses: the cache outlives a test. */
@RunWith(RobolectricTestRunner.class)
public class IpLookupTest {
    private IpLookupServer server;
    private TauriHost host;

    @Before
    public void start() throws Exception {
        server = new IpLookupServer(0);
        System.setProperty("ipquery.baseUrl", server.baseUrl());
        host = new TauriHost(event -> {});
    }

    @After
    public void stop() {
        host.destroy();
        server.close();
        // Cleared once the server is closed, so the property never points a later test at a port
        // nothing serves.
        System.clearProperty("ipquery.baseUrl");
    }

    private JSONObject country(String ip) throws Exception {
        return (JSONObject) host.call("ip-country", new JSONObject().put("ip", ip));
    }

    private String refusal(String ip) {
        // Turns a refused lookup into its error code string, so the tests compare refusals by
        // code.
        return WorkbenchTest.code(() -> country(ip));
    }

    @Test
    public void looksUpTheCountryOfAPublicAddress() throws Exception {
        JSONObject found = country("8.8.8.8");
        assertEquals("8.8.8.8", found.getString("target"));
        assertEquals("US", found.getString("countryCode"));
        assertEquals("IPQuery", found.getString("source"));
        // The service writes the IPv6 address out in full; the same address is accepted.
        assertEquals("JP", country("2001:200::1").getString("countryCode"));
    }

    @Test
    public void onlyPublicAddressLiteralsAreLookedUp() throws Exception {
        // Each address sits in a range reserved by standard: private 10/8, shared 100.64/10,
        // documentation 192.0.2/24, 203.0.113/24 and 2001:db8::/32, loopback, link-local fe80::/10
        // and unique-local fc00::/7.
        for (String ip : new String[] {"10.1.2.3", "100.64.0.1", "192.0.2.1", "203.0.113.9", "127.0.0.1", "2001:db8::1", "fe80::1", "fc00::1"}) {
            assertEquals(ip, "PUBLIC_IP_REQUIRED", refusal(ip));
        }
        // A three-part address, a host name and a CIDR prefix are not address literals.
        for (String ip : new String[] {"1.2.3", "example.com", "1.2.3.4/8"}) {
            assertEquals(ip, "IP_INVALID", refusal(ip));
        }
        // No request was made, so both kinds of refusal happen before the lookup server is asked.
        assertEquals(0, server.requests.get());
    }

    @Test
    public void anAnswerForAnotherAddressIsRefused() {
        server.answerAs("81.2.69.1", "81.2.69.2");
        assertEquals("IP_RESPONSE", refusal("81.2.69.1"));
    }

    @Test
    public void aSecondAskWithinFiveMinutesIsAnsweredFromTheCache() throws Exception {
        JSONObject first = country("133.1.1.1");
        JSONObject second = country("133.1.1.1");
        assertEquals(1, server.requests.get());
        assertEquals(first.getLong("receivedAt"), second.getLong("receivedAt"));
        assertEquals("JP", second.getString("countryCode"));
    }
}
