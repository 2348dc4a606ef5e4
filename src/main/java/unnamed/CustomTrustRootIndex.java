/*
 * Finds the trusted certificate that issued a given certificate by reflectively calling a lookup
 * method on an X509TrustManager, then taking the certificate from the returned TrustAnchor.
 * equals, hashCode and toString all cover the same two fields, so two instances with an equal
 * manager and method are interchangeable as keys.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class CustomTrustRootIndex implements TrustRootFinder {
    public final X509TrustManager trustManager;
    public final Method findByIssuerMethod;

    public CustomTrustRootIndex(X509TrustManager x509TrustManager, Method method) {
        this.trustManager = x509TrustManager;
        this.findByIssuerMethod = method;
    }

    @Override // unnamed.TrustRootFinder
    public final X509Certificate findTrustedCert(X509Certificate x509Certificate) {
        try {
            // A null result from the lookup makes getClass throw NullPointerException, which these
            // catch blocks do not handle.
            Object invoke = this.findByIssuerMethod.invoke(this.trustManager, x509Certificate);
            invoke.getClass();
            return ((TrustAnchor) invoke).getTrustedCert();
        } catch (IllegalAccessException e) {
            throw new AssertionError("unable to get issues and signature", e);
        } catch (InvocationTargetException e) {
            return null;
        }
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CustomTrustRootIndex) {
                CustomTrustRootIndex other = (CustomTrustRootIndex) obj;
                if (this.trustManager.equals(other.trustManager) && this.findByIssuerMethod.equals(other.findByIssuerMethod)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // The hash is 31 times the manager's hash plus the method's hash, built from the same
        // fields equals compares.
        return this.findByIssuerMethod.hashCode() + (this.trustManager.hashCode() * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "CustomTrustRootIndex(trustManager=" + this.trustManager + ", findByIssuerAndSignatureMethod=" + this.findByIssuerMethod + ")";
    }
}
