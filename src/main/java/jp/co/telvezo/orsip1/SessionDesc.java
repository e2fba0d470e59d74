/*
 * Wraps a native session description built from a comma-separated URL list and a session id, then
 * tuned by optional TCP, TLS, proxy, SIP and retry settings. Each setter forwards to native code
 * and records its values in Java fields, along with a has-flag, only when native returns 0. Those
 * recorded fields are what gets saved, either to SharedPreferences under keys built from a caller
 * prefix or to a Parcel. Both restore paths rebuild the object by constructing it and replaying
 * the setters in the same TCP, TLS, proxy, SIP, retry order. close releases the native handle
 * once; finalize calls it as a fallback.
 */
package jp.co.telvezo.orsip1;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import jp.co.telvezo.base.X509Cert;

public class SessionDesc implements Parcelable
{
    public
    SessionDesc(String ls_urls, String ticket) {
        // A zero handle means native creation failed, so the constructor throws instead of keeping
        // an unusable object.
        mObjectId = create(ls_urls, ticket);
        if (mObjectId == 0) {
            throw new RuntimeException("construct() failed(%d).");
        }
        // The two strings are stored because the save paths write these fields rather than
        // querying native code.
        mUrlList = ls_urls;
        mSessionId = ticket;
    }

    public void
    close() {
        // mClosed stops a close followed by finalize from releasing the handle twice.
        if (!mClosed) {
            destroy(mObjectId);
            mClosed = true;
        }
    }

    @Override
    protected void
    finalize() throws Throwable {
        try {
            close();
        }
        finally {
            super.finalize();
        }
    }

    public void
    setTcpParam(int connectTimeoutMsec) {
        // Any nonzero result leaves the earlier flag and value untouched, so a rejected timeout is
        // neither saved nor parcelled.
        int result = setTcpParam(mObjectId, connectTimeoutMsec);
        if (result == 0) {
            mHasTcpParams = true;
            mTcpConnectTimeoutMillis = connectTimeoutMsec;
        }
    }

    public void
    setTlsParam
            ( int connectTimeoutMsec
            , boolean allowAnyRoot
            , X509Cert[] relayCerts
            , X509Cert[] directCerts
            ) {
        // The caller's arrays are stored as given, so later writes into those arrays change what
        // gets saved.
        int result = setTlsParam(mObjectId, connectTimeoutMsec, allowAnyRoot, relayCerts, directCerts);
        if (result == 0) {
            mHasTlsParams = true;
            mTlsConnectTimeoutMillis = connectTimeoutMsec;
            mTlsAllowAnyRoot = allowAnyRoot;
            mTlsRelayCerts = relayCerts;
            mTlsDirectCerts = directCerts;
        }
    }

    public void
    setProxyParam(String proxyServerName) {
        int result = setProxyParam(mObjectId, proxyServerName);
        if (result == 0) {
            mHasProxyParams = true;
            mProxyServerName = proxyServerName;
        }
    }

    public void
    setSipParam(int connectTimeoutMsec) {
        int result = setSipParam(mObjectId, connectTimeoutMsec);
        if (result == 0) {
            mHasSipParams = true;
            mSipConnectTimeoutMillis = connectTimeoutMsec;
        }
    }

    public void
    setRetryParam(int intervalMsec, int tries) {
        // As with the other setters, the two values are recorded together only when native accepts
        // both in one call.
        int result = setRetryParam(mObjectId, intervalMsec, tries);
        if (result == 0) {
            mHasRetryParams = true;
            mRetryIntervalMillis = intervalMsec;
            mRetryTries = tries;
        }
    }

    /**
     * Missing keys fall back to "", false or 0, so a prefix that was never saved yields an object
     * with no optional groups. The constructor's RuntimeException passes through if native create
     * rejects the strings. For example, with key "s1" the URL list comes from "s1_urlList" and the
     * session id from "s1_sessionId".
     */
    public static SessionDesc
    fromSharedPreferences(SharedPreferences pref, String key) throws RuntimeException {
        // construct
        String strKey = key + "_urlList";
        String strUrlList = pref.getString(strKey, "");
        strKey = key + "_sessionId";
        String strSessionId = pref.getString(strKey, "");
        // The object is constructed first because every setter below needs its native handle.
        SessionDesc sessionDesc = new SessionDesc(strUrlList, strSessionId);

        // TCP params
        strKey = key + "_hasTcpParams";
        boolean hasTcpParams = pref.getBoolean(strKey, false);
        // Detail keys are read only when their has-flag is true, which mirrors the writer; detail
        // keys left over from an earlier save are ignored while the flag is false.
        if (hasTcpParams) {
            strKey = key + "_tcpConnectTimeoutMillis";
            int connectTimeoutMillis = pref.getInt(strKey, 0);
            sessionDesc.setTcpParam(connectTimeoutMillis);
        }

        // TLS params
        strKey = key + "_hasTlsParams";
        boolean hasTlsParams = pref.getBoolean(strKey, false);
        if (hasTlsParams) {
            strKey = key + "_tlsConnectTimeoutMillis";
            int connectTimeoutMillis = pref.getInt(strKey, 0);
            strKey = key + "_tlsAllowAnyRoot";
            boolean allowAnyRoot = pref.getBoolean(strKey, false);
            strKey = key + "_tlsRelayCerts";
            // readCerts returns null when the count key is missing or 0.
            X509Cert[] relayCerts = readCerts(pref, strKey);
            strKey = key + "_tlsDirectCerts";
            X509Cert[] directCerts = readCerts(pref, strKey);
            // Restoring goes through the setter, so the native object receives the values too; if
            // native rejects them now, the group stays unset on the rebuilt object.
            sessionDesc.setTlsParam(connectTimeoutMillis, allowAnyRoot, relayCerts, directCerts);
        }

        // PROXY params
        strKey = key + "_hasProxyParams";
        boolean hasProxyParams = pref.getBoolean(strKey, false);
        if (hasProxyParams) {
            strKey = key + "_proxyServerName";
            String proxyServerName = pref.getString(strKey, "");
            sessionDesc.setProxyParam(proxyServerName);
        }

        // SIP params
        strKey = key + "_hasSipParams";
        boolean hasSipParams = pref.getBoolean(strKey, false);
        if (hasSipParams) {
            strKey = key + "_sipConnectTimeoutMillis";
            int connectTimeoutMillis = pref.getInt(strKey, 0);
            sessionDesc.setSipParam(connectTimeoutMillis);
        }

        // retry params
        strKey = key + "_hasRetryParams";
        boolean hasRetryParams = pref.getBoolean(strKey, false);
        if (hasRetryParams) {
            strKey = key + "_retryIntervalMillis";
            int intervalMillis = pref.getInt(strKey, 0);
            strKey = key + "_retryTries";
            int tries = pref.getInt(strKey, 0);
            sessionDesc.setRetryParam(intervalMillis, tries);
        }

        return sessionDesc;
    }

    /**
     * Only fills the editor; the caller must commit or apply it. Key suffixes must match
     * fromSharedPreferences exactly, or restoring reads defaults. Detail keys of a group whose
     * flag is false are not written, and detail keys already stored for that group are not
     * removed.
     */
    public void
    putToSharedPreferences(SharedPreferences.Editor editor, String key) {
        // put params
        String strKey = key + "_urlList";
        editor.putString(strKey, mUrlList);
        strKey = key + "_sessionId";
        editor.putString(strKey, mSessionId);

        // TCP
        strKey = key + "_hasTcpParams";
        editor.putBoolean(strKey, mHasTcpParams);
        if (mHasTcpParams) {
            strKey = key + "_tcpConnectTimeoutMillis";
            editor.putInt(strKey, mTcpConnectTimeoutMillis);
        }

        // TLS
        strKey = key + "_hasTlsParams";
        editor.putBoolean(strKey, mHasTlsParams);
        if (mHasTlsParams) {
            strKey = key + "_tlsConnectTimeoutMillis";
            editor.putInt(strKey, mTlsConnectTimeoutMillis);
            strKey = key + "_tlsAllowAnyRoot";
            editor.putBoolean(strKey, mTlsAllowAnyRoot);
            strKey = key + "_tlsRelayCerts";
            // Each cert array is stored as a "<key>_length" count plus one "<key>_<index>" entry
            // per cert.
            writeCerts(editor, mTlsRelayCerts, strKey);
            strKey = key + "_tlsDirectCerts";
            writeCerts(editor, mTlsDirectCerts, strKey);
        }

        // PROXY
        strKey = key + "_hasProxyParams";
        editor.putBoolean(strKey, mHasProxyParams);
        if (mHasProxyParams) {
            strKey = key + "_proxyServerName";
            editor.putString(strKey, mProxyServerName);
        }

        // SIP
        strKey = key + "_hasSipParams";
        editor.putBoolean(strKey, mHasSipParams);
        if (mHasSipParams) {
            strKey = key + "_sipConnectTimeoutMillis";
            editor.putInt(strKey, mSipConnectTimeoutMillis);
        }

        // retry
        strKey = key + "_hasRetryParams";
        editor.putBoolean(strKey, mHasRetryParams);
        if (mHasRetryParams) {
            strKey = key + "_retryIntervalMillis";
            editor.putInt(strKey, mRetryIntervalMillis);
            strKey = key + "_retryTries";
            editor.putInt(strKey, mRetryTries);
        }
    }

    // Parcelable
    @Override
    public int describeContents() {
        // Returns 0 because nothing written here is flagged as a special object such as a file
        // descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match createFromParcel exactly: the two strings, then for each group an
        // int flag of 1 or 0, followed by its values only when that flag is 1. For example, with
        // only retry set, the parcel after the strings holds 0, 0, 0, 0, 1, interval, tries.
        dest.writeString(mUrlList);
        dest.writeString(mSessionId);

        // TCP
        dest.writeInt(mHasTcpParams ? 1 : 0);
        if (mHasTcpParams) {
            dest.writeInt(mTcpConnectTimeoutMillis);
        }

        // TLS
        dest.writeInt(mHasTlsParams ? 1 : 0);
        if (mHasTlsParams) {
            dest.writeInt(mTlsConnectTimeoutMillis);
            dest.writeInt(mTlsAllowAnyRoot ? 1 : 0);
            // Each array is written as a count followed by one parcelable per cert, and a null
            // array becomes count 0.
            writeCerts(dest, mTlsRelayCerts);
            writeCerts(dest, mTlsDirectCerts);
        }

        // PROXY
        dest.writeInt(mHasProxyParams ? 1 : 0);
        if (mHasProxyParams) {
            dest.writeString(mProxyServerName);
        }

        // SIP
        dest.writeInt(mHasSipParams ? 1 : 0);
        if (mHasSipParams) {
            dest.writeInt(mSipConnectTimeoutMillis);
        }

        // retry
        dest.writeInt(mHasRetryParams ? 1 : 0);
        if (mHasRetryParams) {
            dest.writeInt(mRetryIntervalMillis);
            dest.writeInt(mRetryTries);
        }
    }

    /**
     * Reads fields in the order writeToParcel wrote them and rebuilds through the constructor and
     * setters, so the unparcelled copy gets its own native handle.
     */
    private static final Parcelable.Creator<SessionDesc>
            CREATOR_ = new Parcelable.Creator<SessionDesc>() {
        @Override
        public SessionDesc[] newArray(int size) {
            return new SessionDesc[size];
        }

        @Override
        public SessionDesc createFromParcel(Parcel source) {
            // read params
            String urlList = source.readString();
            String sessionId = source.readString();
            // May throw, like any construction, if native create rejects the strings.
            SessionDesc sessionDesc = new SessionDesc(urlList, sessionId);

            // TCP params
            boolean hasTcpParams = (source.readInt() != 0);
            if (hasTcpParams) {
                int connectTimeoutMillis = source.readInt();
                sessionDesc.setTcpParam(connectTimeoutMillis);
            }

            // TLS params
            boolean hasTlsParams = (source.readInt() != 0);
            if (hasTlsParams) {
                int connectTimeoutMillis = source.readInt();
                boolean allowAnyRoot = (source.readInt() != 0);
                X509Cert[] relayCerts = readCerts(source);
                X509Cert[] directCerts = readCerts(source);
                sessionDesc.setTlsParam(connectTimeoutMillis, allowAnyRoot, relayCerts, directCerts);
            }

            // PROXY params
            boolean hasProxyParams = (source.readInt() != 0);
            if (hasProxyParams) {
                String proxyServerName = source.readString();
                sessionDesc.setProxyParam(proxyServerName);
            }

            // SIP params
            boolean hasSipParams = (source.readInt() != 0);
            if (hasSipParams) {
                int connectTimeoutMillis = source.readInt();
                sessionDesc.setSipParam(connectTimeoutMillis);
            }

            // retry params
            boolean hasRetryParams = (source.readInt() != 0);
            if (hasRetryParams) {
                int intervalMillis = source.readInt();
                int tries = source.readInt();
                sessionDesc.setRetryParam(intervalMillis, tries);
            }

            return sessionDesc;
        }
    };

    /**
     * Android finds the public static field named CREATOR when unparcelling; it points at the same
     * instance as CREATOR_.
     */
    public static final Parcelable.Creator<SessionDesc>
            CREATOR = CREATOR_;

    // call by constructor
    private static native long
    create(String urlListCommaSeparated, String sessionId);

    private static native int
    destroy(long objectId);

    private static native int
    setTcpParam(long objectId, int connectTimeoutMsec);

    private static native int
    setTlsParam
            ( long objectId
            , int connectTimeoutMsec
            , boolean allowAnyRoot
            , X509Cert[] relayCerts
            , X509Cert[] directCerts
            );

    private static native int
    setProxyParam(long objectId, String proxyServerName);

    private static native int
    setSipParam(long objectId, int connectTimeoutMsec);

    private static native int
    setRetryParam(long objectId, int intervalMsec, int tries);

    // private static method (called by CREATOR)
    private static X509Cert[]
    readCerts(Parcel parcel) {
        X509Cert[] certs = null;
        int nbCerts = parcel.readInt();
        // A count of 0 or less gives null, so an empty array that was written out comes back as
        // null.
        if (nbCerts > 0) {
            certs = new X509Cert[nbCerts];
            for (int i = 0; i < nbCerts; ++i) {
                // X509Cert's own class loader is used to find its Creator while unmarshalling.
                certs[i] = parcel.readParcelable(X509Cert.class.getClassLoader());
            }
        }

        return certs;
    }

    private static X509Cert[]
    readCerts(SharedPreferences pref, String key) throws RuntimeException {
        X509Cert[] certs = null;
        // Reads "<key>_length" and then "<key>_0", "<key>_1" and so on. For example, with key
        // "p_tlsRelayCerts" and a length of 2, it reads "p_tlsRelayCerts_0" and
        // "p_tlsRelayCerts_1". Each value is Base64 text of DER bytes.
        int nbCerts = pref.getInt(key+"_length", 0);
        if (nbCerts > 0) {
            certs = new X509Cert[nbCerts];
            for (int i = 0; i < nbCerts; ++i) {
                String strKey = key + "_" + String.valueOf(i);
                String pem = pref.getString(strKey, "");
                // Uses Base64.DEFAULT, the same flag writeCerts encodes with.
                byte[] der = Base64.decode(pem, Base64.DEFAULT);
                certs[i] = new X509Cert(der);
            }
        }
        return certs;
    }

    private static void
    writeCerts(Parcel parcel, X509Cert[] certs) {
        int nbCerts = 0;
        // A null array is written as count 0 with no entries, which readCerts turns back into
        // null.
        if (certs != null) {
            nbCerts = certs.length;
        }
        parcel.writeInt(nbCerts);
        if (nbCerts > 0) {
            for (X509Cert cert : certs) {
                parcel.writeParcelable(cert, 0);
            }
        }
    }

    private static void
    writeCerts(android.content.SharedPreferences.Editor editor, X509Cert[] certs, String key) {
        // A null array is stored as length 0 with no indexed keys.
        int nbCerts = 0;
        if (certs != null) {
            nbCerts = certs.length;
        }
        String strKey = key+"_length";
        editor.putInt(strKey, nbCerts);
        if (nbCerts > 0) {
            for (int i = 0; i < nbCerts; ++i) {
                X509Cert cert = certs[i];
                // Base64.DEFAULT, matching the decode in readCerts.
                String pem = Base64.encodeToString(cert.getDER(), Base64.DEFAULT);
                // The index suffix starts at 0 and counts up to the length key minus one, matching
                // the loop in readCerts.
                strKey = key + "_" + String.valueOf(i);
                editor.putString(strKey, pem);
            }
        }
    }

    /**
     * Holds the native handle from create; the constructor has already rejected a zero value.
     */
    private long mObjectId = 0;
    private boolean mClosed = false;
    // TCP params
    private boolean mHasTcpParams = false;
    /**
     * Every group's fields change only after native accepts them, and they are the sole source for
     * both save paths.
     */
    private int mTcpConnectTimeoutMillis = 0;
    // TLS params
    private boolean mHasTlsParams = false;
    private int mTlsConnectTimeoutMillis = 0;
    private boolean mTlsAllowAnyRoot = false;
    private X509Cert[] mTlsRelayCerts = null;
    private X509Cert[] mTlsDirectCerts = null;
    // proxy params
    private boolean mHasProxyParams = false;
    private String mProxyServerName = null;
    // SIP params
    private boolean mHasSipParams = false;
    private int mSipConnectTimeoutMillis = 0;
    // retry params
    private boolean mHasRetryParams = false;
    private int mRetryIntervalMillis = 0;
    private int mRetryTries = 0;
    // saved params
    private final String mUrlList;
    /**
     * Kept as passed to the constructor so both save paths can re-create the native object.
     */
    private final String mSessionId;
}
