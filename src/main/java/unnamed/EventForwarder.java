package unnamed;

/**
 * Forwards one object to a channel (kind 0: the receipt store's update function).
 */
public final class EventForwarder implements Function {
    public final byte kind;
    public final EventChannel channel;

    public EventForwarder(EventChannel channel, byte kind) {
        this.kind = kind;
        this.channel = channel;
    }

    @Override
    public Object apply(Object value) {
        channel.send(value);
        return Unit.INSTANCE;
    }
}
