package app.sydator.mobile.engine;

import static app.sydator.mobile.engine.WorkbenchTest.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sydator.host.TauriHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Transfers between this "phone" and a real SSH server: upload a picked file, download a file and
 * a folder into what the pickers give, resume after an interruption, refuse a changed source, and
 * leave nothing half-written behind a cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private static final int MIB = 1 << 20;

    private TestSshServer server;
    private TauriHost host;
    private Path phone;
    private JSONObject ids;
    /** Sees each "transfer" event on the thread that sends it, before the transfer goes on. */
    private volatile Consumer<JSONObject> watcher = transfer -> {};

    @Before
    public void start() throws Exception {
        server = TestSshServer.start(Files.createTempDirectory("sftp-root"));
        phone = Files.createTempDirectory("phone");
        host = new TauriHost(event -> {
            if (event.optString("type").equals("transfer")) {
                watcher.accept(event.optJSONObject("transfer"));
            }
        });
        host.call("store-setup", new JSONObject().put("password", "local secret"));
        ids = server.connect(host);
    }

    @After
    public void stop() throws Exception {
        host.destroy();
        server.close();
    }

    private static byte[] randomBytes(int seed, int size) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /**
     * Starts a transfer of the kind ({key: value} names the remote side or the task to resume) and
     * answers the picker it opens with the file or folder of this machine (null cancels it).
     */
    private CompletableFuture<Object> start(String kind, String key, String value, File picked) throws Exception {
        CompletableFuture<Object> started = host.send("transfer-start", new JSONObject(ids.toString()).put("kind", kind).put(key, value));
        long deadline = System.currentTimeMillis() + 120000L;
        while (!host.answerPicker(picked)) {
            assertTrue("No picker opened", System.currentTimeMillis() < deadline && !started.isDone());
            Thread.sleep(10L);
        }
        return started;
    }

    /** Starts a transfer with the file or folder picked, and returns the started task's id. */
    private String transfer(String kind, String key, String value, File picked) throws Exception {
        return ((JSONObject) host.await(start(kind, key, value, picked))).getString("id");
    }

    /** Waits for the task's last "transfer" event, adding every event of the task to seen when given. */
    private JSONObject finished(String id, List<JSONObject> seen) throws Exception {
        while (true) {
            JSONObject transfer = host.awaitEvent("transfer").getJSONObject("transfer");
            if (!transfer.getString("id").equals(id)) {
                continue;
            }
            if (seen != null) {
                seen.add(transfer);
            }
            String status = transfer.getString("status");
            // A job that ends after its commit began stays "unknown" and says it won't retry.
            if (status.equals("completed") || status.equals("failed") || status.equals("cancelled")
                    || status.equals("unknown") && transfer.getString("message").endsWith("不会自动重试。")) {
                return transfer;
            }
        }
    }

    private JSONObject finished(String id) throws Exception {
        return finished(id, null);
    }

    /** Starts a transfer that the server breaks off half-way, and returns the failed task's id. */
    private String interrupted(String kind, String key, String value, File picked) throws Exception {
        server.failFrom(MIB / 2);
        String id = transfer(kind, key, value, picked);
        assertEquals("failed", finished(id).getString("status"));
        server.failFrom(Long.MAX_VALUE);
        return id;
    }

    /** Cancels the task from the event watcher, so the transfer goes on only once the cancel is in. */
    private void cancel(JSONObject transfer) {
        watcher = event -> {};
        try {
            host.send("transfer-cancel", new JSONObject().put("id", transfer.getString("id"))).join();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void uploadsAPickedFile() throws Exception {
        byte[] content = randomBytes(1, 300000);
        File picked = phone.resolve("photo.bin").toFile();
        Files.write(picked.toPath(), content);
        String id = transfer("upload", "directory", "/", picked);
        assertEquals("completed", finished(id).getString("status"));
        assertArrayEquals(content, Files.readAllBytes(server.root.resolve("photo.bin")));
        assertEquals(List.of("photo.bin"), Arrays.asList(server.root.toFile().list()));
        // The task is recorded in the workbench until it is removed.
        JSONArray tasks = ((JSONObject) host.call("workbench-snapshot", new JSONObject())).getJSONArray("tasks");
        assertEquals("completed", tasks.getJSONObject(0).getString("status"));
        host.call("transfer-remove", new JSONObject().put("id", id));
        assertEquals(0, ((JSONObject) host.call("workbench-snapshot", new JSONObject())).getJSONArray("tasks").length());
    }

    @Test
    public void downloadsAFile() throws Exception {
        byte[] content = randomBytes(2, 300000);
        Files.write(server.root.resolve("report.bin"), content);
        String id = transfer("download", "path", "/report.bin", phone.toFile());
        assertEquals("completed", finished(id).getString("status"));
        assertArrayEquals(content, Files.readAllBytes(phone.resolve("report.bin")));
    }

    @Test
    public void downloadsAFolderIntoAPickedFolder() throws Exception {
        Files.write(Files.createDirectories(server.root.resolve("logs/2024")).resolve("a.txt"), "first".getBytes());
        Files.write(server.root.resolve("logs/b.txt"), new byte[0]);
        Files.createDirectories(server.root.resolve("logs/empty"));
        String id = transfer("folder", "path", "/logs", phone.toFile());
        assertEquals("completed", finished(id).getString("status"));
        assertEquals("first", new String(Files.readAllBytes(phone.resolve("logs/2024/a.txt"))));
        assertEquals(0, Files.size(phone.resolve("logs/b.txt")));
        assertTrue(Files.isDirectory(phone.resolve("logs/empty")));
        // Only the delivered folder is left: its stage was renamed into it.
        assertEquals(List.of("logs"), Arrays.asList(phone.toFile().list()));
    }

    @Test
    public void aCancelledPickerStartsNothingAndFreesThePicker() throws Exception {
        CompletableFuture<Object> started = start("upload", "directory", "/", null);
        assertEquals("CANCELLED", code(() -> host.await(started)));
        Files.write(phone.resolve("note.txt"), "note".getBytes());
        assertEquals("completed", finished(transfer("upload", "directory", "/", phone.resolve("note.txt").toFile())).getString("status"));
    }

    @Test
    public void anInterruptedDownloadResumesFromItsCheckpointAndMatchesByHash() throws Exception {
        byte[] content = randomBytes(3, MIB);
        Files.write(server.root.resolve("big.bin"), content);
        String id = interrupted("download", "path", "/big.bin", phone.toFile());
        transfer("download", "resumeId", id, phone.toFile());
        List<JSONObject> seen = new ArrayList<>();
        assertEquals("completed", finished(id, seen).getString("status"));
        // The bytes already received are read again against the server before new ones follow.
        assertEquals("正在核对已下载内容…", seen.get(0).getString("message"));
        assertArrayEquals(content, Files.readAllBytes(phone.resolve("big.bin")));
    }

    @Test
    public void anInterruptedUploadGoesOnFromTheStagedBytes() throws Exception {
        byte[] content = randomBytes(4, MIB);
        File picked = phone.resolve("video.bin").toFile();
        Files.write(picked.toPath(), content);
        String id = interrupted("upload", "directory", "/", picked);
        transfer("upload", "resumeId", id, picked);
        List<JSONObject> seen = new ArrayList<>();
        assertEquals("completed", finished(id, seen).getString("status"));
        JSONObject sending = seen.stream().filter(event -> event.optString("message").equals("正在上传…")).findFirst().get();
        assertTrue(sending.getLong("bytes") >= MIB / 2);
        assertArrayEquals(content, Files.readAllBytes(server.root.resolve("video.bin")));
        assertEquals(List.of("video.bin"), Arrays.asList(server.root.toFile().list()));
    }

    @Test
    public void anInterruptedFolderDownloadResumesIntoTheSameFolder() throws Exception {
        byte[] content = randomBytes(5, MIB);
        Files.write(Files.createDirectories(server.root.resolve("site/img")).resolve("a.bin"), content);
        Files.write(server.root.resolve("site/index.html"), "<p>hi</p>".getBytes());
        String id = interrupted("folder", "path", "/site", phone.toFile());
        transfer("folder", "resumeId", id, phone.toFile());
        assertEquals("completed", finished(id).getString("status"));
        assertArrayEquals(content, Files.readAllBytes(phone.resolve("site/img/a.bin")));
        assertEquals("<p>hi</p>", new String(Files.readAllBytes(phone.resolve("site/index.html"))));
    }

    @Test
    public void aRemoteFileChangedBetweenRunsIsRefused() throws Exception {
        Files.write(server.root.resolve("big.bin"), randomBytes(6, MIB));
        String file = interrupted("download", "path", "/big.bin", phone.toFile());
        Files.write(server.root.resolve("big.bin"), randomBytes(7, MIB + 1));
        transfer("download", "resumeId", file, phone.toFile());
        JSONObject refused = finished(file);
        assertEquals("failed", refused.getString("status"));
        assertEquals("\u539f\u670d\u52a1\u5668\u6216\u6587\u4ef6\u5df2\u53d8\u5316\uff0c\u8bf7\u5148\u6838\u5b9e\u3002", refused.getString("message"));
        assertEquals(0, Files.size(phone.resolve("big.bin")));

        Files.write(Files.createDirectories(server.root.resolve("site")).resolve("a.bin"), randomBytes(8, MIB));
        String folder = interrupted("folder", "path", "/site", phone.toFile());
        // Same size, another time of change: the folder's listing no longer matches its checkpoint.
        Files.write(server.root.resolve("site/a.bin"), randomBytes(9, MIB));
        Files.setLastModifiedTime(server.root.resolve("site/a.bin"), java.nio.file.attribute.FileTime.fromMillis(86400000L));
        transfer("folder", "resumeId", folder, phone.toFile());
        refused = finished(folder);
        assertEquals("failed", refused.getString("status"));
        assertEquals("\u539f\u6587\u4ef6\u5939\u5185\u5bb9\u6216\u5c5e\u6027\u5df2\u53d8\u5316\uff0c\u8bf7\u5148\u6838\u5b9e\u3002", refused.getString("message"));
        assertEquals(List.of("big.bin"), Arrays.asList(phone.toFile().list()));
    }

    @Test
    public void aCancelledTransferLeavesNoPartialFileInTheDestination() throws Exception {
        // An upload cancelled as it starts sending to its stage: the target folder keeps neither the file nor the stage.
        File picked = phone.resolve("video.bin").toFile();
        Files.write(picked.toPath(), randomBytes(10, MIB));
        watcher = transfer -> {
            if (transfer.optString("status").equals("running") && transfer.optString("message").equals("正在上传…")) {
                cancel(transfer);
            }
        };
        assertEquals("cancelled", finished(transfer("upload", "directory", "/", picked)).getString("status"));
        assertEquals(0, server.root.toFile().list().length);

        // A download cancelled while it receives: the picked document gets nothing.
        Files.write(server.root.resolve("big.bin"), randomBytes(11, MIB));
        File downloads = Files.createDirectory(phone.resolve("downloads")).toFile();
        CountDownLatch reads = new CountDownLatch(1);
        server.holdReads(reads);
        String download = transfer("download", "path", "/big.bin", downloads);
        server.readsHeld.acquire();
        host.call("transfer-cancel", new JSONObject().put("id", download));
        server.holdReads(null);
        reads.countDown();
        assertEquals("cancelled", finished(download).getString("status"));
        assertEquals(0, new File(downloads, "big.bin").length());

        // A folder download cancelled while it fills its stage in the picked folder: the stage goes.
        Files.write(Files.createDirectories(server.root.resolve("site/img")).resolve("a.bin"), randomBytes(12, 1000));
        Files.write(server.root.resolve("site/index.html"), "<p>hi</p>".getBytes());
        File folders = Files.createDirectory(phone.resolve("folders")).toFile();
        boolean[] staging = {false};
        watcher = transfer -> {
            staging[0] |= transfer.optString("message").equals("正在创建暂存目录…");
            if (staging[0] && transfer.optString("status").equals("verifying")) {
                cancel(transfer);
            }
        };
        String id = transfer("folder", "path", "/site", folders);
        assertTrue(finished(id).getString("message").startsWith("已取消"));
        assertEquals(0, folders.list().length);
        // It was cancelled while delivering, so its record goes only once the user confirms having checked.
        assertEquals("TASK_UNCONFIRMED", code(() -> host.call("transfer-remove", new JSONObject().put("id", id))));
        host.call("transfer-remove", new JSONObject().put("id", id).put("confirmed", true));
    }
}
