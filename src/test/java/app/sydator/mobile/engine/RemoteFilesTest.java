/*
 * Runs the host's SFTP calls and file operations against a TestSshServer whose root is a fresh
 * temporary folder, then checks the outcome on that folder directly through java.nio. Each test
 * connects once in start and reuses the returned ids. request copies them for every call, entry
 * reads the listing entry that operations take as their expected state, and operate waits on
 * file-operation events until the started operation ends. Finished operations leave receipts,
 * which are read back from workbench-snapshot as tasks.
 */
package app.sydator.mobile.engine;

import static app.sydator.mobile.engine.WorkbenchTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.sydator.host.TauriHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SFTP against a real SSH server on this machine: listing, links, the file operations with their
 * events and receipts, and the remote text editor.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFilesTest {
    private TestSshServer server;
    private Path root;
    private TauriHost host;
    private JSONObject ids;

    @Before
    public void start() throws Exception {
        root = Files.createTempDirectory("sftp-root");
        server = TestSshServer.start(root);
        host = new TauriHost(event -> {});
        host.call("store-setup", new JSONObject().put("password", "local secret"));
        // Ids of the connected session, copied by request and never changed in place.
        ids = server.connect(host);
    }

    @After
    public void stop() throws Exception {
        host.destroy();
        server.close();
    }

    /** A request on the connected session. */
    private JSONObject request() throws Exception {
        // Copies through toString, so the put calls of one request never leak into the shared ids
        // or into the next request.
        return new JSONObject(ids.toString());
    }

    /** The listing entry of the name in the folder, as the front end passes it back as "expected". */
    private JSONObject entry(String folder, String name) throws Exception {
        // The entry is returned as listed, so it records the file's state at listing time; the
        // refusal test relies on that when the file changes afterwards.
        JSONArray entries = ((JSONObject) host.call("sftp-list", request().put("path", folder))).getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("name").equals(name)) {
                return entries.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " not listed in " + folder);
    }

    /** Starts a file operation and returns its last state, once it has ended. */
    private JSONObject operate(JSONObject operation) throws Exception {
        String id = ((JSONObject) host.call("file-operation", operation)).getString("id");
        while (true) {
            // Events of other operations and running states are passed over; only the end state of
            // this id returns.
            JSONObject state = host.awaitEvent("file-operation").getJSONObject("operation");
            if (state.getString("id").equals(id) && !state.getString("status").equals("running")) {
                return state;
            }
        }
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(root.resolve(name)), StandardCharsets.UTF_8);
    }

    @Test
    public void listsAFolderAndInspectsALink() throws Exception {
        Files.createDirectory(root.resolve("docs"));
        Files.write(root.resolve("notes.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        Files.createSymbolicLink(root.resolve("latest"), Paths.get("docs"));
        JSONObject listing = (JSONObject) host.call("sftp-list", request().put("path", "/"));
        assertEquals("/", listing.getString("path"));
        // The folder, the file and the link; nothing else is listed for the root.
        assertEquals(3, listing.getJSONArray("entries").length());
        assertEquals("directory", entry("/", "docs").getString("kind"));
        // Five bytes, the length of hello.
        assertEquals(5, entry("/", "notes.txt").getLong("size"));
        assertEquals("link", entry("/", "latest").getString("kind"));
        JSONObject link = (JSONObject) host.call("sftp-link", request().put("path", "/latest"));
        // target is the link text as stored, resolved is the absolute path it leads to, and kind
        // is the type of what it leads to.
        assertEquals("docs", link.getString("target"));
        assertEquals("/docs", link.getString("resolved"));
        assertEquals("directory", link.getString("kind"));
        // Asking for the link of a regular file is refused with LINK_CHANGED.
        assertEquals("LINK_CHANGED", code(() -> host.call("sftp-link", request().put("path", "/notes.txt"))));
        Path crowded = Files.createDirectory(root.resolve("crowded"));
        // The bound is inclusive, so 20001 files are made and the listing limit lies below that
        // count.
        for (int i = 0; i <= 20000; i++) {
            Files.createFile(crowded.resolve(Integer.toString(i)));
        }
        assertEquals("DIRECTORY_LIMIT", code(() -> host.call("sftp-list", request().put("path", "/crowded"))));
    }

    @Test
    public void fileOperationsChangeTheServerAndLeaveReceipts() throws Exception {
        // Names with glob characters, which JSch would expand unless the paths are escaped.
        Files.write(root.resolve("a.txt"), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.createDirectory(root.resolve("out?"));
        // Each operation here completes and leaves one receipt: mkdir, rename, move, copy, chmod
        // and remove make the six checked at the end.
        assertEquals("completed", operate(request().put("kind", "mkdir").put("directory", "/").put("name", "box*")).getString("status"));
        assertTrue(Files.isDirectory(root.resolve("box*")));
        assertEquals("completed", operate(request().put("kind", "rename").put("path", "/a.txt")
                .put("expected", entry("/", "a.txt")).put("directory", "/").put("name", "b.txt")).getString("status"));
        assertEquals("completed", operate(request().put("kind", "move").put("path", "/b.txt")
                .put("expected", entry("/", "b.txt")).put("directory", "/box*").put("name", "b.txt")).getString("status"));
        JSONObject copied = operate(request().put("kind", "copy").put("path", "/box*")
                .put("expected", entry("/", "box*")).put("directory", "/out?").put("name", "copy"));
        // The operation's message is the assertion message, so a failed copy shows its reason.
        assertEquals(copied.getString("message"), "completed", copied.getString("status"));
        assertEquals("alpha", read("out?/copy/b.txt"));
        // The copy left only its target in out?, with no second entry beside it.
        assertEquals(1, root.resolve("out?").toFile().list().length);
        // 0600 is an octal literal, owner read and write only, matching rw------- below.
        assertEquals("completed", operate(request().put("kind", "chmod").put("path", "/out?/copy/b.txt")
                .put("expected", entry("/out?/copy", "b.txt")).put("mode", 0600)).getString("status"));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(root.resolve("out?/copy/b.txt"))));
        // Remove needs the confirmation to repeat the full path; changed counts 2, the folder box*
        // and the b.txt moved into it.
        JSONObject removed = operate(request().put("kind", "remove").put("path", "/box*")
                .put("expected", entry("/", "box*")).put("confirmation", "/box*"));
        assertEquals("completed", removed.getString("status"));
        assertEquals(2, removed.getInt("changed"));
        assertFalse(Files.exists(root.resolve("box*")));
        JSONArray receipts = ((JSONObject) host.call("workbench-snapshot", new JSONObject())).getJSONArray("tasks");
        assertEquals(6, receipts.length());
        for (int i = 0; i < receipts.length(); i++) {
            assertEquals("completed", receipts.getJSONObject(i).getString("status"));
        }
        // Receipts are in start order, so the remove is the last of the six.
        assertEquals("remove", receipts.getJSONObject(5).getString("kind"));
        assertEquals(2, receipts.getJSONObject(5).getInt("changed"));
    }

    @Test
    public void fileOperationsRefuseBadNamesChangedFilesSelfCopiesAndUnconfirmedRemoves() throws Exception {
        Files.createDirectories(root.resolve("box/inner"));
        Files.write(root.resolve("a.txt"), "alpha".getBytes(StandardCharsets.UTF_8));
        JSONObject listed = entry("/", "a.txt");
        // A name with a slash is refused by the call itself, before any operation starts, so it
        // leaves no receipt.
        assertEquals("FILE_NAME", code(() -> host.call("file-operation", request().put("kind", "mkdir").put("directory", "/").put("name", "x/y"))));
        // The confirmation box lacks the leading slash of /box and is refused the same way.
        assertEquals("CONFIRM_PATH", code(() -> host.call("file-operation", request().put("kind", "remove").put("path", "/box")
                .put("expected", entry("/", "box")).put("confirmation", "box"))));
        // Written after listed was taken, so the rename's expected state no longer matches; the
        // rename fails and a.txt stays in place.
        Files.write(root.resolve("a.txt"), "changed".getBytes(StandardCharsets.UTF_8));
        JSONObject renamed = operate(request().put("kind", "rename").put("path", "/a.txt").put("expected", listed)
                .put("directory", "/").put("name", "b.txt"));
        assertEquals("failed", renamed.getString("status"));
        assertTrue(renamed.getString("message").contains("已改变"));
        assertTrue(Files.exists(root.resolve("a.txt")));
        // Copying /box into its own inner folder fails without creating anything there.
        JSONObject selfCopy = operate(request().put("kind", "copy").put("path", "/box").put("expected", entry("/", "box"))
                .put("directory", "/box/inner").put("name", "box"));
        assertEquals("failed", selfCopy.getString("status"));
        assertTrue(selfCopy.getString("message").contains("子目录"));
        assertFalse(Files.exists(root.resolve("box/inner/box")));
        JSONArray receipts = ((JSONObject) host.call("workbench-snapshot", new JSONObject())).getJSONArray("tasks");
        // Only the rename and the self-copy started, so there are two receipts, the later one
        // failed.
        assertEquals(2, receipts.length());
        assertEquals("failed", receipts.getJSONObject(1).getString("status"));
    }

    @Test
    public void editorOpensSavesWithABackupAndCloses() throws Exception {
        Files.write(root.resolve("app.conf"), "port=1\n".getBytes(StandardCharsets.UTF_8));
        // The returned id names this open file for save and close.
        JSONObject opened = (JSONObject) host.call("editor-open", request().put("path", "/app.conf"));
        assertEquals("port=1\n", opened.getString("text"));
        // With backup true, the old text is kept in a separate file whose path comes back as
        // backupPath.
        JSONObject saved = (JSONObject) host.call("editor-save", request().put("change",
                new JSONObject().put("id", opened.getString("id")).put("text", "port=2\n").put("backup", true)));
        assertTrue(saved.getBoolean("saved"));
        assertEquals("port=2\n", read("app.conf"));
        // backupPath is a server path with a leading slash; dropping the slash resolves the file
        // under root.
        assertEquals("port=1\n", read(saved.getString("backupPath").substring(1)));
        assertEquals("port=2\n", ((JSONObject) host.call("editor-open", request().put("path", "/app.conf"))).getString("text"));
        host.call("editor-close", request().put("id", opened.getString("id")));
        // Once closed, the id no longer saves: EDITOR_STALE.
        assertEquals("EDITOR_STALE", code(() -> host.call("editor-save", request().put("change",
                new JSONObject().put("id", opened.getString("id")).put("text", "port=3\n")))));
    }

    @Test
    public void editorRefusesAChangedFileAndAFilePastTheLimit() throws Exception {
        Files.write(root.resolve("app.conf"), "port=1\n".getBytes(StandardCharsets.UTF_8));
        JSONObject opened = (JSONObject) host.call("editor-open", request().put("path", "/app.conf"));
        // Changed on the server after opening, so the save finds a conflict and writes nothing.
        Files.write(root.resolve("app.conf"), "port=9\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("EDITOR_CONFLICT", code(() -> host.call("editor-save", request().put("change",
                new JSONObject().put("id", opened.getString("id")).put("text", "port=2\n")))));
        assertEquals("port=9\n", read("app.conf"));
        // No backup or other file was left beside app.conf.
        assertEquals(1, root.toFile().list().length);
        // 5 MiB plus one byte, 5242881 bytes, is refused at open with EDITOR_LIMIT.
        Files.write(root.resolve("big.log"), new byte[5 * 1024 * 1024 + 1]);
        assertEquals("EDITOR_LIMIT", code(() -> host.call("editor-open", request().put("path", "/big.log"))));
    }

    @Test
    public void aRunningFileOperationKeepsTheEditorOutUntilItIsCancelled() throws Exception {
        Files.write(root.resolve("data.bin"), new byte[4096]);
        Files.write(root.resolve("app.conf"), "port=1\n".getBytes(StandardCharsets.UTF_8));
        CountDownLatch release = new CountDownLatch(1);
        // From here, reads on the server wait on release; readsHeld is acquired once a read is
        // held, so the copy is known to be under way.
        server.holdReads(release);
        String id = ((JSONObject) host.call("file-operation", request().put("kind", "copy").put("path", "/data.bin")
                .put("expected", entry("/", "data.bin")).put("directory", "/").put("name", "copy.bin"))).getString("id");
        assertTrue(server.readsHeld.tryAcquire(60, TimeUnit.SECONDS));
        // While the copy runs, opening the editor is refused with EDITOR_BUSY.
        assertEquals("EDITOR_BUSY", code(() -> host.call("editor-open", request().put("path", "/app.conf"))));
        // Cancel drops the channel, so the held read ends on this side while the server still holds it.
        assertTrue(((JSONObject) host.call("file-operation-cancel", request().put("id", id))).getBoolean("cancelled"));
        JSONObject state;
        // Passes over running states until the cancelled operation reports its end.
        do {
            state = host.awaitEvent("file-operation").getJSONObject("operation");
        } while (state.getString("status").equals("running"));
        // Stops holding reads and lets go of the one still held on the server side, once the end
        // state is in hand.
        server.holdReads(null);
        release.countDown();
        // A cancelled copy ends as unknown rather than failed, and its message names the staging
        // file .up-shell-<id>.stage.
        assertEquals("unknown", state.getString("status"));
        assertTrue(state.getString("message").contains(".up-shell-" + id + ".stage"));
        // The target itself was never created.
        assertFalse(Files.exists(root.resolve("copy.bin")));
        assertEquals("unknown", ((JSONObject) host.call("workbench-snapshot", new JSONObject())).getJSONArray("tasks").getJSONObject(0).getString("status"));
        // With the operation over, the editor opens again.
        assertEquals("port=1\n", ((JSONObject) host.call("editor-open", request().put("path", "/app.conf"))).getString("text"));
    }
}
