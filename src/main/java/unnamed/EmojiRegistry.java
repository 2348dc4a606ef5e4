package unnamed;

import android.text.Spannable;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * EmojiCompat: the one emoji registry of the process. Once the emoji metadata has loaded
 * (loadState 1; 0 while loading, 2 failed) its processor puts emoji spans on text.
 */
public final class EmojiRegistry {
    private static volatile EmojiRegistry instance;
    private static final Object INSTANCE_LOCK = new Object();

    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /** The callbacks told when loading ends. */
    public final HashSet callbacks = new HashSet();
    public int loadState;
    /** The processor over the loaded metadata; null until it has loaded. */
    public SessionHub processor;

    public static EmojiRegistry get() {
        if (instance == null) {
            synchronized (INSTANCE_LOCK) {
                if (instance == null) {
                    instance = new EmojiRegistry();
                }
            }
        }
        return instance;
    }

    public int getLoadState() {
        lock.readLock().lock();
        try {
            return loadState;
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Replaces the emoji spans of text between start and end; does nothing before loading ends. */
    public void process(Spannable text, int start, int end) {
        SessionHub current = processor;
        if (getLoadState() != 1 || current == null || start >= end) {
            return;
        }
        for (GlyphSpan span : text.getSpans(start, end, GlyphSpan.class)) {
            text.removeSpan(span);
        }
        current.segmentEmojiRuns(text, start, end, Integer.MAX_VALUE, false, new RunCollector(text, (byte) 0));
    }
}
