// Stand-in for the Tauri host's session with the plugin, run by HostRunner under Robolectric:
// the request loop over standard input and output. A request line is answered before the next
// line is read, unless it starts with "&"; answers name the request by its number.
package app.sydator.host;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public final class HostSession {
    private static final String END = "\u0000end";

    @Test
    public void run() throws Exception {
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
        TauriHost host = new TauriHost(event -> {
            try {
                print(out, new JSONObject().put("event", event));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (java.io.IOException ignored) {
                // Input ended.
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        Map<Integer, CompletableFuture<Object>> open = new ConcurrentHashMap<>();
        int next = 0;
        boolean ended = false;
        while (!ended || !open.isEmpty()) {
            host.idle();
            reportPhone(out, host);
            String line = ended ? null : lines.poll(20L, TimeUnit.MILLISECONDS);
            if (ended) {
                Thread.sleep(20L);
            }
            if (line == null || line.isBlank()) {
                continue;
            }
            if (line.equals(END) || line.equals("!quit")) {
                ended = true;
            } else if (line.equals("!pause")) {
                host.pause();
            } else if (line.equals("!resume")) {
                host.resume();
            } else if (line.equals("!destroy")) {
                host.destroy();
            } else if (line.startsWith("!pick")) {
                String path = line.startsWith("!pick ") ? line.substring(6).trim() : null;
                if (!host.answerPicker(path == null ? null : new File(path))) {
                    print(out, new JSONObject().put("host", "no picker is open"));
                }
            } else if (line.startsWith("!wait ")) {
                long until = System.currentTimeMillis() + Long.parseLong(line.substring(6).trim());
                while (System.currentTimeMillis() < until) {
                    host.idle();
                    Thread.sleep(20L);
                }
            } else {
                // A request waits for its answer before the next line is read, unless it starts
                // with "&".
                boolean wait = !line.startsWith("&");
                int id = ++next;
                JSONObject request = new JSONObject(wait ? line : line.substring(1));
                String command = (String) request.remove("command");
                CompletableFuture<Object> answer = host.send(command, request);
                open.put(id, answer);
                answer.whenComplete((value, error) -> {
                    open.remove(id);
                    try {
                        JSONObject printed = new JSONObject().put("request", id).put("command", command);
                        if (error == null) {
                            printed.put("ok", true).put("value", value == null ? JSONObject.NULL : value);
                        } else {
                            Throwable cause = error instanceof java.util.concurrent.CompletionException ? error.getCause() : error;
                            String code = cause instanceof TauriHost.Rejection ? ((TauriHost.Rejection) cause).code : "HOST";
                            printed.put("ok", false).put("code", code).put("message", cause.getMessage());
                        }
                        print(out, printed);
                    } catch (org.json.JSONException e) {
                        throw new IllegalStateException(e);
                    }
                });
                while (wait && !answer.isDone()) {
                    host.idle();
                    Thread.sleep(10L);
                }
            }
        }
    }

    /** Prints what the plugin made the phone do: services started or stopped, activities started. */
    private static void reportPhone(PrintStream out, TauriHost host) throws org.json.JSONException {
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            print(out, new JSONObject().put("phone", "service started").put("intent", intent.toUri(0)));
        }
        for (Intent intent; (intent = application.getNextStoppedService()) != null; ) {
            print(out, new JSONObject().put("phone", "service stopped").put("intent", intent.toUri(0)));
        }
        for (Intent intent; (intent = Shadows.shadowOf(host.activity).getNextStartedActivity()) != null; ) {
            print(out, new JSONObject().put("phone", "activity started").put("intent", intent.toUri(0)));
        }
    }

    private static void print(PrintStream out, JSONObject line) {
        synchronized (out) {
            out.println(line);
        }
    }
}
