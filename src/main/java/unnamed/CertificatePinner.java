package unnamed;

/**
 * okhttp's CertificatePinner; c is the default one, which pins nothing.
 */
public final class CertificatePinner {
    public static final CertificatePinner DEFAULT = new CertificatePinner();
}
