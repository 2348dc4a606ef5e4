package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds member descriptors whose annotations merge the member's own with those of an optional
 * mix-in.
 */
public final class AnnotatedMemberResolver extends ResolverBase {
    public final boolean markerNodeCache;
    public final Object nodeKey;
    public Object rawClass;

    public AnnotatedMemberResolver(AnnotationIntrospector context, EmptyAnnotations annotationIntrospector, MixInResolver mixInResolver, boolean markerNodeCache) {
        super(context);
        this.nodeKey = annotationIntrospector;
        // Mix-ins are kept only when a context is given. Without one, rawClass stays null and
        // mix-in merging is skipped.
        this.rawClass = context == null ? null : mixInResolver;
        this.markerNodeCache = markerNodeCache;
    }

    /**
     * Walks up the parents and returns fields by name. The result is null for a type with no
     * parent, so that top type's fields are never included. It is also null when no level declares
     * an instance field.
     */
    public final Map findFieldProperties(TypeResolver propertyRegistry, AnnotationMap typeNode) {
        AnnotationMap parent = typeNode.getParent();
        if (parent == null) {
            return null;
        }
        Class cls = typeNode.rawClass;
        // Superclass fields first, so subclass fields override them
        Map findFieldProperties = findFieldProperties(new DispatchHolder((EmptyAnnotations) this.nodeKey, parent.getBindings(), (byte) 20), parent);
        for (Field declaredField : cls.getDeclaredFields()) {
            if (!declaredField.isSynthetic() && !Modifier.isStatic(declaredField.getModifiers())) {
                if (findFieldProperties == null) {
                    findFieldProperties = new LinkedHashMap<>();
                }
                PropertyInfo propertyInfo = new PropertyInfo(propertyRegistry, declaredField);
                // Annotations are gathered only when markerNodeCache is set.
                if (this.markerNodeCache) {
                    propertyInfo.annotations = mergeAnnotations(AnnotationSet.DEFAULT, declaredField.getDeclaredAnnotations());
                }
                // A subclass field replaces a superclass field of the same name. The LinkedHashMap
                // keeps the position of the first insertion.
                findFieldProperties.put(declaredField.getName(), propertyInfo);
            }
        }
        // Mix-in annotations are merged only onto fields already found by name. Mix-in fields with
        // no matching name are ignored.
        if (findFieldProperties != null) {
            MixInResolver mixInResolver = (MixInResolver) this.rawClass;
            if (mixInResolver != null) {
                Class findMixIn = mixInResolver.findMixIn(cls);
                if (findMixIn != null) {
                    ArrayList supertypes = EmptyIterators.collectSupertypes(findMixIn, cls, true);
                    int size = supertypes.size();
                    int i = 0;
                    while (i < size) {
                        Object supertype = supertypes.get(i);
                        i++;
                        for (Field declaredField2 : ((Class) supertype).getDeclaredFields()) {
                            if (!declaredField2.isSynthetic() && !Modifier.isStatic(declaredField2.getModifiers())) {
                                PropertyInfo propertyInfo2 = (PropertyInfo) findFieldProperties.get(declaredField2.getName());
                                if (propertyInfo2 != null) {
                                    propertyInfo2.annotations = mergeAnnotations(propertyInfo2.annotations, declaredField2.getDeclaredAnnotations());
                                }
                            }
                        }
                    }
                }
            }
        }
        return findFieldProperties;
    }

    /**
     * Annotations are read lazily and cached on each MemberInfo. The second member's annotations
     * are merged over the first's. Without markerNodeCache a fresh default descriptor is returned.
     */
    public final Cache2 resolveFieldDescriptor(MemberInfo bb1, MemberInfo bb2) {
        if (this.markerNodeCache) {
            Annotation[] annotationArr = bb1.annotations;
            if (annotationArr == null) {
                annotationArr = bb1.member.getDeclaredAnnotations();
                bb1.annotations = annotationArr;
            }
            JsonMerger collectAnnotations = collectAnnotations(annotationArr);
            if (bb2 != null) {
                Annotation[] annotationArr2 = bb2.annotations;
                if (annotationArr2 == null) {
                    annotationArr2 = bb2.member.getDeclaredAnnotations();
                    bb2.annotations = annotationArr2;
                }
                collectAnnotations = mergeAnnotations(collectAnnotations, annotationArr2);
            }
            return collectAnnotations.build();
        }
        return new Cache2((byte) 7, false);
    }

    /**
     * When annotations1 is given, it must have at least as many entries as annotations. The result
     * has one descriptor per entry of annotations.
     */
    public final Cache2[] resolveParameterDescriptors(Annotation[][] annotations, Annotation[][] annotations1) {
        if (this.markerNodeCache) {
            int length = annotations.length;
            Cache2[] caches = new Cache2[length];
            for (int i = 0; i < length; i++) {
                JsonMerger otherCache = mergeAnnotations(AnnotationSet.DEFAULT, annotations[i]);
                if (annotations1 != null) {
                    otherCache = mergeAnnotations(otherCache, annotations1[i]);
                }
                caches[i] = otherCache.build();
            }
            return caches;
        }
        return ResolverBase.EMPTY_CACHES;
    }

    /**
     * Without a context, no annotations are read and every parameter gets its own fresh default
     * descriptor. With zero parameters, the shared empty array is reused.
     */
    public final FieldMember createMethodDescriptor(Method method, TypeResolver valueContext, Method mixInMethod) {
        int length = method.getParameterCount();
        Cache2[] parameterCaches = ResolverBase.EMPTY_CACHES;
        if (this.context == null) {
            Cache2 cache2 = new Cache2((byte) 7, false);
            if (length != 0) {
                parameterCaches = new Cache2[length];
                for (int i = 0; i < length; i++) {
                    parameterCaches[i] = new Cache2((byte) 7, false);
                }
            }
            return new FieldMember(valueContext, method, cache2, parameterCaches);
        } else if (length == 0) {
            JsonMerger collectAnnotations = collectAnnotations(method.getDeclaredAnnotations());
            if (mixInMethod != null) {
                collectAnnotations = mergeAnnotations(collectAnnotations, mixInMethod.getDeclaredAnnotations());
            }
            return new FieldMember(valueContext, method, collectAnnotations.build(), parameterCaches);
        } else {
            JsonMerger collectAnnotations2 = collectAnnotations(method.getDeclaredAnnotations());
            if (mixInMethod != null) {
                collectAnnotations2 = mergeAnnotations(collectAnnotations2, mixInMethod.getDeclaredAnnotations());
            }
            return new FieldMember(valueContext, method, collectAnnotations2.build(), resolveParameterDescriptors(method.getParameterAnnotations(), mixInMethod == null ? null : mixInMethod.getParameterAnnotations()));
        }
    }

    public final ConstructorMember createConstructorDescriptor(MemberInfo bb1, MemberInfo bb2) {
        TypeResolver constructorSource = (TypeResolver) this.nodeKey;
        // A negative paramCount means it has not been computed yet. It is cached on bb1 after the
        // first lookup.
        int paramCount = bb1.paramCount;
        Constructor constructor = bb1.member;
        if (paramCount < 0) {
            paramCount = constructor.getParameterCount();
            bb1.paramCount = paramCount;
        }
        Cache2[] parameterCaches = ResolverBase.EMPTY_CACHES;
        if (this.context == null) {
            Cache2 cache2 = new Cache2((byte) 7, false);
            if (paramCount != 0) {
                parameterCaches = new Cache2[paramCount];
                for (int i = 0; i < paramCount; i++) {
                    parameterCaches[i] = new Cache2((byte) 7, false);
                }
            }
            return new ConstructorMember(constructorSource, constructor, cache2, parameterCaches);
        } else if (paramCount == 0) {
            Cache2 resolveFieldDescriptor = resolveFieldDescriptor(bb1, bb2);
            return new ConstructorMember(constructorSource, constructor, resolveFieldDescriptor, parameterCaches);
        } else {
            Annotation[][] annotationArr = bb1.paramAnnotations;
            if (annotationArr == null) {
                annotationArr = constructor.getParameterAnnotations();
                bb1.paramAnnotations = annotationArr;
            }
            int length = annotationArr.length;
            Cache2[] parameterDescriptors = null;
            // Mix-in parameter annotations are merged only when reflection returns one annotation
            // set per parameter. The padding paths below ignore the mix-in.
            if (paramCount == length) {
                Annotation[][] annotationArr2 = null;
                if (bb2 != null) {
                    annotationArr2 = bb2.paramAnnotations;
                    if (annotationArr2 == null) {
                        annotationArr2 = bb2.member.getParameterAnnotations();
                        bb2.paramAnnotations = annotationArr2;
                    }
                }
                parameterDescriptors = resolveParameterDescriptors(annotationArr, annotationArr2);
            } else {
                // Enum constructors take two hidden leading parameters, inner classes one
                Annotation[][] annotationArr3;
                Class declaringClass = constructor.getDeclaringClass();
                Annotation[] noAnnotations = EmptyIterators.NO_ANNOTATIONS;
                // For example, an enum constructor with paramCount 3 and one annotation set has
                // its sets shifted two places right. A member-class constructor with paramCount 2
                // and one set gets an empty first slot.
                if (Enum.class.isAssignableFrom(declaringClass) && paramCount == annotationArr.length + 2) {
                    annotationArr3 = new Annotation[annotationArr.length + 2][];
                    System.arraycopy(annotationArr, 0, annotationArr3, 2, annotationArr.length);
                    parameterDescriptors = resolveParameterDescriptors(annotationArr3, null);
                    annotationArr = annotationArr3;
                } else if (declaringClass.isMemberClass() && paramCount == annotationArr.length + 1) {
                    annotationArr3 = new Annotation[annotationArr.length + 1][];
                    System.arraycopy(annotationArr, 0, annotationArr3, 1, annotationArr.length);
                    annotationArr3[0] = ResolverBase.NO_ANNOTATIONS;
                    parameterDescriptors = resolveParameterDescriptors(annotationArr3, null);
                    annotationArr = annotationArr3;
                }
                // Any other mismatch between parameter count and annotation sets throws.
                if (parameterDescriptors == null) {
                    throw new IllegalStateException(String.format("Internal error: constructor for %s has mismatch: %d parameters; %d sets of annotations", constructor.getDeclaringClass().getName(), Integer.valueOf(paramCount), Integer.valueOf(annotationArr.length)));
                }
            }
            Cache2 resolveFieldDescriptor2 = resolveFieldDescriptor(bb1, bb2);
            return new ConstructorMember(constructorSource, constructor, resolveFieldDescriptor2, parameterDescriptors);
        }
    }

    /**
     * This constructor leaves rawClass null, so no mix-ins are applied.
     */
    public AnnotatedMemberResolver(AnnotationIntrospector context, TypeResolver key, boolean markerNodeCache) {
        super(context);
        this.nodeKey = key;
        this.markerNodeCache = markerNodeCache;
    }
}
