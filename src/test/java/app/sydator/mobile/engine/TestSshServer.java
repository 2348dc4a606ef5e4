package app.sydator.mobile.engine;

import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

/**
 * A real SSH server on this machine for the tests: user "tester" logs in with the password
 * "secret" (also through keyboard-interactive) or with the key given; shell and exec run
 * /bin/sh in the root folder, and SFTP sees the root folder as "/".
 */
final class TestSshServer implements AutoCloseable {
    static final String USER = "tester";
    static final String PASSWORD = "secret";

    final Path root;
    private final SshServer server;
    private volatile PublicKey acceptedKey;

    TestSshServer(Path root, int port, KeyPair hostKey) throws IOException {
        this.root = root;
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && key.equals(acceptedKey));
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
    }

    /** A server with a new host key on a free port. */
    static TestSshServer start(Path root) throws Exception {
        return new TestSshServer(root, 0, newHostKey());
    }

    static KeyPair newHostKey() throws Exception {
        return KeyPairGenerator.getInstance("EC").generateKeyPair();
    }

    int port() {
        return server.getPort();
    }

    void acceptKey(PublicKey key) {
        acceptedKey = key;
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
