/*
 * Keeps the shared context, one add-on context and the session callback, and builds a
 * HostSessionTaskBuilder per token from them. Each builder gets the same three values.
 */
package jp.co.telvezo.ore1.host.service;

import android.content.Context;

import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.orsip1.SessionDesc;

/**
 * Makes a HostSessionTaskBuilder per session token, all with the same context, add-on context and
 * session callback.
 */
public class HostSessionTaskBuilderManager {
    private final Context mContext;
    private final IOdaContext mOdaContext;
    private final HostSessionStub.ICallback mSessionCallback;

    /**
     * The first add-on context there is is used; null when there is none.
     */
    public HostSessionTaskBuilderManager(Context context, IOdaContext[] odaContexts,
                                         HostSessionStub.ICallback sessionCallback) {
        // The callback is checked here, once, because the builders made later check only the
        // session description.
        if (sessionCallback == null) {
            throw new NullPointerException("sessionCallback must be not null.");
        }
        // Picks the first non-null entry: for [null, a, b] it stops at a. A null or all-null array
        // leaves null.
        IOdaContext odaContext = null;
        for (int i = 0; odaContexts != null && i < odaContexts.length && odaContext == null; ++i) {
            odaContext = odaContexts[i];
        }
        mContext = context;
        mOdaContext = odaContext;
        mSessionCallback = sessionCallback;
    }

    /**
     * Each call makes a fresh builder; tokens are not tracked, so two calls with one token give
     * two separate builders.
     */
    public HostSessionTaskBuilder build(int token, SessionDesc dsc) {
        return new HostSessionTaskBuilder(token, dsc, mContext, mOdaContext, mSessionCallback);
    }
}
