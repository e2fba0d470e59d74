// Part of the native-library stand-in (see Engine): the natives of orcp1.guest.Input.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.guest.Input;

@Implements(value = Input.class, isInAndroidSdk = false)
public class ShadowGuestInput {
    @Implementation
    protected static int canOperate(long id, int operation) {
        Engine.Session s = ShadowDesktop.session(id);
        return s != null && GuestSide.canInput(s, operation) ? 0 : -1;
    }

    @Implementation
    protected static int start(long id, boolean suggestsTemporaryAccept) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : GuestSide.inputStart(s, suggestsTemporaryAccept);
    }

    @Implementation
    protected static int stop(long id) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : GuestSide.inputStop(s);
    }

    @Implementation
    protected static int mouse(long id, int action, int buttonState, int x, int y) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : GuestSide.inputEvent(s, Input.Operation.MOUSE, Engine.I_MOUSE, action, buttonState, x, y);
    }

    @Implementation
    protected static int keyboard(long id, boolean isDowned, int keyCode) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : GuestSide.inputEvent(s, Input.Operation.KEYBOARD, Engine.I_KEY, isDowned ? 1 : 0, keyCode);
    }

    @Implementation
    protected static int ctrlAltDel(long id) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : GuestSide.inputEvent(s, Input.Operation.CTRL_ALT_DEL, Engine.I_CAD);
    }

    @Implementation
    protected static int touchIsEnabled(long id) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : GuestSide.touchIsEnabled(s);
    }

    @Implementation
    protected static int touchStart(long id, int action, int index, int count) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : s.touchStart(action, index, count);
    }

    @Implementation
    protected static int touchProgress(long id, int pointerId, int x, int y) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : s.touchProgress(pointerId, x, y);
    }

    @Implementation
    protected static int touchFinish(long id) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : s.touchFinish();
    }
}
