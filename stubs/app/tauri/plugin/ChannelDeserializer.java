// Stand-in for the Tauri Android library's ChannelDeserializer: turns a channel id from the web
// side into a Channel whose data goes to the sender it was built with.
package app.tauri.plugin;

import java.util.function.BiConsumer;

public class ChannelDeserializer {
    public final BiConsumer<Long, String> sendChannelData;

    public ChannelDeserializer(BiConsumer<Long, String> sendChannelData) {
        this.sendChannelData = sendChannelData;
    }

    /** The body of the lambda each deserialized channel sends through. */
    public static Object send(ChannelDeserializer deserializer, long channelId, String data) {
        deserializer.sendChannelData.accept(channelId, data);
        return null;
    }
}
