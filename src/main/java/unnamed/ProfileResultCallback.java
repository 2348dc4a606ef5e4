package unnamed;

/**
 * ProfileInstaller.DiagnosticsCallback: told of a profile-install diagnostic and of the install's
 * result code (1 installed, 2 already installed, 3 unsupported ART version, 4 not writable, 5
 * format unsupported, 6 no baseline profile, 7 I/O error, 8 parse error, 9 no metadata).
 */
public interface ProfileResultCallback {
    void logDiagnostic();

    void logResult(int resultCode, Object errorObject);

    /** The install's result, as reported by the installer. */
    default void onResult(int resultCode, Object errorObject) {
        logResult(resultCode, errorObject);
    }
}
