/*
 * An annotation holder that reports no annotations: hasAnnotation is false, getAnnotation is null
 * and size is zero. Three shared instances are exposed as constants. A static helper wraps a
 * constructor or method member in a ReflectiveMemberAccessor, first relaxing Java access checks
 * when the resource finder's features allow it.
 */
package unnamed;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class NullAccessProvider implements Serializable, AnnotationHolder {

   public static final NullAccessProvider EMPTY_ANNOTATIONS = new NullAccessProvider();
   public static final NullAccessProvider NO_ACCESS_CHECKS = new NullAccessProvider();
   public static final NullAccessProvider DEFAULT = new NullAccessProvider();

   public static MemberAccessor makeAccessible(ResourceFinder resourceFinder, Member member) {
      // Any member that is not a ConstructorMember is cast to FieldMember, so other member types
      // throw ClassCastException.
      if (member instanceof ConstructorMember) {
         ConstructorMember constructorMember = (ConstructorMember) member;
         Constructor<?> constructor = constructorMember.handle;
         if (resourceFinder.hasFeature(Feature.CAN_OVERRIDE_ACCESS_MODIFIERS)) {
            // The state of OVERRIDE_PUBLIC_ACCESS_MODIFIERS is passed on to fixAccess, which
            // receives it as its second argument.
            EmptyIterators.fixAccess(constructor, resourceFinder.hasFeature(Feature.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
         }
         return new ReflectiveMemberAccessor(constructor);
      } else {
         FieldMember fieldMember = (FieldMember) member;
         Method method = fieldMember.method;
         if (resourceFinder.hasFeature(Feature.CAN_OVERRIDE_ACCESS_MODIFIERS)) {
            EmptyIterators.fixAccess(method, resourceFinder.hasFeature(Feature.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
         }
         return new ReflectiveMemberAccessor(method);
      }
   }

   public boolean hasAnnotation(Class annotationClass) {
      return false;
   }

   @Override
   public Annotation getAnnotation(Class annotationClass) {
      return null;
   }

   @Override
   public int size() {
      return 0;
   }
}
