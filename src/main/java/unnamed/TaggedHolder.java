package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.annotation.Annotation;
import java.util.Map;

/**
 * A small holder tagged by kind: an annotation map keyed by annotation type (map, created on
 * first use), the emoji helper of an EditText (holder), the owner of a menu item's action
 * provider (owner), and a view whose soft keyboard release() hides (target). The HTTP client
 * builder keeps its response cache in one too.
 */
public final class TaggedHolder implements AnnotationHolder {
    public final byte kind;
    public Map map;
    public Object holder;
    public Object owner;
    public Object target;

    public TaggedHolder(byte kind, boolean marker) {
        this.kind = kind;
    }

    public TaggedHolder(Map map, byte kind) {
        this.kind = kind;
        this.map = map;
    }

    /** Installs the emoji text watcher on editText and keeps its helper. */
    public TaggedHolder(EditText editText) {
        this.kind = 0;
        this.holder = new DispatchHolder(editText, (byte) 7);
    }

    /** The annotation of that type in map (the annotation-map role), or null. */
    @Override
    public Annotation getAnnotation(Class annotationClass) {
        return map == null ? null : (Annotation) map.get(annotationClass);
    }

    @Override
    public int size() {
        return map == null ? 0 : map.size();
    }

    /** Hides the soft keyboard shown for the target view. */
    public void release() {
        View view = (View) target;
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
