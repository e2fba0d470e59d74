// Part of the native-library stand-in (see Engine): the guest's channels (desktop, input, paint,
// point, text chat) as the orcp1.guest wrappers' Operation and Status constants describe them.
package stub.engine;

import java.nio.ByteBuffer;
import java.util.Map;

import jp.co.telvezo.orcp1.guest.Desktop;
import jp.co.telvezo.orcp1.guest.Input;
import jp.co.telvezo.orcp1.guest.Textchat;
import jp.co.telvezo.ore1.guest.Guest;

final class GuestSide {
    private GuestSide() {
    }

    /** The peer is there: each channel that both sides enabled becomes ready. */
    static void opened(Engine.Session s) {
        if (s.mCallbacks[Engine.DESKTOP] != null && s.peerHas(Engine.DESKTOP)) {
            s.setChannelState(Engine.DESKTOP, 1);
        }
        if (s.mCallbacks[Engine.INPUT] != null && s.peerHas(Engine.INPUT)) {
            s.setChannelState(Engine.INPUT, Input.Status.IDLE);
        }
        for (int kind : new int[] {Engine.PAINT, Engine.POINT, Engine.CHAT}) {
            if (s.mCallbacks[kind] != null && s.peerHas(kind)) {
                s.setChannelState(kind, 1);
            }
        }
    }

    static void receive(Engine.Session s, int type, ByteBuffer payload) {
        switch (type) {
        case Engine.D_FRAME:
            s.guestFrame(payload);
            break;
        case Engine.I_STATE:
            int state = s.mStates[Engine.INPUT];
            if (state == Input.Status.STARTING || state == Input.Status.STARTED || state == Input.Status.ABORTED) {
                s.setChannelState(Engine.INPUT, payload.getInt());
            }
            break;
        case Engine.I_TOUCH_ENABLED:
            s.mTouchEnabled = payload.getInt() != 0;
            break;
        case Engine.C_MESSAGE:
            s.receiveMessage(payload);
            break;
        default:
            break;
        }
    }

    // ---- desktop: Operation START 0, STOP 1, PUSH 5, FLUSH 6; states 0 closed, 1 ready, 2 started

    static boolean canDesktop(Engine.Session s, int operation) {
        synchronized (s) {
            int state = s.linked() ? s.mStates[Engine.DESKTOP] : 0;
            switch (operation) {
            case Desktop.Operation.START:
                return state == 1;
            case Desktop.Operation.STOP:
                return state == 2;
            case Desktop.Operation.PUSH_UINT32_PARAM:
            case Desktop.Operation.FLUSH_UINT32_PARAM:
                return state >= 1;
            default:
                return false;
            }
        }
    }

    static int desktopStart(Engine.Session s) {
        synchronized (s) {
            if (!canDesktop(s, Desktop.Operation.START)) {
                return -1;
            }
            s.setChannelState(Engine.DESKTOP, 2);
            return s.send(Engine.D_START, null);
        }
    }

    static int desktopStop(Engine.Session s) {
        synchronized (s) {
            if (!canDesktop(s, Desktop.Operation.STOP)) {
                return -1;
            }
            s.setChannelState(Engine.DESKTOP, 1);
            s.guestDesktopStopped();
            final Guest.IDesktopCallback callback = (Guest.IDesktopCallback) s.mCallbacks[Engine.DESKTOP];
            s.call(() -> callback.onStopped());
            return s.send(Engine.D_STOP, null);
        }
    }

    static int push(Engine.Session s, int key, long value) {
        synchronized (s) {
            if (!canDesktop(s, Desktop.Operation.PUSH_UINT32_PARAM) || value < 0L || value > 0xFFFFFFFFL) {
                return -1;
            }
            s.mParams.put(key, value);
            return 0;
        }
    }

    static int flush(Engine.Session s) {
        synchronized (s) {
            if (!canDesktop(s, Desktop.Operation.FLUSH_UINT32_PARAM)) {
                return -1;
            }
            ByteBuffer params = ByteBuffer.allocate(s.mParams.size() * 12);
            for (Map.Entry<Integer, Long> param : s.mParams.entrySet()) {
                params.putInt(param.getKey()).putLong(param.getValue());
            }
            s.mParams.clear();
            return s.send(Engine.D_PARAMS, params.array());
        }
    }

    // ---- input: Operation START 0, STOP 1, MOUSE 2 .. CTRL_ALT_DEL 7, TOUCH 8;
    // Status IDLE 0, STARTING 1, STARTED 2, DENIED 3, ABORTED 4, STOPPING 5, STOPPED 6

    static boolean canInput(Engine.Session s, int operation) {
        synchronized (s) {
            int state = s.linked() ? s.mStates[Engine.INPUT] : -1;
            if (operation == Input.Operation.START) {
                return state == Input.Status.IDLE || state == Input.Status.DENIED || state == Input.Status.STOPPED;
            }
            if (operation == Input.Operation.STOP) {
                return state == Input.Status.STARTING || state == Input.Status.STARTED || state == Input.Status.ABORTED;
            }
            if (operation == Input.Operation.TOUCH) {
                return state == Input.Status.STARTED && s.mTouchEnabled;
            }
            return state == Input.Status.STARTED && operation >= Input.Operation.MOUSE
                    && operation <= Input.Operation.CTRL_ALT_DEL;
        }
    }

    static int inputStart(Engine.Session s, boolean suggestsTemporaryAccept) {
        synchronized (s) {
            if (!canInput(s, Input.Operation.START)) {
                return -1;
            }
            s.setChannelState(Engine.INPUT, Input.Status.STARTING);
            return s.sendInts(Engine.I_START, suggestsTemporaryAccept ? 1 : 0);
        }
    }

    static int inputStop(Engine.Session s) {
        synchronized (s) {
            if (!canInput(s, Input.Operation.STOP)) {
                return -1;
            }
            s.setChannelState(Engine.INPUT, Input.Status.STOPPED);
            return s.send(Engine.I_STOP, null);
        }
    }

    /** Mouse (2), keyboard (3) and Ctrl+Alt+Del (7) events, once control has started. */
    static int inputEvent(Engine.Session s, int operation, int type, int... values) {
        synchronized (s) {
            return canInput(s, operation) ? s.sendInts(type, values) : -1;
        }
    }

    static int touchIsEnabled(Engine.Session s) {
        synchronized (s) {
            return s.linked() && s.mTouchEnabled ? 0 : -1;
        }
    }

    // ---- paint and point: Operation START 0, STOP 1, then 2..5 (paint: press, move, release,
    // clear; point: show, hide, move, change); Status IDLE 1, START_SENDING 2, READY 4,
    // STOP_SENDING 5. The packet type is the channel's base plus the operation.

    static boolean canMark(Engine.Session s, int kind, int operation) {
        synchronized (s) {
            int state = s.linked() ? s.mStates[kind] : 0;
            return operation == 0 ? state == 1 : state == 4 && operation >= 1 && operation <= 5;
        }
    }

    static int mark(Engine.Session s, int kind, int operation, int... values) {
        synchronized (s) {
            if (!canMark(s, kind, operation)) {
                return -1;
            }
            int type = (kind == Engine.PAINT ? Engine.P_START : Engine.T_START) + operation;
            if (operation == 0) {
                s.setChannelState(kind, 2);
                s.sendInts(type);
                s.setChannelState(kind, 4);
            } else if (operation == 1) {
                s.setChannelState(kind, 5);
                s.sendInts(type);
                s.setChannelState(kind, 1);
            } else {
                return s.sendInts(type, values);
            }
            return 0;
        }
    }

    // ---- text chat: Operation SET_ENABLED 0, START 1, STOP 2, SEND 3/4; the guest side leads:
    // IDLE 1, SET_ENABLED_SENDING 3, ENABLED 4, START_SENDING 6, READY 8, STOP_SENDING 10

    static boolean canChat(Engine.Session s, int operation) {
        synchronized (s) {
            int state = s.linked() ? s.mStates[Engine.CHAT] : Textchat.Status.INIT;
            if (s.mHost) {
                return (operation == Textchat.Operation.SEND_MESSAGE_MS932
                        || operation == Textchat.Operation.SEND_MESSAGE_UTF_8) && state == Textchat.Status.READY_RECVING;
            }
            switch (operation) {
            case Textchat.Operation.SET_ENABLED:
                return state == Textchat.Status.IDLE || state == Textchat.Status.ENABLED;
            case Textchat.Operation.START:
                return state == Textchat.Status.ENABLED;
            case Textchat.Operation.STOP:
                return state == Textchat.Status.READY;
            case Textchat.Operation.SEND_MESSAGE_MS932:
            case Textchat.Operation.SEND_MESSAGE_UTF_8:
                return state == Textchat.Status.READY;
            default:
                return false;
            }
        }
    }

    static int chat(Engine.Session s, int operation, boolean enabled) {
        synchronized (s) {
            if (!canChat(s, operation)) {
                return -1;
            }
            switch (operation) {
            case Textchat.Operation.SET_ENABLED:
                s.setChannelState(Engine.CHAT, enabled ? Textchat.Status.SET_ENABLED_SENDING : Textchat.Status.IDLE);
                s.sendInts(Engine.C_ENABLE, enabled ? 1 : 0);
                s.setChannelState(Engine.CHAT, enabled ? Textchat.Status.ENABLED : Textchat.Status.IDLE);
                break;
            case Textchat.Operation.START:
                s.setChannelState(Engine.CHAT, Textchat.Status.START_SENDING);
                s.send(Engine.C_START, null);
                s.setChannelState(Engine.CHAT, Textchat.Status.READY);
                break;
            default:
                s.setChannelState(Engine.CHAT, Textchat.Status.STOP_SENDING);
                s.send(Engine.C_STOP, null);
                s.setChannelState(Engine.CHAT, Textchat.Status.ENABLED);
                break;
            }
            return 0;
        }
    }
}
