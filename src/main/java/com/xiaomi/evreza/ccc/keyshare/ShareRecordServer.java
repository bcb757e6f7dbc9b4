/*
 * Gson model of the server's shared-key record: a version, the owner key ID, and a list of
 * records, one per key shared from it, each with its own key ID, status and configuration.
 * SlotManager stores this JSON raw per owner key and parses it with this class to match friend key
 * IDs against local slot entries.
 */
package com.xiaomi.evreza.ccc.keyshare;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShareRecordServer {
    private static final String LogTag = "DKF-ShareRecordServer:";
    private static final boolean DEBUG = true;
    private static final boolean ERR = true;

    public String getOwnerKeyId() {
        return ownerKeyId;
    }

    public List<shareRecord> getRecord() {
        return mShareRecordList;
    }

    @SerializedName("version")
    String version;

    /**
     * Owner key ID as hex; saveServerRecord uses it to choose which storage record to write.
     */
    @SerializedName("keyID")
    String ownerKeyId;

    @SerializedName("sharedKeysData")
    List<shareRecord> mShareRecordList;

    public class shareRecord {
        public String getFriendKeyId() {
            return keyId;
        }

        @SerializedName("groupIdentifier")
        String groupId;
        @SerializedName("keyID")
        String keyId;
        @SerializedName("deviceType")
        String deviceType;
        @SerializedName("status")
        int status;
        @SerializedName("keyConfiguration")
        keyConfiguration keyConfiguration;
        public class keyConfiguration {
            @SerializedName("rights")
            int rights;
            @SerializedName("keyValidFrom")
            String keyValidFrom;
            @SerializedName("keyValidTo")
            String keyValidTo;
            @SerializedName("friendlyName")
            String friendlyName;
        }
    }
}
