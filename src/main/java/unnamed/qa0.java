package unnamed;

/**
 * okhttp's http2 Settings: up to ten values by id, where bit id of a marks value b[id] as set.
 */
public final class qa0 {
    public int a;
    public final int[] b = new int[10];

    // INITIAL_WINDOW_SIZE (id 7), or the protocol's default of 65535 when unset.
    public int a() {
        return (this.a & 1 << 7) != 0 ? this.b[7] : 65535;
    }

    // Ids outside 0..9 are ignored.
    public qa0 b(int id, int value) {
        if (id >= 0 && id < this.b.length) {
            this.a |= 1 << id;
            this.b[id] = value;
        }
        return this;
    }
}
