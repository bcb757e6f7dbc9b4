package com.xiaomi.evreza.endpoint;

/** The friend's redemption session: reset before each redeem starts. */
public final class FriendSessionState {
    public static byte[] sessionKey;
    public static byte[] sessionNonce;
    public static byte[] sessionData;
}
