// Part of the native-library stand-in (see Engine): the natives of orcp1.host.Input.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.host.Input;

@Implements(value = Input.class, isInAndroidSdk = false)
public class ShadowHostInput {
    @Implementation
    protected static int enableAcceptAutomatically(long id, boolean enabled) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : HostSide.enableAcceptAutomatically(s, enabled);
    }

    @Implementation
    protected static int enableTouch(long id, boolean enabled) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : HostSide.enableTouch(s, enabled);
    }

    @Implementation
    protected static int accept(long id) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : HostSide.accept(s);
    }

    @Implementation
    protected static int deny(long id) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : HostSide.deny(s);
    }

    @Implementation
    protected static int abort(long id) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : HostSide.abort(s);
    }

    @Implementation
    protected static int resume(long id) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : HostSide.resume(s);
    }
}
