// Part of the native-library stand-in (see Engine): the natives of orcp1.host.Reboot. No guest
// asks for a reboot here, so there is never a request to accept or deny.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.host.Reboot;

@Implements(value = Reboot.class, isInAndroidSdk = false)
public class ShadowReboot {
    @Implementation
    protected static int accept(long id) {
        return -1;
    }

    @Implementation
    protected static int deny(long id) {
        return -1;
    }
}
