/*
 * Wraps an X.509 certificate kept in native code, built from PEM text or DER bytes and known by a
 * nonzero handle. getDER exports the encoded form. close frees the native object once, and
 * finalize calls close as a fallback. Parceling writes the DER bytes, and the creator rebuilds
 * through the DER constructor, so the receiver gets its own native object.
 */
package jp.co.telvezo.base;

import android.os.Parcel;
import android.os.Parcelable;

public class X509Cert implements Parcelable {

	public X509Cert(final String content) {
		final long oid = createFromPEM(content);
		// A zero handle signals failure in either constructor, and both report the same message.
		if(oid == 0) {
			throw new RuntimeException("createFromPEM() failed.");
		}
		mObjectId = oid;
	}
	public X509Cert(final byte[] content) {
		final long oid = createFromDER(content);
		if(oid == 0) {
			throw new RuntimeException("createFromPEM() failed.");
		}
		mObjectId = oid;
	}

	public byte[] getDER() {
		return getDER(mObjectId);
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

	// from Parcelable

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// DER is sent rather than PEM to match createFromParcel, which uses the byte-array
		// constructor.
		final byte[] content = getDER(mObjectId);
		out.writeInt(content.length);
		out.writeByteArray(content);
	}

	// private

	private X509Cert(final long oid) {
		mObjectId = oid;
	}

	private static final String TAG = "X509Cert";
	private final long mObjectId;
	private boolean mClosed = false;

	private native static long createFromPEM(String content);
	private native static long createFromDER(byte[] content);
	private native static void destroy(long oid);
	private native static byte[] getDER(long oid);

	// from Parcelable

	private static final Parcelable.Creator<X509Cert> CREATOR_	=
			new Parcelable.Creator<X509Cert>() {
		@Override
		public X509Cert[] newArray(final int size) {
			return new X509Cert[size];
		}
		@Override
		public X509Cert createFromParcel(final Parcel in) {
			final byte[] content = new byte[in.readInt()];
			in.readByteArray(content);
			return new X509Cert(content);
		}
	};
	public static final Parcelable.Creator<X509Cert> CREATOR = CREATOR_;
}
