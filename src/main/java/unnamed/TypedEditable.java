package unnamed;

import android.text.SpannableStringBuilder;

/**
 * SpannableBuilder: the editable of an emoji edit text, which remembers the layout's change-watcher
 * class that its spans are reported to.
 */
public final class TypedEditable extends SpannableStringBuilder {
    public final Class watcherClass;

    public TypedEditable(Class watcherClass, CharSequence text) {
        super(text);
        this.watcherClass = watcherClass;
    }
}
