/*
 * Instances come only from Builder.create or from a parcel, and both paths end in the private
 * constructor. Each unparcelled copy therefore creates its own native object rather than sharing
 * one. The builder keeps at most one of the company code and the receipt number, and the same six
 * values travel through the parcel in a fixed order.
 */
package jp.co.telvezo.orsdp1.host;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.telvezo.orsdp1.Orsdp1Validator;

/**
 * Device registration parameters. They are held as Java fields for parcelling and also as a native
 * object created in the constructor and destroyed when the instance is collected.
 */
public class Orsdp1HostReserveParam implements Parcelable {
    //----------------------------------------
    // 公開型：インスタンス生成
    //----------------------------------------
    public static class Builder {
        /**
         * Only the company code and the receipt number are validated; these four values reach
         * native create unchecked.
         */
        public Builder(String userId, String deviceDescription, int deviceType, boolean canConnectDirectly) {
            mUserId = userId;
            mDeviceDescription = deviceDescription;
            mDeviceType = deviceType;
            mCanConnectDirectly = canConnectDirectly;
        }

        /**
         * 企業契約コード。排他的にセットすること
         * IllegalArgumentException: companyCode が不正。
         */
        public Builder setCompanyCode(String companyCode) {
            // Validation runs first, so an invalid code throws and leaves both stored values
            // unchanged. A valid code clears any receipt number, so the later of the two setters
            // wins.
            Orsdp1Validator.validateCompanyCode(companyCode);
            mCompanyCode = companyCode;
            mReceiptNumber = null;
            return this;
        }

        /**
         * 利用許諾書型番。排他的にセットすること。
         * IllegalArgumentException: receiptNumber が不正。
         */
        public Builder setReceiptNumber(String receiptNumber) {
            Orsdp1Validator.validateReceiptNumber(receiptNumber);
            // Mirrors setCompanyCode by clearing the company code: calling setCompanyCode and then
            // setReceiptNumber leaves only the receipt number.
            mCompanyCode = null;
            mReceiptNumber = receiptNumber;
            return this;
        }

        /**
         * 引数チェック済みのインスタンスを生成します。
         */
        public Orsdp1HostReserveParam create() {
            // If neither setter was called, both codes reach the constructor as null.
            return new Orsdp1HostReserveParam(mUserId, mDeviceDescription, mDeviceType, mCanConnectDirectly, mCompanyCode, mReceiptNumber);
        }

        //----------------------------------------
        // フィールド
        //----------------------------------------
        private final String mUserId;
        private final String mDeviceDescription;
        private final int mDeviceType;
        private final boolean mCanConnectDirectly;
        private String mCompanyCode = null;
        private String mReceiptNumber = null;
    }

    //----------------------------------------
    // // -> 非公開パラレライザ
    //----------------------------------------
    private static final Creator<Orsdp1HostReserveParam> CREATOR_ = new Creator<Orsdp1HostReserveParam>() {
        @Override
        public Orsdp1HostReserveParam[] newArray(int size) {
            return new Orsdp1HostReserveParam[size];
        }

        @Override
        public Orsdp1HostReserveParam createFromParcel(Parcel source) {
            // Fields are read in exactly the order writeToParcel writes them; reordering either
            // side mixes up the values.
            String userId = source.readString();
            String osDescription = source.readString();
            int deviceType = source.readInt();
            // The boolean travels as the int 1 or 0, and any nonzero value reads as true.
            boolean canConnectDirectly = (source.readInt() != 0) ? true : false;
            String companyCode = source.readString();
            String receiptNumber = source.readString();
            // Goes through the private constructor, so a native object is created for the copy,
            // and a create failure throws RuntimeException out of unparcelling.
            return new Orsdp1HostReserveParam(userId, osDescription, deviceType, canConnectDirectly, companyCode, receiptNumber);
        }
    };

    //----------------------------------------
    // 公開パラレライザ
    //----------------------------------------
    public static final Parcelable.Creator<Orsdp1HostReserveParam> CREATOR = CREATOR_;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUserId);
        dest.writeString(mOsDescription);
        dest.writeInt(mDeviceType);
        dest.writeInt(mCanConnectDirectly ? 1 : 0);
        dest.writeString(mCompanyCode);
        dest.writeString(mReceiptNumber);
    }

    //----------------------------------------
    // コンストラクタ（非公開）
    //----------------------------------------
    // 引数チェック済みであることを前提としてインスタンスを生成。
    private Orsdp1HostReserveParam(String userId, String osDescription, int deviceType,
                                   boolean canConnectDirectly, String companyCode, String receiptNumber) {
        // Native create runs first, and a 0 result throws RuntimeException before mObjectId is
        // assigned.
        long objectId = create(userId, osDescription, deviceType, canConnectDirectly, companyCode, receiptNumber);
        if (objectId == 0) {
            throw new RuntimeException("create() failed.");
        }
        mObjectId = objectId;
        mUserId = userId;
        mOsDescription = osDescription;
        mDeviceType = deviceType;
        mCanConnectDirectly = canConnectDirectly;
        mCompanyCode = companyCode;
        mReceiptNumber = receiptNumber;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the native object; mObjectId is 0 only when the constructor threw.
            if (mObjectId != 0) {
                destroy(mObjectId);
            }
        } finally {
            super.finalize();
        }
    }

    //----------------------------------------
    // フィールド
    //----------------------------------------
    private final long mObjectId;
    private final String mUserId;
    /**
     * Holds the builder's device description; the parcel code and native create call it the OS
     * description.
     */
    private final String mOsDescription;
    private final int mDeviceType;
    private final boolean mCanConnectDirectly;
    private final String mCompanyCode;
    private final String mReceiptNumber;

    //----------------------------------------
    // // -> C++関数
    //----------------------------------------
    private static native long create(String userId, String osDescription, int deviceType,
                                      boolean canConnectDirectly, String companyCode, String receiptNumber);

    /**
     * Called only from finalize, once per instance that has a nonzero id.
     */
    private static native int destroy(long objectId);
}
