package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;

/**
 * Jackson's TypeFactory: turns reflection types into resolved AnnotationMap types. What it
 * cannot bind (a free type variable) becomes the unknown type, Object.
 */
public class EmptyAnnotations {
    /**
     * The unknown type: Object, with nothing bound.
     */
    public static AnnotationMap empty() {
        return new AnnotationMap(Object.class, new TypeArguments(new AnnotationMap[0]), null);
    }

    public AnnotationMap constructType(Type type) {
        return resolve(null, type, null);
    }

    /**
     * Resolves type, looking its type variables up in bindings. stack holds the classes being
     * resolved further up (null at the top): a class met again inside its own resolution, as in
     * Enum<E extends Enum<E>>, is returned without its superclass, which ends the cycle.
     */
    public AnnotationMap resolve(ArrayList<Class> stack, Type type, TypeArguments bindings) {
        if (type instanceof Class) {
            return resolveClass(stack, (Class) type, new AnnotationMap[0]);
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Type[] arguments = parameterized.getActualTypeArguments();
            AnnotationMap[] resolved = new AnnotationMap[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                resolved[i] = resolve(stack, arguments[i], bindings);
            }
            return resolveClass(stack, (Class) parameterized.getRawType(), resolved);
        }
        if (type instanceof TypeVariable) {
            TypeVariable variable = (TypeVariable) type;
            GenericDeclaration declaration = variable.getGenericDeclaration();
            if (bindings != null && declaration instanceof Class) {
                TypeVariable[] parameters = ((Class) declaration).getTypeParameters();
                for (int i = 0; i < parameters.length && i < bindings.types.length; i++) {
                    if (parameters[i].equals(variable)) {
                        return bindings.typeAt(i);
                    }
                }
            }
            return empty();
        }
        if (type instanceof WildcardType) {
            return resolve(stack, ((WildcardType) type).getUpperBounds()[0], bindings);
        }
        if (type instanceof GenericArrayType) {
            Class component = resolve(stack, ((GenericArrayType) type).getGenericComponentType(), bindings).rawClass;
            return resolveClass(stack, Array.newInstance(component, 0).getClass(), new AnnotationMap[0]);
        }
        return empty();
    }

    // The superclass is resolved with this class's bindings, so ArrayList<String>'s parents see
    // String.
    private AnnotationMap resolveClass(ArrayList<Class> stack, Class raw, AnnotationMap[] arguments) {
        TypeArguments bindings = new TypeArguments(arguments);
        Type superType = raw.getGenericSuperclass();
        if (superType == null || stack != null && stack.contains(raw)) {
            return new AnnotationMap(raw, bindings, null);
        }
        ArrayList<Class> inner = stack == null ? new ArrayList<>() : stack;
        inner.add(raw);
        AnnotationMap parent = resolve(inner, superType, bindings);
        inner.remove(inner.size() - 1);
        return new AnnotationMap(raw, bindings, parent);
    }
}
