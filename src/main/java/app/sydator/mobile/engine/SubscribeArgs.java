/*
 * Carries the optional Tauri Channel a caller supplies when subscribing, for sending events back;
 * it stays null if none is given.
 */
package app.sydator.mobile.engine;

import androidx.annotation.Nullable;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

@InvokeArg
public final class SubscribeArgs {
    private @Nullable Channel onEvent;

    public final @Nullable Channel getOnEvent() {
        return onEvent;
    }

    public final void setOnEvent(final @Nullable Channel onEvent) {
        this.onEvent = onEvent;
    }
}
