package unnamed;

import com.jcraft.jsch.ChannelSftp;

import org.json.JSONObject;

/**
 * The step an AI file tool runs on the editor's SFTP channel (DispatchHolder.runSftpTask): kind 0
 * opens the requested file for editing, kind 1 saves the requested change to it. The task hub
 * checks the run between steps.
 */
public final class ChannelTask implements ComputeStep {
    public final DispatchHolder channel;
    public final JSONObject target;
    public final SessionHub progress;
    public final byte kind;

    /**
     * Kind 0: opens a file.
     */
    public ChannelTask(DispatchHolder channel, JSONObject target, SessionHub progress) {
        this.channel = channel;
        this.target = target;
        this.progress = progress;
        this.kind = 0;
    }

    /**
     * Kind 1: saves a change.
     */
    public ChannelTask(JSONObject target, DispatchHolder channel, SessionHub progress) {
        this.channel = channel;
        this.target = target;
        this.progress = progress;
        this.kind = 1;
    }

    @Override
    public Object apply(Object session, Object sftp) {
        try {
            if (kind == 0) {
                return channel.openFile((ClientSession) session, (ChannelSftp) sftp, target, progress);
            }
            return channel.saveFile((ClientSession) session, (ChannelSftp) sftp, target, progress);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the SFTP and I/O failures without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
