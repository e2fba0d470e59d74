// Part of the native-library stand-in (see Engine): the natives of ore1.host.Host. The stand-in
// needs no system permission to capture the screen; it draws the overlays the app shows.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.guest.Textchat;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.Paint;
import jp.co.telvezo.orcp1.host.Point;
import jp.co.telvezo.orcp1.host.Reboot;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.orsip1.SessionDesc;

@Implements(value = Host.class, isInAndroidSdk = false)
public class ShadowHost {
    @Implementation
    protected static boolean isAvailable() {
        return true;
    }

    @Implementation
    protected static String[] getStandardPermissionNames() {
        return new String[] {"android.permission.INTERNET", "android.permission.WAKE_LOCK"};
    }

    @Implementation
    protected static String[] getSystemPermissionNames() {
        return new String[] {"android.permission.SYSTEM_ALERT_WINDOW"};
    }

    @Implementation
    protected static long create(SessionDesc desc, Host.ICallback callback) {
        Engine.Session session = Engine.createSession(true, Engine.handleOf(desc), callback, 0L);
        return session == null ? 0L : Engine.put(session);
    }

    @Implementation
    protected static int destroy(long id) {
        return ShadowGuest.destroy(id);
    }

    @Implementation
    protected static int enableDesktop(long id) {
        return ShadowGuest.enable(id, Engine.DESKTOP, Boolean.TRUE);
    }

    @Implementation
    protected static int setDesktopUint32Param(long id, int key, long value) {
        Engine.Session session = Engine.get(id, Engine.Session.class);
        if (session == null || value < 0L || value > 0xFFFFFFFFL) {
            return -1;
        }
        synchronized (session) {
            session.mParams.put(key, value);
        }
        return 0;
    }

    @Implementation
    protected static int enableInput(long id, boolean acceptsAutomatically, boolean touchIsEnabled,
            Input.ICallback callback) {
        Engine.Session session = Engine.get(id, Engine.Session.class);
        if (session == null || ShadowGuest.enable(id, Engine.INPUT, callback) != 0) {
            return -1;
        }
        session.mAcceptsAutomatically = acceptsAutomatically;
        session.mTouchEnabled = touchIsEnabled;
        return 0;
    }

    @Implementation
    protected static int enablePaint(long id, Paint.ICallback callback) {
        return ShadowGuest.enable(id, Engine.PAINT, callback);
    }

    @Implementation
    protected static int enablePoint(long id, Point.ICallback callback) {
        return ShadowGuest.enable(id, Engine.POINT, callback);
    }

    @Implementation
    protected static int enableTextchat(long id, Textchat.ICallback callback, int sendBytes, int recvBytes) {
        return ShadowGuest.enableTextchat(id, (Object) callback, sendBytes, recvBytes);
    }

    @Implementation
    protected static int enableEcho(long id, int interval, int timeout, int byeTimeout, Echo.ICallback callback) {
        return ShadowGuest.enableEcho(id, interval, timeout, byeTimeout, callback);
    }

    @Implementation
    protected static int enableReboot(long id, Reboot.ICallback callback) {
        return ShadowGuest.enable(id, Engine.REBOOT, callback);
    }

    @Implementation
    protected static int enableSysInfo(long id, SysInfo.IProvider provider, SysInfo.ICallback callback) {
        return provider == null ? -1 : ShadowGuest.enable(id, Engine.SYSINFO, callback);
    }

    @Implementation
    protected static boolean progress(long id, int lapMillis) {
        return ShadowGuest.progress(id, lapMillis);
    }

    @Implementation
    protected static int shutdown(long id) {
        return ShadowGuest.shutdown(id);
    }
}
