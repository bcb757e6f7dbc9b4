package com.xiaomi.evreza.ccc.api;

import android.os.Parcel;
import android.os.Parcelable;

public class EvreZaSignatureResult implements Parcelable {
    byte[] mSignatureDataFields;
    byte[] mSignatureResponse;
    byte[] mOEMAppData;

    public static final Creator<EvreZaSignatureResult> CREATOR = new Creator<EvreZaSignatureResult>() {
        @Override
        public EvreZaSignatureResult createFromParcel(Parcel in) {
            return new EvreZaSignatureResult(in);
        }

        @Override
        public EvreZaSignatureResult[] newArray(int size) {
            return new EvreZaSignatureResult[size];
        }
    };

    public EvreZaSignatureResult(Parcel in) {
        mSignatureDataFields = in.createByteArray();
        mSignatureResponse = in.createByteArray();
        mOEMAppData = in.createByteArray();
    }

    public EvreZaSignatureResult() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeByteArray(mSignatureDataFields);
        dest.writeByteArray(mSignatureResponse);
        dest.writeByteArray(mOEMAppData);
    }

    public void setSignatureDataFields(byte[] signatureDataFields) {
        this.mSignatureDataFields = signatureDataFields;
    }

    public byte[] getSignatureResponse() {
        return mSignatureResponse;
    }

    public void setSignatureResponse(byte[] signatureResponse) {
        this.mSignatureResponse = signatureResponse;
    }

    public byte[] getOEMAppData() {
        return mOEMAppData;
    }

    public void setOEMAppData(byte[] oemAppData) {
        this.mOEMAppData = oemAppData;
    }
}
