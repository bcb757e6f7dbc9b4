/*
 * Describes one key-sharing session as a Parcelable: its id, status, the id of the accepted key,
 * the sharing password, the key configuration, the sharing link as a Uri and an HTML link. The
 * Parcel constructor and writeToParcel use the same fixed field order, with mHtmlLink last even
 * though it is declared among the accessors.
 */
package com.xiaomi.evreza.ccc.api;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class EvreZaSharingSession implements Parcelable {
    /**
     * Session states a caller can store with setStatus; the setter takes any string, so these are
     * values to compare against, not enforced ones.
     */
    public static final String STATUS_SHARING_SESSION_CREATE = "dk_sharing_session_create";
    public static final String STATUS_SHARING_SESSION_SIGN = "dk_sharing_session_sign";
    public static final String STATUS_SHARING_SESSION_GENERATED = "dk_sharing_session_generated";
    public static final String STATUS_SHARING_SESSION_IMPORT = "dk_sharing_session_import";
    public static final String STATUS_SHARING_SESSION_REDEEMED = "dk_sharing_session_redeemed";
    public static final String STATUS_SHARING_SESSION_CANCELLED = "dk_sharing_session_cancelled";
    public static final String STATUS_SHARING_SESSION_DECLINED = "dk_sharing_session_declined";
    public static final String STATUS_SHARING_SESSION_ERROR = "dk_sharing_session_error";
    public static final String STATUS_SHARING_SESSION_TIMEOUT = "dk_sharing_session_timeout";

    String mSessionId;
    String mStatus;
    String mAcceptDKId;
    String mSharingPSW;
    /**
     * Nested Parcelable whose own serialized form is embedded in this one.
     */
    KeyConfigurationData mKeyConfData;
    Uri mUri;             //EvreZaSharingSession.getSharingURL()

    public String getHtmlUrl() {
        return mHtmlLink;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.mHtmlLink = htmlUrl;
    }

    /**
     * Declared here but serialized last, after mUri; keep that position in both Parcel methods.
     */
    String mHtmlLink;

    public static final Creator<EvreZaSharingSession> CREATOR = new Creator<EvreZaSharingSession>() {
        @Override
        public EvreZaSharingSession createFromParcel(Parcel in) {
            return new EvreZaSharingSession(in);
        }

        @Override
        public EvreZaSharingSession[] newArray(int size) {
            return new EvreZaSharingSession[size];
        }
    };

    /**
     * Read order must match writeToParcel exactly.
     */
    public EvreZaSharingSession(Parcel in) {
        mSessionId = in.readString();
        mStatus = in.readString();
        mAcceptDKId = in.readString();
        mSharingPSW = in.readString();
        // Both nested objects are read with their own class loaders, and each comes back null if
        // null was written.
        mKeyConfData = in.readParcelable(KeyConfigurationData.class.getClassLoader());
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mHtmlLink = in.readString();
    }

    public EvreZaSharingSession() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(mSessionId);
        dest.writeString(mStatus);
        dest.writeString(mAcceptDKId);
        dest.writeString(mSharingPSW);
        dest.writeParcelable(mKeyConfData, i);
        dest.writeParcelable(mUri, i);
        dest.writeString(mHtmlLink);
    }

    public String getAcceptedEvreZaId() {
        return mAcceptDKId;
    }
    public String getSessionId() {
        return mSessionId;
    }

    public Uri getSharingURL() {
        return mUri;
    }
    /**
     * Uri.parse wraps the string without validating it, so a malformed link is stored as given and
     * only fails when something uses it.
     */
    public void setSharingURL(String sharingURL) {
        this.mUri = Uri.parse(sharingURL);
    }

    public String getSharingPassword() {
        return mSharingPSW;
    }

    public KeyConfigurationData getKeyConfigurationData() {
        return mKeyConfData;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }
    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

    public void setKeyConfigurationData(KeyConfigurationData keyConfigurationData) {
        this.mKeyConfData = keyConfigurationData;
    }

    public void setSharingPassword(String sharingPassword) {
        this.mSharingPSW = sharingPassword;
    }
}
