/*
 * Builds the Host engine for one session token. The constructor makes the session stub at once;
 * each enable call makes that feature's stub for the token and keeps its parameters; build() then
 * creates the Host and enables the desktop and each feature that has a stub. The getters return
 * the same stub objects, so binder clients can register before build and keep them afterwards.
 */
package jp.co.telvezo.ore1.host.service;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.WindowManager;

import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Textchat;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.orsip1.SessionDesc;

/**
 * Collects what one session token runs with: the stubs of the features that are enabled, each
 * made for the token, and then builds the Host engine with them. The stubs live as long as the
 * builder, so the binder getters can be used before and after the engine runs.
 */
public class HostSessionTaskBuilder {
    private final int mToken;
    private final SessionDesc mDesc;
    private final Context mContext;
    private final HostSessionStub.ICallback mSessionCallback;
    /**
     * Created in the constructor, so it exists even if build is never called, and it is the one
     * passed to Host as its callback.
     */
    private final HostSessionStub mSession;

    /**
     * Each stub stays null until its enable call, and build skips every feature whose stub is
     * still null.
     */
    private HostInputStub mInput = null;
    private Input.Param mInputParam = null;
    private HostPaintStub mPaint = null;
    private HostPointStub mPoint = null;
    private HostTextchatStub mTextchat = null;
    private Textchat.TextchatParam mTextchatParam = null;
    private HostEchoStub mEcho = null;
    private Echo.EchoParam mEchoParam = null;
    private HostSysInfoStub mSysInfo = null;
    private SysInfo.IProvider mSysInfoProvider = null;

    /**
     * The engine (Host) takes the screen itself, so the add-on context is not handed on.
     */
    public HostSessionTaskBuilder(int token, SessionDesc dsc, Context context, IOdaContext odaContext,
                                  HostSessionStub.ICallback sessionCallback) {
        // Only dsc is checked; a null sessionCallback passes here and surfaces later, when the
        // stub uses it or when build calls onSetupDesktopDefaultUint32Params.
        if (dsc == null) {
            throw new NullPointerException("dsc must be not null.");
        }
        mToken = token;
        mDesc = dsc;
        mContext = context;
        mSessionCallback = sessionCallback;
        // The session stub gets the same token as the feature stubs, so every event from this
        // builder carries one token.
        mSession = new HostSessionStub(token, sessionCallback);
    }

    public HostSessionTaskBuilder enableInput(HostInputStub.ICallback callback, Input.Param param) {
        // HostInputStub needs the window manager; the one of the context given here is used.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Calling an enable method again replaces the earlier stub and parameters; the last call
        // wins.
        mInput = new HostInputStub(mToken, callback, wm, param);
        mInputParam = param;
        return this;
    }

    public HostSessionTaskBuilder enablePaint(HostPaintStub.ICallback callback) {
        mPaint = new HostPaintStub(mToken, callback);
        return this;
    }

    public HostSessionTaskBuilder enablePoint(HostPointStub.ICallback callback) {
        mPoint = new HostPointStub(mToken, callback);
        return this;
    }

    public HostSessionTaskBuilder enableTextchat(HostTextchatStub.ICallback callback, Textchat.TextchatParam param) {
        mTextchat = new HostTextchatStub(mToken, callback);
        mTextchatParam = param;
        return this;
    }

    public HostSessionTaskBuilder enableEcho(HostEchoStub.ICallback callback, Echo.EchoParam param) {
        mEcho = new HostEchoStub(mToken, callback);
        mEchoParam = param;
        return this;
    }

    public HostSessionTaskBuilder enableSysInfo(HostSysInfoStub.ICallback callback, SysInfo.IProvider provider) {
        mSysInfo = new HostSysInfoStub(mToken, callback);
        mSysInfoProvider = provider;
        return this;
    }

    public int getToken() {
        return mToken;
    }

    /**
     * Makes the engine for the session description, with the desktop shared from the defaults
     * the session callback sets up, and each enabled feature.
     */
    public Host build() {
        // The Host constructor throws if create fails, so no feature is enabled on a failed
        // engine.
        Host host = new Host(mDesc, mSession);

        // The session callback fills this empty array with desktop defaults before the desktop is
        // enabled. An empty array still enables the desktop, with no parameters set.
        SparseIntArray params = new SparseIntArray();
        mSessionCallback.onSetupDesktopDefaultUint32Params(params);
        // The boolean results of this call and of the enables below are ignored, so build returns
        // the Host even if a feature failed to attach.
        host.enableDesktop(params);

        if (mInput != null) {
            // Input is enabled with the parameters saved from the same enableInput call.
            host.enableInput(mInputParam, mInput);
        }
        if (mPaint != null) {
            host.enablePaint(mPaint);
        }
        if (mPoint != null) {
            host.enablePoint(mPoint);
        }
        if (mTextchat != null) {
            host.enableTextchat(mTextchat, mTextchatParam);
        }
        if (mEcho != null) {
            host.enableEcho(mEchoParam, mEcho);
        }
        if (mSysInfo != null) {
            host.enableSysInfo(mSysInfoProvider, mSysInfo);
        }
        // The caller owns the returned Host and must drive progress and call close on it.
        return host;
    }

    public HostSessionStub getSession() {
        return mSession;
    }

    /**
     * Returns null if enableInput was never called.
     */
    public IHostInput getInput() {
        return mInput;
    }

    /**
     * No caller enables reboot, so there is none.
     */
    public IHostReboot getReboot() {
        return null;
    }

    /**
     * Returns null if enableTextchat was never called.
     */
    public IHostTextchat getTextchat() {
        return mTextchat;
    }
}
