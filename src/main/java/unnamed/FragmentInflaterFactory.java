/*
 * Inflater hook that turns two kinds of layout tags into views and returns null for every other
 * tag, so LayoutInflater falls back to its own handling. A FragmentContainerView tag becomes that
 * view, bound to the stored Navigator. A "fragment" tag has its class, id and tag read from the
 * attributes. It is then checked to name a loadable Fragment subclass and to be identifiable,
 * looked up in the navigator's store and handed to the navigator's FragmentFactory.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public final class FragmentInflaterFactory implements LayoutInflater.Factory2 {
    /**
     * Supplies the fragment store, factory and id lookups used for fragment tags, and is handed to
     * each FragmentContainerView created here.
     */
    public final Navigator fragmentManager;

    public FragmentInflaterFactory(Navigator fm) {
        fragmentManager = fm;
    }

    @Override
    public final View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Compares against the fully qualified class name, so the tag must be written with its
        // package to reach this branch.
        if (FragmentContainerView.class.getName().equals(name)) {
            return new FragmentContainerView(context, attrs, fragmentManager);
        }
        if (!"fragment".equals(name)) {
            return null;
        }

        // The plain class attribute wins; the styled attribute at index 0 is read only when it is
        // absent.
        String fname = attrs.getAttributeValue(null, "class");
        TypedArray styled = context.obtainStyledAttributes(attrs, Styleables.FragmentTag);
        int parentId = 0;
        if (fname == null) {
            fname = styled.getString(0);
        }
        // -1 marks a missing id here and for the parent id below; the tag stays null when absent.
        int fragmentId = styled.getResourceId(1, -1);
        String tag = styled.getString(2);
        // Recycled once all three values are read, because a TypedArray must not be used after
        // recycle.
        styled.recycle();
        if (fname == null) {
            return null;
        }

        ClassLoader loader = context.getClassLoader();
        boolean isFragment = false;
        // A class that cannot be loaded, or loads but is not a Fragment subclass, yields null so
        // the inflater treats the tag as an ordinary view.
        try {
            isFragment = Fragment.class.isAssignableFrom(FragmentFactory.loadFragmentClass(loader, fname));
        } catch (ClassNotFoundException e) {
            // Not a loadable class, so not a fragment.
        }
        if (!isFragment) {
            return null;
        }

        if (parent != null) {
            parentId = parent.getId();
        }
        // The fragment needs some way to be found again: for example no android:id (-1), no tag
        // and a parent whose getId() is -1 fails here, with the tag's position in the message.
        if (parentId == -1 && fragmentId == -1 && tag == null) {
            throw new IllegalArgumentException(attrs.getPositionDescription()
                    + ": Must specify unique android:id, android:tag, or have a parent with an id for "
                    + fname);
        }
        if (fragmentId != -1) {
            fragmentManager.findFragmentById();
        }
        // With a tag, any non-null entry in the store's list, scanned from the last index, or in
        // its map makes it report and return null.
        if (tag != null) {
            CallDispatcher store = fragmentManager.fragmentStore;
            ArrayList list = (ArrayList) store.executor;
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i) != null) {
                    ErrorReporter.reportUnexpected();
                    return null;
                }
            }
            for (Object f : ((HashMap) store.buffer).values()) {
                if (f != null) {
                    ErrorReporter.reportUnexpected();
                    return null;
                }
            }
        }
        if (parentId != -1) {
            fragmentManager.findFragmentById();
        }
        FragmentFactory factory = fragmentManager.factory;
        context.getClassLoader();
        factory.instantiate(fname);
        throw null;
    }

    @Override
    public final View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }
}
