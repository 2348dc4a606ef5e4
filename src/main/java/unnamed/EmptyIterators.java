package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Jackson's ClassUtil: reflection helpers (superclasses, instantiation, access, type names) and
 * shared empty values.
 */
public final class EmptyIterators {
    public static final Iterator EMPTY_ITERATOR = Collections.emptyIterator();
    public static final Annotation[] NO_ANNOTATIONS = new Annotation[0];

    /**
     * cls (when addClassItself) and its superclasses, nearest first, stopping before endBefore
     * and before Object.
     */
    public static ArrayList collectSupertypes(Class cls, Class endBefore, boolean addClassItself) {
        ArrayList result = new ArrayList();
        if (cls == null || cls == endBefore || cls == Object.class) {
            return result;
        }
        if (addClassItself) {
            result.add(cls);
        }
        for (Class c = cls.getSuperclass(); c != null && c != endBefore && c != Object.class; c = c.getSuperclass()) {
            result.add(c);
        }
        return result;
    }

    /**
     * Builds cls through its no-argument constructor. A missing or (without canFixAccess)
     * non-public constructor, or a failing one, throws IllegalArgumentException.
     */
    public static Object createInstance(Class cls, boolean canFixAccess) {
        Constructor constructor;
        try {
            constructor = cls.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + cls.getName() + " has no default (no arg) constructor");
        }
        if (canFixAccess) {
            fixAccess(constructor, false);
        } else if (!Modifier.isPublic(constructor.getModifiers())) {
            throw new IllegalArgumentException("Default constructor for " + cls.getName() + " is not accessible (non-public?)");
        }
        try {
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new IllegalArgumentException("Failed to instantiate class " + cls.getName() + ", problem: " + cause.getMessage(), cause);
        }
    }

    /**
     * Makes member callable: always when force, otherwise only when it or its class is not
     * public. A refused non-public member throws IllegalArgumentException.
     */
    public static void fixAccess(java.lang.reflect.Member member, boolean force) {
        boolean isPublic = Modifier.isPublic(member.getModifiers())
                && Modifier.isPublic(member.getDeclaringClass().getModifiers());
        if (isPublic && !force) {
            return;
        }
        try {
            ((AccessibleObject) member).setAccessible(true);
        } catch (RuntimeException e) {
            if (!isPublic) {
                throw new IllegalArgumentException("Can not access " + member + " (from class " + member.getDeclaringClass().getName() + "): " + e.getMessage(), e);
            }
        }
    }

    /**
     * Void and void, which annotations use to mean "no class".
     */
    public static boolean isMarkerClass(Class cls) {
        return cls == Void.class || cls == void.class;
    }

    /**
     * The type's class name in backticks, or "[null]".
     */
    public static String describeType(AnnotationMap type) {
        if (type == null) {
            return "[null]";
        }
        return "`" + type.rawClass.getName() + "`";
    }

    /**
     * The primitive type of a primitive or of its box; null for any other class.
     */
    public static Class primitiveTypeOf(Class type) {
        if (type.isPrimitive()) {
            return type;
        }
        if (type == Integer.class) {
            return int.class;
        }
        if (type == Long.class) {
            return long.class;
        }
        if (type == Boolean.class) {
            return boolean.class;
        }
        if (type == Double.class) {
            return double.class;
        }
        if (type == Float.class) {
            return float.class;
        }
        if (type == Byte.class) {
            return byte.class;
        }
        if (type == Short.class) {
            return short.class;
        }
        if (type == Character.class) {
            return char.class;
        }
        return null;
    }
}
