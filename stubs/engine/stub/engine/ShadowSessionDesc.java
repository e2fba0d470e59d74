// Part of the native-library stand-in (see Engine): the natives of orsip1.SessionDesc, which keeps
// the URL list, the session id and the timing the connection follows.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.base.X509Cert;
import jp.co.telvezo.orsip1.SessionDesc;

@Implements(value = SessionDesc.class, isInAndroidSdk = false)
public class ShadowSessionDesc {
    @Implementation
    protected static long create(String urlListCommaSeparated, String sessionId) {
        return Engine.createDesc(urlListCommaSeparated, sessionId);
    }

    @Implementation
    protected static int destroy(long id) {
        Engine.remove(id);
        return 0;
    }

    private static Engine.Desc desc(long id) {
        return Engine.get(id, Engine.Desc.class);
    }

    @Implementation
    protected static int setTcpParam(long id, int connectTimeoutMsec) {
        Engine.Desc desc = desc(id);
        if (desc == null || connectTimeoutMsec < 0) {
            return -1;
        }
        desc.tcpTimeout = connectTimeoutMsec == 0 ? 3000 : connectTimeoutMsec;
        return 0;
    }

    /** TLS is left out of the stand-in; the certificates are only checked to be there. */
    @Implementation
    protected static int setTlsParam(long id, int connectTimeoutMsec, boolean allowAnyRoot,
            X509Cert[] relayCerts, X509Cert[] directCerts) {
        return desc(id) == null || connectTimeoutMsec < 0 ? -1 : 0;
    }

    /** No proxy lies between the two sides here. */
    @Implementation
    protected static int setProxyParam(long id, String proxyServerName) {
        return desc(id) == null ? -1 : 0;
    }

    @Implementation
    protected static int setSipParam(long id, int connectTimeoutMsec) {
        Engine.Desc desc = desc(id);
        if (desc == null || connectTimeoutMsec <= 0) {
            return -1;
        }
        desc.sipTimeout = connectTimeoutMsec;
        return 0;
    }

    @Implementation
    protected static int setRetryParam(long id, int intervalMsec, int tries) {
        Engine.Desc desc = desc(id);
        if (desc == null || intervalMsec < 0 || tries < 0) {
            return -1;
        }
        desc.retryInterval = intervalMsec;
        desc.retryTries = tries;
        return 0;
    }
}
