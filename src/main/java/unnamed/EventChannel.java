package unnamed;

import java.io.Serializable;

/**
 * Where one value goes (Kotlin's Function1 returning nothing): an event for the front end, a
 * record to save, or an id to settle. The other names all hand the value to send. Like
 * Kotlin's function objects it is serializable.
 */
public interface EventChannel extends Serializable {
    void send(Object value);

    default void post(Object value) {
        send(value);
    }

    default void save(Object value) {
        send(value);
    }

    default void success(Object value) {
        send(value);
    }

    default void complete(Object value) {
        send(value);
    }
}
