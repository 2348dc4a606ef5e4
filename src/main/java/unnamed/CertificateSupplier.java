package unnamed;

import java.util.List;

/**
 * The function that gives a Handshake its peer certificates: it returns the list it was made with.
 */
public final class CertificateSupplier implements StateListener {
    public final List certificates;
    public final byte kind;

    public CertificateSupplier(List certificates, byte kind) {
        this.certificates = certificates;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return this.certificates;
    }
}
