package unnamed;

import com.jcraft.jsch.ChannelSftp;

/**
 * The cancel hook of a file operation (kind 5): disconnects the operation's SFTP channel, so a
 * transfer blocked in JSch ends at once.
 */
public final class CancelHook implements Runnable {
    public final byte kind;
    public final ChannelSftp channel;

    public CancelHook(ChannelSftp channel, byte kind) {
        this.kind = kind;
        this.channel = channel;
    }

    @Override
    public void run() {
        channel.disconnect();
    }
}
