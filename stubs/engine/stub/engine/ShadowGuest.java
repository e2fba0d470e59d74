// Part of the native-library stand-in (see Engine): the natives of ore1.guest.Guest.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.guest.Input;
import jp.co.telvezo.orcp1.guest.Paint;
import jp.co.telvezo.orcp1.guest.Point;
import jp.co.telvezo.orcp1.guest.Textchat;
import jp.co.telvezo.ore1.guest.Guest;
import jp.co.telvezo.orsip.ListenerContext;
import jp.co.telvezo.orsip1.SessionDesc;

@Implements(value = Guest.class, isInAndroidSdk = false)
public class ShadowGuest {
    @Implementation
    protected static boolean isAvailable() {
        return true;
    }

    @Implementation
    protected static long create(SessionDesc desc, Guest.ICallback callback, ListenerContext listener) {
        Engine.Session session = Engine.createSession(false, Engine.handleOf(desc), callback,
                listener == null ? 0L : Engine.handleOf(listener));
        return session == null ? 0L : Engine.put(session);
    }

    @Implementation
    protected static int destroy(long id) {
        Engine.Session session = Engine.get(id, Engine.Session.class);
        if (session == null) {
            return -1;
        }
        session.destroy();
        Engine.remove(id);
        return 0;
    }

    static int enable(long id, int kind, Object callback) {
        Engine.Session session = Engine.get(id, Engine.Session.class);
        return session == null ? -1 : session.enable(kind, callback);
    }

    @Implementation
    protected static int enableInput(long id, Input.ICallback callback) {
        return enable(id, Engine.INPUT, callback);
    }

    @Implementation
    protected static int enableDesktop(long id, Guest.IDesktopCallback callback) {
        return enable(id, Engine.DESKTOP, callback);
    }

    @Implementation
    protected static int enablePaint(long id, int moveQueueMax, Paint.ICallback callback) {
        return moveQueueMax <= 0 ? -1 : enable(id, Engine.PAINT, callback);
    }

    @Implementation
    protected static int enablePoint(long id, int moveQueueMax, Point.ICallback callback) {
        return moveQueueMax <= 0 ? -1 : enable(id, Engine.POINT, callback);
    }

    static int enableTextchat(long id, Object callback, int sendBytes, int recvBytes) {
        Engine.Session session = Engine.get(id, Engine.Session.class);
        if (session == null || enable(id, Engine.CHAT, callback) != 0) {
            return -1;
        }
        session.mChatParam = new int[] {sendBytes, recvBytes};
        return 0;
    }

    @Implementation
    protected static int enableTextchat(long id, Textchat.ICallback callback, int sendBytes, int recvBytes) {
        return enableTextchat(id, (Object) callback, sendBytes, recvBytes);
    }

    @Implementation
    protected static int enableEcho(long id, int interval, int timeout, int byeTimeout, Echo.ICallback callback) {
        Engine.Session session = Engine.get(id, Engine.Session.class);
        if (session == null || enable(id, Engine.ECHO, callback) != 0) {
            return -1;
        }
        session.mEchoParam = new int[] {interval, timeout, byeTimeout};
        return 0;
    }

    @Implementation
    protected static boolean progress(long id, int lapMillis) {
        Engine.Session session = Engine.get(id, Engine.Session.class);
        return session != null && session.progress();
    }

    @Implementation
    protected static int shutdown(long id) {
        Engine.Session session = Engine.get(id, Engine.Session.class);
        return session == null ? -1 : session.shutdown();
    }
}
