// Part of the native-library stand-in (see Engine): the natives of orcp1.guest.Paint.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.guest.Paint;

@Implements(value = Paint.class, isInAndroidSdk = false)
public class ShadowGuestPaint {
    /** Events can be sent in READY (4) only. */
    @Implementation
    protected static boolean isReady(int status) {
        return status == 4;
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
        return mark(id, 0);
    }

    @Implementation
    protected static int stop(long id) {
        return mark(id, 1);
    }

    @Implementation
    protected static int press(long id, int x, int y) {
        return mark(id, 2, x, y);
    }

    @Implementation
    protected static int move(long id, int x, int y) {
        return mark(id, 3, x, y);
    }

    @Implementation
    protected static int release(long id, int x, int y) {
        return mark(id, 4, x, y);
    }

    @Implementation
    protected static int clear(long id) {
        return mark(id, 5);
    }
}
