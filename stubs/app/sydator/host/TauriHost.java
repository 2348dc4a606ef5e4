// Stand-in for the Tauri host (the Rust core and web front end that load this plugin): under
// Robolectric it starts an Activity, constructs the plugin with it as Tauri would, shows the web
// view as the Activity's content, calls load and subscribe, sends requests to the plugin's request
// command, keeps the events it pushes, tells it of the Activity's lifecycle and answers its
// document pickers from this machine's files through LocalDocumentsProvider.
package app.sydator.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import app.sydator.android.MainActivity;
import app.sydator.android.RustWebView;
import app.sydator.mobile.engine.MobileEnginePlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.File;
import java.security.Security;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public final class TauriHost {
    /** A rejected request: the code and message the plugin gave. */
    public static final class Rejection extends RuntimeException {
        public final String code;

        public Rejection(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final Activity activity;
    public final MobileEnginePlugin plugin;
    public final RustWebView webView;
    public final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

    public TauriHost(Consumer<JSONObject> eventListener) {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        try {
            LocalTls.trustLocalhost();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ProviderInfo documents = new ProviderInfo();
        documents.authority = LocalDocumentsProvider.AUTHORITY;
        documents.exported = true;
        documents.grantUriPermissions = true;
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(documents);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        plugin = new MobileEnginePlugin(activity);
        webView = new RustWebView(activity);
        activity.setContentView(webView);
        plugin.load(webView);
        JSObject args = new JSObject();
        try {
            args.put("onEvent", "__CHANNEL__:1");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        plugin.subscribe(new Invoke("subscribe", args, (resolved, value) -> {}, (id, data) -> {
            try {
                JSONObject event = new JSONObject(data);
                events.add(event);
                eventListener.accept(event);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }));
        plugin.onResume();
    }

    /** Sends a request; the future completes with the resolved value or a Rejection. */
    public CompletableFuture<Object> send(String command, JSONObject payload) {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        try {
            JSObject args = new JSObject(payload.toString());
            args.put("command", command);
            plugin.request(new Invoke("request", args, (resolved, value) -> {
                if (resolved) {
                    answer.complete(value);
                } else {
                    JSONObject error = (JSONObject) value;
                    answer.completeExceptionally(new Rejection(error.optString("code"), error.optString("message")));
                }
            }, (id, data) -> {}));
        } catch (JSONException e) {
            answer.completeExceptionally(e);
        }
        return answer;
    }

    /** Sends a request and waits for its answer, running the main thread meanwhile. */
    public Object call(String command, JSONObject payload) {
        return await(send(command, payload));
    }

    public Object await(CompletableFuture<Object> answer) {
        long deadline = System.currentTimeMillis() + 120000L;
        while (!answer.isDone()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("No answer within two minutes");
            }
            idle();
            sleep();
        }
        try {
            return answer.join();
        } catch (java.util.concurrent.CompletionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : e;
        }
    }

    /** Waits for the next event of the type, running the main thread meanwhile. */
    public JSONObject awaitEvent(String type) {
        long deadline = System.currentTimeMillis() + 120000L;
        while (System.currentTimeMillis() < deadline) {
            idle();
            for (JSONObject event : events) {
                if (type.equals(event.optString("type"))) {
                    events.remove(event);
                    return event;
                }
            }
            sleep();
        }
        throw new IllegalStateException("No " + type + " event within two minutes");
    }

    /** Runs what is posted to the main thread. */
    public void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public void pause() {
        plugin.onPause();
        controller.pause();
    }

    public void resume() {
        controller.resume();
        plugin.onResume();
    }

    public void destroy() {
        plugin.onDestroy();
        controller.pause().stop().destroy();
    }

    /**
     * Answers the picker the plugin opened last with a file or folder of this machine, or cancels
     * it when the file is null. Returns false when no picker is open.
     */
    public boolean answerPicker(File file) {
        idle();
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        if (opened == null) {
            return false;
        }
        if (file == null) {
            plugin.handleActivityResult(opened.requestCode, Activity.RESULT_CANCELED, null);
            return true;
        }
        String action = opened.intent.getAction();
        Uri uri;
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)) {
            uri = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, file.getAbsolutePath());
        } else {
            if (Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
                // The system picker creates the document it hands back.
                if (file.isDirectory()) {
                    file = new File(file, opened.intent.getStringExtra(Intent.EXTRA_TITLE));
                }
                try {
                    file.createNewFile();
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            uri = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, file.getAbsolutePath());
        }
        plugin.handleActivityResult(opened.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        return true;
    }

    private static void sleep() {
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
