// Part of the native-library stand-in (see Engine): the natives of orsdp1.host.Orsdp1HostEngine.
// No ORSDP1 server is here, so the engine only keeps its callback, one handle serves as both the
// derived and the base object, and every setter and action succeeds (0, the default return).
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.base.http.HttpClient;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngine;
import jp.co.telvezo.orsdp1.host.Orsdp1HostReserveParam;

@Implements(value = Orsdp1HostEngine.class, isInAndroidSdk = false)
public class ShadowOrsdp1HostEngine {
    @Implementation
    protected static long create(HttpClient client, String baseUrl, int majorVersion, int minorVersion,
            int buildVersion, int revisionVersion, Orsdp1HostReserveParam reserveParam,
            Orsdp1HostEngine.ICallback callback) {
        return Engine.put(callback);
    }

    @Implementation
    protected static long getBaseObjectId(long objectId) {
        return objectId;
    }
}
