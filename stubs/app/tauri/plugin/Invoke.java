// Stand-in for the Tauri Android library's Invoke: one call of a plugin command, with its
// arguments, settled once by resolve or reject. The host that made it receives the answer.
package app.tauri.plugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Invoke {
    /** Receives the answer: whether it resolved, and the JSON value or the error object. */
    public interface Response {
        void settle(boolean resolved, Object value);
    }

    private final String command;
    private final JSObject args;
    private final Response response;
    private final BiConsumer<Long, String> channelSender;

    public Invoke(String command, JSObject args, Response response, BiConsumer<Long, String> channelSender) {
        this.command = command;
        this.args = args;
        this.response = response;
        this.channelSender = channelSender;
    }

    public String getCommand() {
        return command;
    }

    public JSObject getArgs() {
        return args;
    }

    /**
     * Fills a new instance of the argument class from the arguments by field name. A channel
     * arrives as "__CHANNEL__:id" and becomes a Channel.
     */
    public <T> T parseArgs(Class<T> type) {
        try {
            T value = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !args.has(field.getName())) {
                    continue;
                }
                Object raw = args.get(field.getName());
                Object converted;
                if (field.getType() == Channel.class) {
                    String text = String.valueOf(raw);
                    converted = raw == JSONObject.NULL ? null
                            : new Channel(Long.parseLong(text.substring(text.indexOf(':') + 1)), channelSender);
                } else if (field.getType() == String.class) {
                    converted = raw == JSONObject.NULL ? null : String.valueOf(raw);
                } else {
                    converted = raw;
                }
                field.setAccessible(true);
                field.set(value, converted);
            }
            return value;
        } catch (ReflectiveOperationException | JSONException | RuntimeException e) {
            throw new IllegalArgumentException("Invalid arguments for " + type.getName() + ": " + e, e);
        }
    }

    public void resolve() {
        response.settle(true, null);
    }

    public void resolve(JSObject data) {
        response.settle(true, data);
    }

    /** Resolves with any JSON value: an object, an array, a string, a number or null. */
    public void resolveObject(Object data) {
        response.settle(true, data instanceof JSONObject || data instanceof JSONArray ? data : JSONObject.wrap(data));
    }

    public void reject(String message, String code) {
        JSONObject error = new JSONObject();
        try {
            error.put("message", message);
            error.put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        response.settle(false, error);
    }

    public void reject(String message) {
        reject(message, null);
    }
}
