/*
 * Supplies editables for text widgets: when the shared editableClass field is set, each new one is
 * a TypedEditable built with that class; otherwise it is the platform default.
 */
package unnamed;

import android.text.Editable;

public final class CustomEditableFactory extends Editable.Factory {
    public static volatile CustomEditableFactory INSTANCE;
    public static Class editableClass;
    public static final Object LOCK = new Object();

    @Override // android.text.Editable.Factory
    public final Editable newEditable(CharSequence source) {
        Class editableClass2 = editableClass;
        return editableClass2 != null ? new TypedEditable(editableClass2, source) : super.newEditable(source);
    }
}
