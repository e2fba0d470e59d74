/*
 * Wraps a native listener object that native code creates, opens on a port and releases, all
 * through a single long handle. Construction asks native code for the handle and throws if it is
 * zero, so every live instance holds a nonzero handle. The shorter constructors fill in 15000 ms
 * timeouts and turn address and port reuse off. destroy may be called directly; finalize calls it
 * again as a fallback, and the mClosed flag keeps the native release to one call.
 */
package jp.co.telvezo.orsip;

import jp.co.telvezo.base.Pkcs12Cert;

public class ListenerContext
{
	/**
	 * Values for the domain argument passed to native create; BOTH (3) is numerically IPV4 (1) OR
	 * IPV6 (2).
	 */
	public class Domain {
		public static final int IPV4 = 1;
		public static final int IPV6 = 2;
		public static final int BOTH = 3;
	}

	// SIP timeout value
    public static final int SIP_TIMEOUT_MILLIS_DEF = 15000;
    public static final int SIP_TIMEOUT_MILLIS_MIN = 1;
    public static final int SIP_TIMEOUT_MILLIS_MAX = 60000;
    // TLS timeout value
    public static final int TLS_TIMEOUT_MILLIS_DEF = 15000;
    public static final int TLS_TIMEOUT_MILLIS_MIN = 1;
    public static final int TLS_TIMEOUT_MILLIS_MAX = 60000;

	// constructor (default: no address/port reuse)
    public ListenerContext
			( int domain
			, Pkcs12Cert cert
			, int tls_connect_timeout_millis
			, int sip_connect_timeout_millis
			) {
		this(domain, cert, tls_connect_timeout_millis, sip_connect_timeout_millis, false, false);
	}

	public ListenerContext
			( int domain
			, Pkcs12Cert cert
			, int tls_connect_timeout_millis
			, int sip_connect_timeout_millis
			, boolean reuse_address
			, boolean reuse_port
	) {
		mObjectId = create(domain, cert, tls_connect_timeout_millis, sip_connect_timeout_millis, reuse_address, reuse_port);
		// Zero is the native failure signal, so no instance is ever left holding an unusable
		// handle.
		if (mObjectId == 0) {
			throw new RuntimeException("create failed.");
		}
		mCert = cert;
	}

    // constructor (default: socket msec=15000)
    public ListenerContext(int domain, Pkcs12Cert cert) {
        // Both timeouts default to 15000 ms, and the delegation chain then sets both reuse flags
        // to false.
        this(domain, cert, TLS_TIMEOUT_MILLIS_DEF, SIP_TIMEOUT_MILLIS_DEF);
    }

    public String
    open(int listen_port)
    {
        return open(mObjectId, listen_port);
    }

    public void
    destroy() {
        // Guarding on mClosed keeps an explicit destroy followed by finalize from releasing the
        // same handle twice.
        if (!mClosed) {
            destroy(mObjectId);
            mClosed = true;
        }
    }

    @Override
    protected void
    finalize() throws Throwable {
        try {
            destroy();
        }
        finally {
            super.finalize();
        }
    }

	private static native long
	create(int domain, Pkcs12Cert cert, int tls_connect_timeout_millis, int sip_connect_timeout_millis, boolean reuse_address, boolean reuse_port);

	private static native int
	destroy(long objectId);

	private static native String
	open(long objectId, int listenPort);

	private final Pkcs12Cert mCert;
    private final long mObjectId;
    private boolean mClosed = false;
}
