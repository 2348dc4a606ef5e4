package unnamed;

import org.json.JSONObject;

/**
 * AI profile helpers for what leaves the service.
 */
public final class HexFormat {
    private HexFormat() {
    }

    /**
     * A copy of a profile that is safe to hand out: everything but its API key.
     */
    public static JSONObject copy(JSONObject profile) {
        try {
            JSONObject view = new JSONObject(profile.toString());
            view.remove("apiKey");
            return view;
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
