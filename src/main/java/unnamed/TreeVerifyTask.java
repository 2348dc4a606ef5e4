package unnamed;

import com.jcraft.jsch.ChannelSftp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TreeVerifyTask extends FunctionAdapter implements StateListener { // 绑定 verifyRemoteTree 的无参函数引用。
    public final ArrayList entries; public final ChannelSftp sftp;
    public final LinkedHashMap remoteMap; public final ClientSession connection;
    public final AtomicBoolean cancelled;

    public TreeVerifyTask(ArrayList entries, ChannelSftp sftp, LinkedHashMap remoteMap,
                          ClientSession connection, AtomicBoolean cancelled) {
        // These strings only describe the referenced function. invoke() calls
        // SftpFolderTransfer.verifySourceTree directly, not anything looked up by them.
        super(0, AppUtils.class, "verifyRemoteTree",
            "run$verifyRemoteTree(Ljava/util/List;Lcom/jcraft/jsch/ChannelSftp;"
                + "Ljava/util/Map;Lapp/sydator/mobile/engine/SshSessions$Connection;"
                + "Ljava/util/concurrent/atomic/AtomicBoolean;)V", 0);
        this.entries = entries; this.sftp = sftp; this.remoteMap = remoteMap;
        this.connection = connection; this.cancelled = cancelled;
    }

    /**
     * Runs the verification with the captured arguments and returns Unit.INSTANCE.
     */
    @Override public Object invoke() {
        SftpFolderTransfer.verifySourceTree(
            entries, sftp, remoteMap, connection, cancelled); return Unit.INSTANCE;
    }
}
