/*
 * A two-argument step chosen by kind: 0 forwards to AccountManager, 1 resolves or rejects a plugin
 * Invoke, and any other kind searches the first argument for any payload character, starting at an
 * index.
 */
package unnamed;

import app.tauri.plugin.Invoke;
import app.sydator.mobile.engine.MobileEnginePlugin;

public final class CallbackAdapter implements ComputeStep { // 按 kind 分派的两参回调。
    public final byte kind; public final Object payload;
    public CallbackAdapter(MobileEnginePlugin plugin, Invoke invoke) { this.kind = 1; this.payload = invoke; }

    @Override public Object apply(Object first, Object second) {
        switch (kind) {
            case 0: return AccountManager.requestWithDefaults((AccountManager) payload, (String) first,
                null, (String) second, 6);
            case 1: { Invoke invoke = (Invoke) payload;
                // A null error means success, so the result resolves the call.
                if ((Throwable) second == null) MobileEnginePlugin.resolve(invoke, first);
                else MobileEnginePlugin.reject(invoke, (Throwable) second);
                return Unit.INSTANCE; }
            default: { int index = StringScan.indexOfAny((CharSequence) first, (char[]) payload,
                ((Integer) second).intValue(), false);
                // A hit is reported as its index with length 1, and no hit gives null.
                return index >= 0 ? new KeyValuePair(index, 1) : null; }
        }
    }

    public CallbackAdapter(Object payload, byte kind) { this.kind = kind; this.payload = payload; }
}
