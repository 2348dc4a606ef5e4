package unnamed;

import java.lang.reflect.Method;

/**
 * ClassesInfoCache.MethodReference: an annotated observer method and how many arguments it takes
 * (0 none, 1 the owner, 2 the owner and the event).
 */
public final class ObserverMethodInfo {
    public final int kind;
    public final Method method;

    public ObserverMethodInfo(int kind, Method method) {
        this.kind = kind;
        this.method = method;
        method.setAccessible(true);
    }
}
