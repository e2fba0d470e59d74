// Part of the native-library stand-in (see Engine): the natives of orcp1.guest.Desktop.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.guest.Desktop;

@Implements(value = Desktop.class, isInAndroidSdk = false)
public class ShadowDesktop {
    static Engine.Session session(long id) {
        Engine.Channel channel = Engine.channel(id);
        return channel == null ? null : channel.session;
    }

    @Implementation
    protected static int canOperate(long id, int operation) {
        Engine.Session s = session(id);
        return s != null && GuestSide.canDesktop(s, operation) ? 0 : -1;
    }

    @Implementation
    protected static int start(long id) {
        Engine.Session s = session(id);
        return s == null ? -1 : GuestSide.desktopStart(s);
    }

    @Implementation
    protected static int stop(long id) {
        Engine.Session s = session(id);
        return s == null ? -1 : GuestSide.desktopStop(s);
    }

    /** Recording is not part of the stand-in. */
    @Implementation
    protected static int startRecording(long id) {
        return -1;
    }

    @Implementation
    protected static int stopRecording(long id) {
        return -1;
    }

    @Implementation
    protected static int pushUint32Param(long id, int key, long value) {
        Engine.Session s = session(id);
        return s == null ? -1 : GuestSide.push(s, key, value);
    }

    @Implementation
    protected static int flushUint32Param(long id) {
        Engine.Session s = session(id);
        return s == null ? -1 : GuestSide.flush(s);
    }
}
