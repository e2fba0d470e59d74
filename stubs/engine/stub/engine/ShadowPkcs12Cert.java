// Part of the native-library stand-in (see Engine): the natives of base.Pkcs12Cert: a PKCS#12 key
// and chain, parsed with java.security and re-encoded with an empty password (which a null
// password opens).
package stub.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.util.Enumeration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.base.Pkcs12Cert;

@Implements(value = Pkcs12Cert.class, isInAndroidSdk = false)
public class ShadowPkcs12Cert {
    @Implementation
    protected static long create(byte[] content, String password) {
        if (content == null) {
            return 0L;
        }
        char[] secret = password == null ? new char[0] : password.toCharArray();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(content), secret);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    KeyStore copy = KeyStore.getInstance("PKCS12");
                    copy.load(null, null);
                    copy.setKeyEntry(alias, store.getKey(alias, secret), new char[0],
                            store.getCertificateChain(alias));
                    return Engine.put(copy);
                }
            }
        } catch (Exception e) {
            // not PKCS#12, or the wrong password
        }
        return 0L;
    }

    @Implementation
    protected static void destroy(long id) {
        Engine.remove(id);
    }

    @Implementation
    protected static byte[] getPkcs12(long id) {
        KeyStore store = Engine.get(id, KeyStore.class);
        if (store == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.store(out, new char[0]);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
