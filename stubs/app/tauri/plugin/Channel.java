// Stand-in for the Tauri Android library's Channel: a stream of messages from the plugin to the
// web side, identified by an id. Each message goes to the sender the host built it with.
package app.tauri.plugin;

import java.util.function.BiConsumer;

public class Channel {
    private final long id;
    private final BiConsumer<Long, String> sender;

    public Channel(long id, BiConsumer<Long, String> sender) {
        this.id = id;
        this.sender = sender;
    }

    public long getId() {
        return id;
    }

    public void send(JSObject data) {
        sender.accept(id, data.toString());
    }
}
