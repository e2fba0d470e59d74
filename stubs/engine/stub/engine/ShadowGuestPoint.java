// Part of the native-library stand-in (see Engine): the natives of orcp1.guest.Point.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.guest.Point;

@Implements(value = Point.class, isInAndroidSdk = false)
public class ShadowGuestPoint {
    /** Events can be sent in READY only. */
    @Implementation
    protected static boolean isReady(int status) {
        return status == Point.Status.READY;
    }

    @Implementation
    protected static int canOperate(long id, int operation) {
        Engine.Session s = ShadowDesktop.session(id);
        return s != null && GuestSide.canMark(s, Engine.POINT, operation) ? 0 : -1;
    }

    private static int mark(long id, int operation, int... values) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : GuestSide.mark(s, Engine.POINT, operation, values);
    }

    @Implementation
    protected static int start(long id) {
        return mark(id, Point.Operation.START);
    }

    @Implementation
    protected static int stop(long id) {
        return mark(id, Point.Operation.STOP);
    }

    @Implementation
    protected static int show(long id) {
        return mark(id, Point.Operation.SHOW);
    }

    @Implementation
    protected static int hide(long id) {
        return mark(id, Point.Operation.HIDE);
    }

    @Implementation
    protected static int move(long id, int x, int y) {
        return mark(id, Point.Operation.MOVE, x, y);
    }

    @Implementation
    protected static int change(long id, int pointerForm) {
        return mark(id, Point.Operation.CHANGE, pointerForm);
    }
}
