/*
 * Immutable pair of a receipt number and a body, written to and read from a Parcel as two strings
 * in that order. CREATOR and CREATOR_ refer to the same creator.
 */
package jp.co.telvezo.orsdp1.host;

import android.os.Parcel;
import android.os.Parcelable;

public class Orsdp1HostReserveResult implements Parcelable {
    //----------------------------------------
    // - パラレライザ
    //----------------------------------------
    public static final Creator<Orsdp1HostReserveResult> CREATOR_ = new Creator<Orsdp1HostReserveResult>() {
        @Override
        public Orsdp1HostReserveResult[] newArray(int size) {
            return new Orsdp1HostReserveResult[size];
        }

        @Override
        public Orsdp1HostReserveResult createFromParcel(Parcel source) {
            // Reads receiptNumber before body, the order that writeToParcel uses.
            String receiptNumber = source.readString();
            String body = source.readString();
            return new Orsdp1HostReserveResult(receiptNumber, body);
        }
    };

    //----------------------------------------
    // コンストラクタ
    //----------------------------------------
    public Orsdp1HostReserveResult(String receiptNumber, String body) {
        // Either value may be null, since Parcel string writes and reads carry null through.
        this.receiptNumber = receiptNumber;
        this.body = body;
    }

    // 公開フィールド
    public final String receiptNumber;
    public final String body;

    //----------------------------------------
    // 公開パラレライザ
    //----------------------------------------
    public static final Parcelable.Creator<Orsdp1HostReserveResult> CREATOR = CREATOR_;

    /**
     * Returns 0 because no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(receiptNumber);
        dest.writeString(body);
    }
}
