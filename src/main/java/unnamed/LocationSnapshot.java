package unnamed;

/**
 * Twilight state computed from the device's last known location (SessionHub kind 15 keeps one);
 * nothing in this tree reads its values yet.
 */
public final class LocationSnapshot {
    public LocationSnapshot() {
    }
}
