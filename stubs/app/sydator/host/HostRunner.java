// Stand-in for the Tauri host as a program: runs a HostSession under Robolectric. Each line on
// standard input is one request, {"command": "...", ...payload}; each answer and each event the
// plugin pushes is printed as one JSON line; "&" before a request sends it without waiting for
// its answer. Lines that start with "!" drive the host: !pause,
// !resume, !destroy, !pick <path> (answer the open picker with a file or folder of this
// machine), !pick-cancel, !wait <ms>, !quit.
package app.sydator.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class HostRunner {
    private HostRunner() {}

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
