package unnamed;

/**
 * okhttp's http2 Settings: up to ten values by id, where bit id of set marks values[id] as set.
 */
public final class Http2Settings {
    public int set;
    public final int[] values = new int[10];

    // INITIAL_WINDOW_SIZE (id 7), or the protocol's default of 65535 when unset.
    public int getInitialWindowSize() {
        return (this.set & 1 << 7) != 0 ? this.values[7] : 65535;
    }

    // Ids outside 0..9 are ignored.
    public Http2Settings set(int id, int value) {
        if (id >= 0 && id < this.values.length) {
            this.set |= 1 << id;
            this.values[id] = value;
        }
        return this;
    }
}
