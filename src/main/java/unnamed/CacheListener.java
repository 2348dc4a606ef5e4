package unnamed;

/**
 * Callback of a processing pass over text: hands back the result it built, and hears value
 * changes while the pass runs.
 */
public interface CacheListener {
    Object getCache();

    void onValueChanged(int index, float offset);
}
