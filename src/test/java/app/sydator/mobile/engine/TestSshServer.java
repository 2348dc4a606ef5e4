package app.sydator.mobile.engine;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import app.sydator.host.TauriHost;

import org.json.JSONArray;
import org.json.JSONObject;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

/**
 * A real SSH server on this machine for the tests: user "tester" logs in with the password
 * "secret" (also through keyboard-interactive) or with the key given; shell and exec run
 * /bin/sh in the root folder, and SFTP sees the root folder as "/".
 */
public final class TestSshServer implements AutoCloseable {
    static final String USER = "tester";
    static final String PASSWORD = "secret";

    final Path root;
    private final SshServer server;
    private volatile PublicKey acceptedKey;
    private volatile CountDownLatch heldReads;
    private volatile long failFrom = Long.MAX_VALUE;
    /** The open files a failure stopped: they fail to the end, as a dropped connection's would. */
    private final java.util.Set<FileHandle> stopped = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** One permit for each file read that holdReads stopped. */
    final Semaphore readsHeld = new Semaphore(0);
    /** The terminal of the last shell opened: its size follows pty-req and window-change. */
    private volatile Environment terminal;

    TestSshServer(Path root, int port, KeyPair hostKey) throws IOException {
        this.root = root;
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && key.equals(acceptedKey));
        ProcessShellFactory shells = new ProcessShellFactory("/bin/sh", "/bin/sh", "-i");
        server.setShellFactory(channel -> {
            terminal = channel.getEnvironment();
            return shells.createShell(channel);
        });
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.setSubsystemFactories(List.of(new OpenSshLikeSftp()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
    }

    /**
     * The server for a trial with the host runner: arguments [port [root folder [public key
     * file]]], by default port 2222 and a new temporary folder; a public key file in OpenSSH's
     * one-line form lets that key log in. Runs until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2222;
        Path root = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("ssh-root");
        TestSshServer trial = new TestSshServer(root, port, newHostKey());
        if (args.length > 2) {
            trial.acceptKey(AuthorizedKeyEntry.readAuthorizedKeys(Paths.get(args[2])).get(0).resolvePublicKey(null, PublicKeyEntryResolver.FAILING));
        }
        System.out.println("SSH server on 127.0.0.1:" + trial.port() + ", user " + USER + ", password " + PASSWORD + ", root " + root);
        Thread.sleep(Long.MAX_VALUE);
    }

    /** A server with a new host key on a free port. */
    static TestSshServer start(Path root) throws Exception {
        return new TestSshServer(root, 0, newHostKey());
    }

    static KeyPair newHostKey() throws Exception {
        return KeyPairGenerator.getInstance("EC").generateKeyPair();
    }

    /**
     * Saves this server as the workbench's host with its password, connects with the saved secret,
     * trusts its key and waits until the session is ready; returns its sessionId and instanceId.
     */
    JSONObject connect(TauriHost host) throws Exception {
        JSONObject saved = new JSONObject().put("id", WorkbenchTest.HOST_ID).put("name", "lab").put("hostname", "127.0.0.1")
                .put("port", port()).put("username", USER).put("auth", "password");
        host.call("host-save", new JSONObject().put("host", saved)
                .put("secret", new JSONObject().put("kind", "password").put("password", PASSWORD)));
        JSONObject connected = (JSONObject) host.call("ssh-connect", new JSONObject().put("host", saved).put("useSaved", true));
        JSONObject ids = new JSONObject().put("sessionId", connected.getString("sessionId")).put("instanceId", connected.getString("instanceId"));
        host.call("ssh-open", new JSONObject(ids.toString()).put("cols", 80).put("rows", 24));
        JSONObject challenge = host.awaitEvent("host-key");
        host.call("ssh-answer", new JSONObject(ids.toString()).put("challengeId", challenge.getString("challengeId"))
                .put("answers", new JSONArray().put(true)));
        String phase;
        do {
            phase = host.awaitEvent("state").getString("phase");
        } while (!phase.equals("ready") && !phase.equals("failed"));
        assertEquals("ready", phase);
        return ids;
    }

    int port() {
        return server.getPort();
    }

    /** The last shell's terminal size as "columns x rows", e.g. "80x24". */
    String terminalSize() {
        return terminal.getEnv().get(Environment.ENV_COLUMNS) + "x" + terminal.getEnv().get(Environment.ENV_LINES);
    }

    void acceptKey(PublicKey key) {
        acceptedKey = key;
    }

    /** File reads wait until the latch opens (null lets them run). */
    void holdReads(CountDownLatch until) {
        heldReads = until;
    }

    /** File reads and writes at or past this offset fail, and so does all later work on their file handle (Long.MAX_VALUE lets new ones run). */
    void failFrom(long offset) {
        failFrom = offset;
    }

    /** SFTP whose realpath resolves links as OpenSSH's does (MINA's only normalises), and whose reads can be held. */
    private final class OpenSshLikeSftp extends SftpSubsystemFactory implements SftpEventListener {
        @Override
        public Command createSubsystem(ChannelSession channel) throws IOException {
            SftpSubsystem subsystem = new SftpSubsystem(channel, this) {
                @Override
                protected SimpleImmutableEntry<Path, Boolean> doRealPathV345(int id, String path, Path p, LinkOption... options) throws IOException {
                    if (!Files.exists(p)) {
                        return super.doRealPathV345(id, path, p, options);
                    }
                    Path real = root.toRealPath().relativize(root.resolve(p.toString().substring(1)).toRealPath());
                    return new SimpleImmutableEntry<>(p.getFileSystem().getPath("/" + real), true);
                }
            };
            subsystem.addSftpEventListener(this);
            return subsystem;
        }

        @Override
        public void reading(ServerSession session, String handle, FileHandle file, long offset, byte[] data, int start, int length) throws IOException {
            failPast(file, offset);
            CountDownLatch gate = heldReads;
            if (gate != null) {
                readsHeld.release();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }

        @Override
        public void writing(ServerSession session, String handle, FileHandle file, long offset, byte[] data, int start, int length) throws IOException {
            failPast(file, offset);
        }

        private void failPast(FileHandle file, long offset) throws IOException {
            if (offset >= failFrom) {
                stopped.add(file);
            }
            if (stopped.contains(file)) {
                throw new IOException("Transfer stopped at " + offset);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
