/*
 * Indexes observer methods by the lifecycle event each one handles and calls them reflectively.
 * The constructor keeps the given observer-to-event map and inverts it into event-to-observer
 * lists, in the map's iteration order. dispatchToObservers then invokes a list's methods on a
 * target, choosing the arguments from each method's kind.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ObserverRegistry {
   public final HashMap eventsByObserver;
   public final HashMap observersByEvent;

   public ObserverRegistry(HashMap eventsByObserver) {
      this.eventsByObserver = eventsByObserver;
      this.observersByEvent = new HashMap();

      for(Map.Entry entry : (Set<Map.Entry>) eventsByObserver.entrySet()) {
         LifecycleEvent event = (LifecycleEvent)entry.getValue();
         List observers = (List)this.observersByEvent.get(event);
         // A list is created on an event's first use, so an event with no observers has no entry;
         // get then returns null, which dispatchToObservers treats as nothing to call.
         if (observers == null) {
            observers = new ArrayList();
            this.observersByEvent.put(event, observers);
         }

         observers.add((ObserverMethodInfo)entry.getKey());
      }

   }

   public static void dispatchToObservers(List observers, ValueProvider owner, LifecycleEvent event, Object target) {
      if (observers != null) {
         // Observers run in reverse list order: for [a, b, c], c is called first.
         for(int index = observers.size() - 1; index >= 0; --index) {
            ObserverMethodInfo info = (ObserverMethodInfo)observers.get(index);
            Method method = info.method;

            try {
               // kind is the number of arguments the observer method takes
               switch (info.kind) {
                  // A kind outside 0..2 matches no case, so that method is skipped.
                  case 0:
                     method.invoke(target, (Object[])null);
                     break;
                  case 1:
                     method.invoke(target, owner);
                     break;
                  case 2:
                     method.invoke(target, owner, event);
               }
            } catch (InvocationTargetException e) {
               ErrorReporter.report("Failed to call observer method", e.getCause());
               // A throwing observer is reported and ends the dispatch, so the entries before it
               // in the list are not called.
               break;
            } catch (IllegalAccessException e) {
               // Access failures are not reported but rethrown unchecked.
               throw new RuntimeException(e);
            }
         }
      }

   }
}
