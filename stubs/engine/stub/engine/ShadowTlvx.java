// Part of the native-library stand-in (see Engine): the natives of orcp1.common.Tlvx, packets of
// an application-defined type sent on the session the handle belongs to.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.common.Tlvx;

@Implements(value = Tlvx.class, isInAndroidSdk = false)
public class ShadowTlvx {
    /** The packet's send sequence number, or -1. Types of 1000 and up are left to the app. */
    @Implementation
    protected static long send(long id, int type, byte[] value) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null || type < 0 ? -1L : s.sendTlvx(1000 + type, value);
    }
}
