/*
 * Holds five immutable session settings and lets Android carry them through a Parcel, for example
 * as an Intent extra. writeToParcel writes the fields in a fixed order and CREATOR reads them back
 * in that same order through the constructor. Adding, removing or reordering a field means
 * changing the constructor call, the reads and the writes together, or values land in the wrong
 * fields.
 */
package jp.co.telvezo.orsdp1.host.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of one ORSDP1 host session: the server's base URL, an optional proxy, and either a
 * receipt number or a company code to reserve the device with.
 */
public class Orsdp1HostConfig implements Parcelable {
    public static final Parcelable.Creator<Orsdp1HostConfig> CREATOR = new Parcelable.Creator<Orsdp1HostConfig>() {
        @Override
        public Orsdp1HostConfig[] newArray(int size) {
            return new Orsdp1HostConfig[size];
        }

        @Override
        public Orsdp1HostConfig createFromParcel(Parcel source) {
            // Reads in the order writeToParcel writes.
            return new Orsdp1HostConfig(source.readString(), source.readString(), source.readInt(),
                    source.readString(), source.readString());
        }
    };

    public Orsdp1HostConfig(String baseUrl, String proxyHostname, int proxyPort,
                            String receiptNumber, String companyCode) {
        this.baseUrl = baseUrl;
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
        this.receiptNumber = receiptNumber;
        this.companyCode = companyCode;
    }

    public final String baseUrl;
    public final String proxyHostname;
    public final int proxyPort;
    public final String receiptNumber;
    public final String companyCode;

    /**
     * Zero because only strings and an int are written; no file descriptors travel with the
     * parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel.writeString accepts null, so a missing proxy host, receipt number or company code
     * comes back as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(baseUrl);
        dest.writeString(proxyHostname);
        dest.writeInt(proxyPort);
        dest.writeString(receiptNumber);
        dest.writeString(companyCode);
    }
}
