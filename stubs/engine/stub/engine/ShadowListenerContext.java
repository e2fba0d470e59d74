// Part of the native-library stand-in (see Engine): the natives of orsip.ListenerContext, a real
// TCP listening port on 127.0.0.1 for the host's direct connection (TLS left out).
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.base.Pkcs12Cert;
import jp.co.telvezo.orsip.ListenerContext;

@Implements(value = ListenerContext.class, isInAndroidSdk = false)
public class ShadowListenerContext {
    @Implementation
    protected static long create(int domain, Pkcs12Cert cert, int tlsConnectTimeoutMillis,
            int sipConnectTimeoutMillis, boolean reuseAddress, boolean reusePort) {
        if ((domain & ListenerContext.Domain.IPV4) == 0 || cert == null || Engine.handleOf(cert) == 0L) {
            return 0L;
        }
        return Engine.put(new Engine.Listener());
    }

    @Implementation
    protected static int destroy(long id) {
        Engine.Listener listener = Engine.get(id, Engine.Listener.class);
        if (listener == null) {
            return -1;
        }
        listener.destroy();
        Engine.remove(id);
        return 0;
    }

    @Implementation
    protected static String open(long id, int listenPort) {
        Engine.Listener listener = Engine.get(id, Engine.Listener.class);
        return listener == null ? null : listener.open(listenPort);
    }
}
