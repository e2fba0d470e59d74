// Part of the native-library stand-in (see Engine): the natives of orcp1.guest.Textchat, the chat
// handle of both the guest and the host.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.guest.Textchat;

@Implements(value = Textchat.class, isInAndroidSdk = false)
public class ShadowTextchat {
    @Implementation
    protected static int canOperate(long id, int operation) {
        Engine.Session s = ShadowDesktop.session(id);
        return s != null && GuestSide.canChat(s, operation) ? 0 : -1;
    }

    @Implementation
    protected static int setEnabled(long id, boolean enabled) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : GuestSide.chat(s, Textchat.Operation.SET_ENABLED, enabled);
    }

    @Implementation
    protected static int start(long id) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : GuestSide.chat(s, Textchat.Operation.START, true);
    }

    @Implementation
    protected static int stop(long id) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : GuestSide.chat(s, Textchat.Operation.STOP, false);
    }

    @Implementation
    protected static int sendMessage(long id, int codepage, byte[] message) {
        Engine.Session s = ShadowDesktop.session(id);
        return s == null ? -1 : s.sendMessage(codepage, message);
    }
}
