/*
 * Carries a resolve result made of a URL list, a session id and two certificate arrays. It is
 * written to a Parcel as two strings, followed by each array as a count and then its elements.
 */
package jp.co.telvezo.orsdp1.host;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.telvezo.base.X509Cert;

public class Orsdp1HostResolveResult implements Parcelable {
    //----------------------------------------
    // パラレライザ（非公開）
    //----------------------------------------
    private static final Creator<Orsdp1HostResolveResult> CREATOR_ = new Creator<Orsdp1HostResolveResult>() {
        @Override
        public Orsdp1HostResolveResult createFromParcel(Parcel source) {
            String urlList = source.readString();
            String sessionId = source.readString();
            // Relay certificates are read before direct ones, matching the write order.
            X509Cert[] relayCerts = readCerts(source);
            X509Cert[] directCerts = readCerts(source);
            return new Orsdp1HostResolveResult(urlList, sessionId, relayCerts, directCerts);
        }

        @Override
        public Orsdp1HostResolveResult[] newArray(int size) {
            return new Orsdp1HostResolveResult[size];
        }
    };

    //----------------------------------------
    // コンストラクタ
    //----------------------------------------
    public Orsdp1HostResolveResult(String urlList, String sessionId, X509Cert[] relayCerts, X509Cert[] directCerts) {
        this.urlList = urlList;
        this.sessionId = sessionId;
        this.relayCerts = relayCerts;
        this.directCerts = directCerts;
    }

    // 公開フィールド
    public final String urlList;
    public final String sessionId;
    public final X509Cert[] relayCerts;
    public final X509Cert[] directCerts;

    //----------------------------------------
    // 公開パラレライザ
    //----------------------------------------
    public static final Parcelable.Creator<Orsdp1HostResolveResult> CREATOR = CREATOR_;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(urlList);
        dest.writeString(sessionId);
        writeCerts(dest, relayCerts);
        writeCerts(dest, directCerts);
    }

    private static X509Cert[] readCerts(Parcel source) {
        int certsLength = source.readInt();
        X509Cert[] certs = null;
        // A count of 0 gives null rather than an empty array, so a written empty array comes back
        // as null. For example, two relay certificates write 2 followed by both entries and read
        // back as an array of length 2.
        if (certsLength > 0) {
            certs = new X509Cert[certsLength];
            for (int i = 0; i < certsLength; ++i) {
                // Each entry is read with X509Cert's own class loader so the Parcel can create
                // that type.
                certs[i] = source.readParcelable(X509Cert.class.getClassLoader());
            }
        }
        return certs;
    }

    private static void writeCerts(Parcel dest, X509Cert[] certs) {
        // A null array is written as count 0, the same as an empty one.
        int certsLength = (certs != null) ? certs.length : 0;
        dest.writeInt(certsLength);
        if (certsLength > 0) {
            for (X509Cert certEntry : certs) {
                // Entries are written one at a time with flags 0, matching the per-entry
                // readParcelable calls in readCerts.
                dest.writeParcelable(certEntry, 0);
            }
        }
    }
}
