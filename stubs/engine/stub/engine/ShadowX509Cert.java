// Part of the native-library stand-in (see Engine): the natives of base.X509Cert, parsed and
// re-encoded with java.security.
package stub.engine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.base.X509Cert;

@Implements(value = X509Cert.class, isInAndroidSdk = false)
public class ShadowX509Cert {
    @Implementation
    protected static long createFromPEM(String content) {
        return content == null ? 0L : createFromDER(content.getBytes(StandardCharsets.US_ASCII));
    }

    /** CertificateFactory reads both DER and PEM. */
    @Implementation
    protected static long createFromDER(byte[] content) {
        try {
            return content == null ? 0L : Engine.put(CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(content)));
        } catch (CertificateException e) {
            return 0L;
        }
    }

    @Implementation
    protected static void destroy(long id) {
        Engine.remove(id);
    }

    @Implementation
    protected static byte[] getDER(long id) {
        try {
            X509Certificate cert = Engine.get(id, X509Certificate.class);
            return cert == null ? null : cert.getEncoded();
        } catch (CertificateException e) {
            return null;
        }
    }
}
