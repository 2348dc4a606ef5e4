/*
 * Builds annotation-bearing descriptors for fields, methods and constructors by reading
 * annotations through reflection and, when a mix-in class is registered, merging in the
 * annotations declared on matching mix-in members. The markerNodeCache flag and the presence of a
 * context decide whether annotations are read at all; when they are skipped, fresh placeholder
 * holders or the shared EMPTY_CACHES array stand in. Field lookup walks the type hierarchy from
 * the top down, so a subclass field replaces a superclass field of the same name. Constructor
 * lookup lines up parameter annotations with the parameter count, padding for hidden leading
 * parameters.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AnnotatedMemberResolver extends ResolverBase {
    /**
     * Gates annotation reading in findFieldProperties, resolveFieldDescriptor and
     * resolveParameterDescriptors; createMethodDescriptor reads method-level annotations whenever
     * a context is present, whatever this flag says.
     */
    public final boolean markerNodeCache;
    /**
     * Holds the second constructor argument; findFieldProperties casts it to EmptyAnnotations and
     * createConstructorDescriptor casts it to TypeResolver.
     */
    public final Object nodeKey;
    /**
     * Holds the MixInResolver, left null when the context is null; the second constructor never
     * sets it, so resolvers built that way never consult mix-ins.
     */
    public Object rawClass;

    public AnnotatedMemberResolver(AnnotationIntrospector context, EmptyAnnotations annotationIntrospector, MixInResolver mixInResolver, boolean markerNodeCache) {
        super(context);
        this.nodeKey = annotationIntrospector;
        this.rawClass = context == null ? null : mixInResolver;
        this.markerNodeCache = markerNodeCache;
    }

    /**
     * Returns a map from field name to PropertyInfo, or null when the node has no parent or no
     * instance fields exist along its chain. Example: if B and its superclass A both declare x and
     * A's node has a parent, A's x is put first, then B's x replaces the value while the key keeps
     * its original position in the LinkedHashMap.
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
                // The map is created lazily, so a chain with no instance fields yields null rather
                // than an empty map.
                if (findFieldProperties == null) {
                    findFieldProperties = new LinkedHashMap<>();
                }
                PropertyInfo propertyInfo = new PropertyInfo(propertyRegistry, declaredField);
                if (this.markerNodeCache) {
                    propertyInfo.annotations = mergeAnnotations(AnnotationSet.DEFAULT, declaredField.getDeclaredAnnotations());
                }
                findFieldProperties.put(declaredField.getName(), propertyInfo);
            }
        }
        if (findFieldProperties != null) {
            MixInResolver mixInResolver = (MixInResolver) this.rawClass;
            if (mixInResolver != null) {
                Class findMixIn = mixInResolver.findMixIn(cls);
                if (findMixIn != null) {
                    // Fields from every collected class are scanned; a mix-in field only merges
                    // annotations into an existing property of the same name, and mix-in fields
                    // with no matching property are dropped.
                    ArrayList supertypes = EmptyIterators.collectSupertypes(findMixIn, cls, true);
                    int size = supertypes.size();
                    int i = 0;
                    while (i < size) {
                        Object supertype = supertypes.get(i);
                        i++;
                        for (Field mixInField : ((Class) supertype).getDeclaredFields()) {
                            if (!mixInField.isSynthetic() && !Modifier.isStatic(mixInField.getModifiers())) {
                                PropertyInfo existing = (PropertyInfo) findFieldProperties.get(mixInField.getName());
                                if (existing != null) {
                                    existing.annotations = mergeAnnotations(existing.annotations, mixInField.getDeclaredAnnotations());
                                }
                            }
                        }
                    }
                }
            }
        }
        return findFieldProperties;
    }

    public final TaggedHolder resolveFieldDescriptor(MemberInfo member, MemberInfo mixIn) {
        if (this.markerNodeCache) {
            Annotation[] annotationArr = member.annotations;
            // Declared annotations are fetched once and cached on the MemberInfo, so repeated
            // calls for the same member skip reflection; the mix-in's annotations are cached the
            // same way.
            if (annotationArr == null) {
                annotationArr = member.member.getDeclaredAnnotations();
                member.annotations = annotationArr;
            }
            JsonMerger collectAnnotations = collectAnnotations(annotationArr);
            if (mixIn != null) {
                Annotation[] mixInAnnotations = mixIn.annotations;
                if (mixInAnnotations == null) {
                    mixInAnnotations = mixIn.member.getDeclaredAnnotations();
                    mixIn.annotations = mixInAnnotations;
                }
                collectAnnotations = mergeAnnotations(collectAnnotations, mixInAnnotations);
            }
            return collectAnnotations.build();
        }
        return new TaggedHolder((byte) 7, false);
    }

    /**
     * When mixInAnnotations is given, it must have at least as many entries as annotations. The
     * result has one descriptor per entry of annotations.
     */
    public final TaggedHolder[] resolveParameterDescriptors(Annotation[][] annotations, Annotation[][] mixInAnnotations) {
        // Each parameter slot starts from AnnotationSet.DEFAULT, independent of the member-level
        // annotations. Example: slots [@A] and [] with mix-in slots [@B] and [] give two holders,
        // the first from @A merged with @B, the second from DEFAULT alone.
        if (this.markerNodeCache) {
            int length = annotations.length;
            TaggedHolder[] caches = new TaggedHolder[length];
            for (int i = 0; i < length; i++) {
                JsonMerger otherCache = mergeAnnotations(AnnotationSet.DEFAULT, annotations[i]);
                if (mixInAnnotations != null) {
                    otherCache = mergeAnnotations(otherCache, mixInAnnotations[i]);
                }
                caches[i] = otherCache.build();
            }
            return caches;
        }
        // The shared EMPTY_CACHES array is returned whatever the parameter count, so its length
        // need not match annotations.length.
        return ResolverBase.EMPTY_CACHES;
    }

    /**
     * Takes one of three paths: without a context every holder is a fresh placeholder; with a
     * context and no parameters only method-level annotations are merged; otherwise parameter
     * annotations are merged too, slot by slot, with the mix-in method's when one is given.
     */
    public final FieldMember createMethodDescriptor(Method method, TypeResolver valueContext, Method mixInMethod) {
        int length = method.getParameterCount();
        TaggedHolder[] parameterCaches = ResolverBase.EMPTY_CACHES;
        if (this.context == null) {
            TaggedHolder annotationMap = new TaggedHolder((byte) 7, false);
            if (length != 0) {
                parameterCaches = new TaggedHolder[length];
                for (int i = 0; i < length; i++) {
                    parameterCaches[i] = new TaggedHolder((byte) 7, false);
                }
            }
            return new FieldMember(valueContext, method, annotationMap, parameterCaches);
        } else if (length == 0) {
            JsonMerger collectAnnotations = collectAnnotations(method.getDeclaredAnnotations());
            if (mixInMethod != null) {
                collectAnnotations = mergeAnnotations(collectAnnotations, mixInMethod.getDeclaredAnnotations());
            }
            return new FieldMember(valueContext, method, collectAnnotations.build(), parameterCaches);
        } else {
            JsonMerger collectAnnotations = collectAnnotations(method.getDeclaredAnnotations());
            if (mixInMethod != null) {
                collectAnnotations = mergeAnnotations(collectAnnotations, mixInMethod.getDeclaredAnnotations());
            }
            // The mix-in method's parameter annotations are indexed by this method's parameter
            // positions, so the mix-in needs at least as many parameters.
            return new FieldMember(valueContext, method, collectAnnotations.build(), resolveParameterDescriptors(method.getParameterAnnotations(), mixInMethod == null ? null : mixInMethod.getParameterAnnotations()));
        }
    }

    /**
     * Follows the same three paths as createMethodDescriptor, using the count and annotations
     * cached on the MemberInfo, and reconciles a parameter count that differs from the number of
     * annotation arrays reflection reports.
     */
    public final ConstructorMember createConstructorDescriptor(MemberInfo member, MemberInfo mixIn) {
        TypeResolver constructorSource = (TypeResolver) this.nodeKey;
        // A negative paramCount means it has not been computed yet. It is cached on member after
        // the first lookup.
        int paramCount = member.paramCount;
        Constructor constructor = member.member;
        if (paramCount < 0) {
            paramCount = constructor.getParameterCount();
            member.paramCount = paramCount;
        }
        TaggedHolder[] parameterCaches = ResolverBase.EMPTY_CACHES;
        if (this.context == null) {
            TaggedHolder annotationMap = new TaggedHolder((byte) 7, false);
            if (paramCount != 0) {
                parameterCaches = new TaggedHolder[paramCount];
                for (int i = 0; i < paramCount; i++) {
                    parameterCaches[i] = new TaggedHolder((byte) 7, false);
                }
            }
            return new ConstructorMember(constructorSource, constructor, annotationMap, parameterCaches);
        } else if (paramCount == 0) {
            TaggedHolder resolveFieldDescriptor = resolveFieldDescriptor(member, mixIn);
            return new ConstructorMember(constructorSource, constructor, resolveFieldDescriptor, parameterCaches);
        } else {
            Annotation[][] annotationArr = member.paramAnnotations;
            if (annotationArr == null) {
                annotationArr = constructor.getParameterAnnotations();
                member.paramAnnotations = annotationArr;
            }
            int length = annotationArr.length;
            TaggedHolder[] parameterDescriptors = null;
            if (paramCount == length) {
                Annotation[][] mixInParamAnnotations = null;
                if (mixIn != null) {
                    mixInParamAnnotations = mixIn.paramAnnotations;
                    if (mixInParamAnnotations == null) {
                        mixInParamAnnotations = mixIn.member.getParameterAnnotations();
                        mixIn.paramAnnotations = mixInParamAnnotations;
                    }
                }
                parameterDescriptors = resolveParameterDescriptors(annotationArr, mixInParamAnnotations);
            } else {
                // Enum constructors take two hidden leading parameters, inner classes one
                Annotation[][] annotationArr3;
                Class declaringClass = constructor.getDeclaringClass();
                Annotation[] noAnnotations = EmptyIterators.NO_ANNOTATIONS;
                // Example: an enum constructor with one declared parameter reports 3 parameters
                // but 1 annotation array; that array is copied to slot 2, slots 0 and 1 stay null,
                // and mix-in annotations are not applied in this shifted case.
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
                // Any other mismatch, such as counts differing by three, cannot be aligned and is
                // raised as an internal error.
                if (parameterDescriptors == null) {
                    throw new IllegalStateException(String.format("Internal error: constructor for %s has mismatch: %d parameters; %d sets of annotations", constructor.getDeclaringClass().getName(), Integer.valueOf(paramCount), Integer.valueOf(annotationArr.length)));
                }
            }
            TaggedHolder resolveFieldDescriptor = resolveFieldDescriptor(member, mixIn);
            return new ConstructorMember(constructorSource, constructor, resolveFieldDescriptor, parameterDescriptors);
        }
    }

    public AnnotatedMemberResolver(AnnotationIntrospector context, TypeResolver key, boolean markerNodeCache) {
        super(context);
        this.nodeKey = key;
        this.markerNodeCache = markerNodeCache;
    }
}
