/*
 * Lifecycle observer that connects one result key to the owner's lifecycle. On start it registers
 * the callback and contract in the registry and delivers any result stored while it was away. On
 * stop it removes only the callback. On destroy it unregisters the key from the registry. Other
 * events are ignored.
 */
package unnamed;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LifecycleRestoreObserver implements LifecycleObserver {
   public final ResultRegistry registry;
   public final String key;
   public final ResultListener callback;
   public final ResultContract contract;

   public LifecycleRestoreObserver(ResultRegistry registry, String key, ResultListener callback, ResultContract contract) {
      this.registry = registry;
      this.key = key;
      this.callback = callback;
      this.contract = contract;
   }

   @Override
   public final void onStateChanged(ValueProvider source, LifecycleEvent event) {
      LifecycleEvent start = LifecycleEvent.ON_START;
      ResultRegistry registry = this.registry;
      String key = this.key;
      if (start == event) {
         Map callbacks = registry.callbacks;
         Bundle pendingResults = registry.pendingResults;
         LinkedHashMap parsedResults = registry.parsedResults;
         ResultListener callback = this.callback;
         ResultContract contract = this.contract;
         // The callback is registered before the stored results are handed over.
         callbacks.put(key, new CallbackEntry(callback, contract));
         // Deliver a result that arrived while the observer was stopped.
         if (parsedResults.containsKey(key)) {
            Object result = parsedResults.get(key);
            // The parsed result is removed before the callback runs, so it is delivered only once.
            parsedResults.remove(key);
            callback.onResult(result);
         }

         // A raw result kept in the Bundle is parsed through the contract with its result code. On
         // one start, both this result and a parsed result can reach the callback, with the parsed
         // one first.
         StoredResult stored = (StoredResult) MathUtil.readParcelable(key, pendingResults);
         if (stored != null) {
            pendingResults.remove(key);
            int resultCode = stored.resultCode;
            callback.onResult(contract.parseResult(stored.data, resultCode));
            return;
         }
      } else {
         if (LifecycleEvent.ON_STOP == event) {
            // The key stays registered, so results arriving while stopped are kept until the next
            // start instead of being delivered.
            registry.callbacks.remove(key);
            return;
         }

         if (LifecycleEvent.ON_DESTROY == event) {
            registry.unregister(key);
         }
      }
   }
}
