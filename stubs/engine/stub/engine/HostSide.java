// Part of the native-library stand-in (see Engine): the host's channels. The guest's requests for
// control wait for accept/deny (or are accepted automatically); the guest's coordinates are turned
// into this device's screen pixels before the callbacks see them.
package stub.engine;

import java.nio.ByteBuffer;

import jp.co.telvezo.orcp1.guest.Textchat;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.Paint;
import jp.co.telvezo.orcp1.host.Point;

final class HostSide {
    private HostSide() {
    }

    static void opened(Engine.Session s) {
        for (int kind : new int[] {Engine.PAINT, Engine.POINT, Engine.CHAT}) {
            if (s.mCallbacks[kind] != null && s.peerHas(kind)) {
                s.setChannelState(kind, 1);
            }
        }
    }

    static void receive(final Engine.Session s, int type, ByteBuffer payload) {
        if (type >= Engine.D_START && type <= Engine.D_FRAME) {
            if (s.mCallbacks[Engine.DESKTOP] != null) {
                desktop(s, type, payload);
            }
        } else if (type >= Engine.I_START && type <= Engine.I_TOUCH_ENABLED) {
            if (s.mCallbacks[Engine.INPUT] != null) {
                input(s, type, payload);
            }
        } else if (type >= Engine.P_START && type <= Engine.P_CLEAR) {
            if (s.mCallbacks[Engine.PAINT] != null) {
                paint(s, type, payload);
            }
        } else if (type >= Engine.T_START && type <= Engine.T_CHANGE) {
            if (s.mCallbacks[Engine.POINT] != null) {
                point(s, type, payload);
            }
        } else if (type == Engine.C_MESSAGE) {
            s.receiveMessage(payload);
        } else if (type >= Engine.C_ENABLE && type <= Engine.C_STOP && s.mCallbacks[Engine.CHAT] != null) {
            // The guest leads the chat: enabled 4, ready to receive (and send) 7.
            s.setChannelState(Engine.CHAT, type == Engine.C_START ? Textchat.Status.READY_RECVING
                    : type == Engine.C_ENABLE && payload.getInt() == 0 ? Textchat.Status.IDLE : Textchat.Status.ENABLED);
        }
    }

    private static void desktop(Engine.Session s, int type, ByteBuffer payload) {
        if (type == Engine.D_START || type == Engine.D_STOP) {
            s.hostDesktop(type == Engine.D_START);
        } else if (type == Engine.D_PARAMS) {
            while (payload.remaining() >= 12) {
                s.mParams.put(payload.getInt(), payload.getLong());
            }
            if (s.mDesktopStarted) {
                s.sendFrame();
            }
        }
    }

    // ---- input: states -1 none, 0 permanent request, 1 temporary request, 2 started, 3 finished

    private static void input(final Engine.Session s, int type, ByteBuffer payload) {
        final Input.ICallback callback = (Input.ICallback) s.mCallbacks[Engine.INPUT];
        int state = s.mStates[Engine.INPUT];
        if (type == Engine.I_START) {
            s.mAborted = false;
            s.setChannelState(Engine.INPUT, payload.getInt() != 0 ? Input.Status.REQUESTED_TEMPORARY
                    : Input.Status.REQUESTED_PERMANENT);
            if (s.mAcceptsAutomatically) {
                accept(s);
            }
            return;
        }
        if (type == Engine.I_STOP) {
            if (state >= Input.Status.REQUESTED_PERMANENT && state <= Input.Status.STARTED) {
                s.setChannelState(Engine.INPUT, Input.Status.FINISHED);
            }
            return;
        }
        if (state != Input.Status.STARTED) {
            return;
        }
        final int[] v = new int[payload.remaining() / 4];
        payload.asIntBuffer().get(v);
        if (type == Engine.I_MOUSE) {
            final int x = s.toScreen(v[2], true, true), y = s.toScreen(v[3], false, true);
            s.call(() -> callback.onMouseEvent(v[0], v[1], x, y));
        } else if (type == Engine.I_KEY) {
            s.call(() -> callback.onKeyboardEvent(v[0] != 0, v[1]));
        } else if (type == Engine.I_CAD) {
            s.call(() -> callback.onCtrlAltDelEvent());
        } else if (type == Engine.I_TOUCH) {
            for (int i = 3; i + 2 < v.length; i += 3) {
                v[i + 1] = s.toScreen(v[i + 1], true, true);
                v[i + 2] = s.toScreen(v[i + 2], false, true);
            }
            s.call(() -> {
                callback.onTouchEventStarted(v[0], v[1], v[2]);
                for (int i = 3; i + 2 < v.length; i += 3) {
                    callback.onTouchEventProgress(v[i], v[i + 1], v[i + 2]);
                }
                callback.onTouchEventFinished();
            });
        }
    }

    static int enableAcceptAutomatically(Engine.Session s, boolean enabled) {
        synchronized (s) {
            s.mAcceptsAutomatically = enabled;
            int state = s.mStates[Engine.INPUT];
            if (enabled && (state == Input.Status.REQUESTED_PERMANENT || state == Input.Status.REQUESTED_TEMPORARY)) {
                accept(s);
            }
            return 0;
        }
    }

    static int enableTouch(Engine.Session s, boolean enabled) {
        synchronized (s) {
            s.mTouchEnabled = enabled;
            if (s.linked()) {
                s.sendInts(Engine.I_TOUCH_ENABLED, enabled ? 1 : 0);
            }
            return 0;
        }
    }

    /** accept, deny, abort and resume; the guest hears its Input status (2, 3, 4 or 2). */
    static int accept(Engine.Session s) {
        return answer(s, 0, 2, 2);
    }

    static int deny(Engine.Session s) {
        return answer(s, 0, 3, 3);
    }

    static int abort(Engine.Session s) {
        synchronized (s) {
            if (answer(s, 2, 3, 4) != 0) {
                return -1;
            }
            s.mAborted = true;
            return 0;
        }
    }

    static int resume(Engine.Session s) {
        synchronized (s) {
            if (!s.mAborted || answer(s, 3, 2, 2) != 0) {
                return -1;
            }
            s.mAborted = false;
            return 0;
        }
    }

    /** From state `from` (0 meaning either request) to `to`, telling the guest `guestStatus`. */
    private static int answer(Engine.Session s, int from, int to, int guestStatus) {
        synchronized (s) {
            int state = s.mStates[Engine.INPUT];
            boolean matches = from == 0 ? state == 0 || state == 1 : state == from;
            if (!s.linked() || !matches) {
                return -1;
            }
            s.setChannelState(Engine.INPUT, to);
            return s.sendInts(Engine.I_STATE, guestStatus);
        }
    }

    // ---- paint and point: started 4, stopped 1

    private static void paint(Engine.Session s, int type, ByteBuffer payload) {
        final Paint.ICallback callback = (Paint.ICallback) s.mCallbacks[Engine.PAINT];
        final int x = payload.remaining() >= 8 ? s.toScreen(payload.getInt(), true, false) : 0;
        final int y = payload.remaining() >= 4 ? s.toScreen(payload.getInt(), false, false) : 0;
        if (type == Engine.P_START || type == Engine.P_STOP) {
            s.setChannelState(Engine.PAINT, type == Engine.P_START ? Paint.Status.READY : Paint.Status.IDLE);
        }
        final int operation = type - Engine.P_START;
        s.call(() -> {
            switch (operation) {
            case 0:
                callback.onStarted();
                break;
            case 1:
                callback.onStopped();
                break;
            case 2:
                callback.onPress(x, y);
                break;
            case 3:
                callback.onMove(x, y);
                break;
            case 4:
                callback.onRelease(x, y);
                break;
            default:
                callback.onClear();
                break;
            }
        });
    }

    private static void point(Engine.Session s, int type, ByteBuffer payload) {
        final Point.ICallback callback = (Point.ICallback) s.mCallbacks[Engine.POINT];
        if (type == Engine.T_START || type == Engine.T_STOP) {
            s.setChannelState(Engine.POINT, type == Engine.T_START ? Point.Status.READY : Point.Status.IDLE);
            final boolean started = type == Engine.T_START;
            s.call(() -> {
                if (started) {
                    callback.onStarted();
                } else {
                    callback.onStopped();
                }
            });
        } else {
            s.hostPoint(type, payload);
        }
    }
}
