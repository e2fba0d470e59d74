// Part of the native-library stand-in (see Engine): the natives of orcp1.guest.Paint.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.guest.Paint;

@Implements(value = Paint.class, isInAndroidSdk = false)
public class ShadowGuestPaint {
    /** Events can be sent in READY only. */
    @Implementation
    protected static boolean isReady(int status) {
        return status == Paint.Status.READY;
    }

    @Implementation
    protected static int canOperate(long id, int operation) {
        Engine.Session s = ShadowDesktop.session(id);
        return s != null && GuestSide.canMark(s, Engine.PAINT, operation) ? 0 : -1;
    }

    private static int mark(long id, int operation, int... values) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : GuestSide.mark(s, Engine.PAINT, operation, values);
    }

    @Implementation
    protected static int start(long id) {
        return mark(id, Paint.Operation.START);
    }

    @Implementation
    protected static int stop(long id) {
        return mark(id, Paint.Operation.STOP);
    }

    @Implementation
    protected static int press(long id, int x, int y) {
        return mark(id, Paint.Operation.PRESS, x, y);
    }

    @Implementation
    protected static int move(long id, int x, int y) {
        return mark(id, Paint.Operation.MOVE, x, y);
    }

    @Implementation
    protected static int release(long id, int x, int y) {
        return mark(id, Paint.Operation.RELEASE, x, y);
    }

    @Implementation
    protected static int clear(long id) {
        return mark(id, Paint.Operation.CLEAR);
    }
}
