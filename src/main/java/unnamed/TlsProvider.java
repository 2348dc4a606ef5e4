package unnamed;

/**
 * Interface of one of RemotePathUtil's merged roles: told when a menu's configuration changes (the
 * menu closes).
 */
public interface TlsProvider {
    void onConfigChanged(ActionModeHost host, boolean value);
}
