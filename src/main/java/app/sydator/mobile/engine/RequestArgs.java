/*
 * Carries the single command string sent with a Tauri plugin invoke call; until one is set, the
 * command is empty.
 */
package app.sydator.mobile.engine;

import androidx.annotation.NonNull;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class RequestArgs {
    private @NonNull String command = "";

    public final @NonNull String getCommand() {
        return command;
    }

    public final void setCommand(final @NonNull String command) {
        this.command = command;
    }
}
