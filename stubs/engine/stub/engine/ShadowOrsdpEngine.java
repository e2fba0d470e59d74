// Part of the native-library stand-in (see Engine): the natives of orsdp.OrsdpEngine, the base of
// the ORSDP1 host engine. With no ORSDP1 server to reach, a run ends at its first progress() (0).
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orsdp.OrsdpEngine;

@Implements(value = OrsdpEngine.class, isInAndroidSdk = false)
public class ShadowOrsdpEngine {
    @Implementation
    protected static int destroy(long objectId) {
        Engine.remove(objectId);
        return 0;
    }

    @Implementation
    protected static int progress(long objectId, int maxProgressTimeMsec) {
        return 0;
    }
}
