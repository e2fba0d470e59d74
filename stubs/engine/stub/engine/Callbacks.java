// Part of the native-library stand-in (see Engine): hands each channel's events to the callback
// interface of its side (guest or host).
package stub.engine;

import jp.co.telvezo.orcp1.guest.Desktop;
import jp.co.telvezo.orcp1.guest.Textchat;
import jp.co.telvezo.ore1.guest.Guest;

/**
 * Routes create, state-change and destroy events to the callback interface that matches the
 * channel kind and the side, casting the untyped callback and wrapper objects that Engine's
 * Session stores. Kinds with no case here, and DESKTOP on the host side, get no call at all.
 * Input's state change passes only the new state. A guest desktop's state change is always
 * followed by onOperationStateChanged.
 */
final class Callbacks {
    private Callbacks() {
    }

    static void create(boolean host, int kind, Object callback, Object self) {
        switch (kind) {
        case Engine.DESKTOP:
            if (!host) {
                ((Guest.IDesktopCallback) callback).onCreate((Desktop) self);
            }
            break;
        case Engine.INPUT:
            if (host) {
                ((jp.co.telvezo.orcp1.host.Input.ICallback) callback).onCreate((jp.co.telvezo.orcp1.host.Input) self);
            } else {
                ((jp.co.telvezo.orcp1.guest.Input.ICallback) callback).onCreate((jp.co.telvezo.orcp1.guest.Input) self);
            }
            break;
        case Engine.PAINT:
            if (host) {
                ((jp.co.telvezo.orcp1.host.Paint.ICallback) callback).onCreate((jp.co.telvezo.orcp1.host.Paint) self);
            } else {
                ((jp.co.telvezo.orcp1.guest.Paint.ICallback) callback).onCreate((jp.co.telvezo.orcp1.guest.Paint) self);
            }
            break;
        case Engine.POINT:
            if (host) {
                ((jp.co.telvezo.orcp1.host.Point.ICallback) callback).onCreate((jp.co.telvezo.orcp1.host.Point) self);
            } else {
                ((jp.co.telvezo.orcp1.guest.Point.ICallback) callback).onCreate((jp.co.telvezo.orcp1.guest.Point) self);
            }
            break;
        case Engine.CHAT:
            ((Textchat.ICallback) callback).onCreate((Textchat) self);
            break;
        case Engine.REBOOT:
            ((jp.co.telvezo.orcp1.host.Reboot.ICallback) callback).onCreate((jp.co.telvezo.orcp1.host.Reboot) self);
            break;
        case Engine.SYSINFO:
            ((jp.co.telvezo.orcp1.host.SysInfo.ICallback) callback).onCreate((jp.co.telvezo.orcp1.host.SysInfo) self);
            break;
        default:
            break;
        }
    }

    static void stateChanged(boolean host, int kind, Object callback, int prev, int next) {
        switch (kind) {
        case Engine.DESKTOP:
            if (!host) {
                ((Guest.IDesktopCallback) callback).onStateChanged(prev, next);
                ((Guest.IDesktopCallback) callback).onOperationStateChanged();
            }
            break;
        case Engine.INPUT:
            if (host) {
                ((jp.co.telvezo.orcp1.host.Input.ICallback) callback).onStateChanged(next);
            } else {
                ((jp.co.telvezo.orcp1.guest.Input.ICallback) callback).onStateChanged(next);
            }
            break;
        case Engine.PAINT:
            if (host) {
                ((jp.co.telvezo.orcp1.host.Paint.ICallback) callback).onStateChanged(prev, next);
            } else {
                ((jp.co.telvezo.orcp1.guest.Paint.ICallback) callback).onStateChanged(prev, next);
            }
            break;
        case Engine.POINT:
            if (host) {
                ((jp.co.telvezo.orcp1.host.Point.ICallback) callback).onStateChanged(prev, next);
            } else {
                ((jp.co.telvezo.orcp1.guest.Point.ICallback) callback).onStateChanged(prev, next);
            }
            break;
        case Engine.CHAT:
            ((Textchat.ICallback) callback).onStateChanged(prev, next);
            break;
        default:
            break;
        }
    }

    static void destroy(boolean host, int kind, Object callback) {
        switch (kind) {
        case Engine.DESKTOP:
            if (!host) {
                ((Guest.IDesktopCallback) callback).onDestroy();
            }
            break;
        case Engine.INPUT:
            if (host) {
                ((jp.co.telvezo.orcp1.host.Input.ICallback) callback).onDestroy();
            } else {
                ((jp.co.telvezo.orcp1.guest.Input.ICallback) callback).onDestroy();
            }
            break;
        case Engine.PAINT:
            if (host) {
                ((jp.co.telvezo.orcp1.host.Paint.ICallback) callback).onDestroy();
            } else {
                ((jp.co.telvezo.orcp1.guest.Paint.ICallback) callback).onDestroy();
            }
            break;
        case Engine.POINT:
            if (host) {
                ((jp.co.telvezo.orcp1.host.Point.ICallback) callback).onDestroy();
            } else {
                ((jp.co.telvezo.orcp1.guest.Point.ICallback) callback).onDestroy();
            }
            break;
        case Engine.CHAT:
            ((Textchat.ICallback) callback).onDestroy();
            break;
        case Engine.REBOOT:
            ((jp.co.telvezo.orcp1.host.Reboot.ICallback) callback).onDestroy();
            break;
        case Engine.SYSINFO:
            ((jp.co.telvezo.orcp1.host.SysInfo.ICallback) callback).onDestroy();
            break;
        default:
            break;
        }
    }
}
