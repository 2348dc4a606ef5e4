/*
 * Wraps a platform LocaleList so two holders are equal exactly when their lists are equal.
 */
package unnamed;

import android.os.LocaleList;

/**
 * LocaleListCompat's platform wrapper: the locale list itself.
 */
public final class LocaleListHolder {
    public final LocaleList list;

    public LocaleListHolder(LocaleList list) {
        this.list = list;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleListHolder && list.equals(((LocaleListHolder) other).list);
    }
}
