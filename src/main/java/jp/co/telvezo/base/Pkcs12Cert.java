/*
 * Wraps a PKCS#12 object kept in native code, which Java knows only by the nonzero handle that
 * create returns. close frees the native object once, and finalize calls close as a fallback.
 * Parceling and duplicate both export the bytes through getPkcs12 and build a new native object
 * from them with a null password. Each copy therefore owns its own handle.
 */
package jp.co.telvezo.base;

import android.os.Parcel;
import android.os.Parcelable;

public class Pkcs12Cert implements Parcelable {

	public Pkcs12Cert(
			final byte[] content,
			final String password) {
		final long oid = create(content, password);
		// A zero handle means native creation failed; throwing here means no object exists without
		// a valid handle.
		if(oid == 0) {
			throw new RuntimeException("createFromPEM() failed.");
		}
		mObjectId = oid;
	}

	public void close() {
		if(!mClosed) {
			destroy(mObjectId);
			mClosed = true;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	public Pkcs12Cert duplicate() {
		final byte[] content = getPkcs12(mObjectId);
		return new Pkcs12Cert(content, null);
	}

	// from Parcelable

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The length goes first so that createFromParcel can size its buffer before reading the
		// array.
		final byte[] content = getPkcs12(mObjectId);
		out.writeInt(content.length);
		out.writeByteArray(content);
	}

	// private

	private static final String TAG = "Pkcs12Cert";
	private final long mObjectId;
	private boolean mClosed = false;

	private native static long create(byte[] content, String password);
	private native static void destroy(long oid);
	private native static byte[] getPkcs12(long oid);

	// from Parcelable

	private static final Parcelable.Creator<Pkcs12Cert> CREATOR_	=
			new Parcelable.Creator<Pkcs12Cert>() {
		@Override
		public Pkcs12Cert[] newArray(final int size) {
			return new Pkcs12Cert[size];
		}
		@Override
		public Pkcs12Cert createFromParcel(final Parcel in) {
			// Reads the length written first, then fills a buffer of exactly that size.
			final byte[] content = new byte[in.readInt()];
			in.readByteArray(content);
			return new Pkcs12Cert(content, null);
		}
	};
	/**
	 * Android's Parcelable mechanism looks for a public static field named CREATOR; this field
	 * exposes the private instance under that name.
	 */
	public static final Parcelable.Creator<Pkcs12Cert> CREATOR = CREATOR_;
}
