/*
 * Wraps an Android LocaleList built from comma-separated language tags, and passes equality,
 * hashing and text on to the held list.
 */
package unnamed;

import android.os.LocaleList;

import java.util.Locale;

public final class AppLocales {

    public static final AppLocales EMPTY = new AppLocales(new LocaleListHolder(new LocaleList(new Locale[0])));

    public final LocaleListHolder delegate;

    public AppLocales(LocaleListHolder holder) {
        this.delegate = holder;
    }

    /**
     * Null or empty input returns the shared EMPTY instance; otherwise each comma-separated part
     * becomes one Locale, so "en-US,fr" gives two. The -1 limit keeps trailing empty parts as
     * entries.
     */
    public static AppLocales parse(String tags) {
        if (tags == null || tags.isEmpty()) {
            return EMPTY;
        }
        String[] split = tags.split(",", -1);
        Locale[] localeArr = new Locale[split.length];
        for (int i = 0; i < localeArr.length; i++) {
            int i2 = LocaleApi.level;
            localeArr[i] = Locale.forLanguageTag(split[i]);
        }
        return new AppLocales(new LocaleListHolder(new LocaleList(localeArr)));
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof AppLocales)) {
            return false;
        }
        return this.delegate.equals(((AppLocales) obj).delegate);
    }

    public final int hashCode() {
        return this.delegate.list.hashCode();
    }

    public final String toString() {
        return this.delegate.list.toString();
    }
}
