package unnamed;

/**
 * okhttp's socket-adapter factory for the BouncyCastle TLS provider, known by the package of its
 * socket classes.
 */
public final class UserProfile {
    public static final KeyRecordBuilder FACTORY = new KeyRecordBuilder("org.bouncycastle.jsse.");

    private UserProfile() {
    }
}
