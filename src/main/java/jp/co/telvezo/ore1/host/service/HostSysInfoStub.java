/*
 * Adapts the engine's system information callback to the host service: each event is passed on
 * with the token given at construction.
 */
package jp.co.telvezo.ore1.host.service;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * {@link SysInfo.ICallback} の実装をホストサービス用にした Stub クラスです。Forwards the system
 * information channel's events, tagged with the token, to the service.
 */
public class HostSysInfoStub implements SysInfo.ICallback {
    /**
     * ホストサービス向けインターフェイスです。
     */
    public interface ICallback {
        void onCreate(int token);
        void onDestroy(int token);
        void onStateChanged(int token, int prev, int next);
    }

    private final int mToken;
    private final ICallback mCallback;

    public HostSysInfoStub(int token, ICallback callback) {
        // Checked at construction, so the forwarding methods never meet a null callback.
        if (null == callback) {
            throw new NullPointerException("callback must be not null.");
        }
        mToken = token;
        mCallback = callback;
    }

    @Override
    public void onCreate(SysInfo self) {
        // The SysInfo handle is not kept or passed on; the service gets only the token.
        mCallback.onCreate(mToken);
    }

    @Override
    public void onDestroy() {
        mCallback.onDestroy(mToken);
    }

    @Override
    public void onStateChanged(int oldState, int newState) {
        // The old and new state pass through unchanged, with the token put first.
        mCallback.onStateChanged(mToken, oldState, newState);
    }
}
