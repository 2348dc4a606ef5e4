package unnamed;

import java.lang.reflect.Field;

/**
 * A field found while collecting a type's fields, with the annotations merged onto it so far
 * (none until the collector adds some).
 */
public final class PropertyInfo {
    public final TypeResolver context;
    public final Field field;
    public JsonMerger annotations = AnnotationSet.DEFAULT;

    public PropertyInfo(TypeResolver context, Field field) {
        this.context = context;
        this.field = field;
    }
}
