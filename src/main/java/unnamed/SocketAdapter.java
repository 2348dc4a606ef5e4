package unnamed;

/**
 * Interface of one of RemotePathUtil's merged roles: an empty protocol list, and whether a sub-menu
 * of the given menu is handled (it never is).
 */
public interface SocketAdapter {
    String[] getNoProtocols();

    boolean isSupported(ActionModeHost host);
}
