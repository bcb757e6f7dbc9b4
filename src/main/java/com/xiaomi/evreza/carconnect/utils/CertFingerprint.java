/*
 * Plain holder for the MD5, SHA-1 and SHA-256 digests of one signing certificate.
 */
package com.xiaomi.evreza.carconnect.utils;

public final class CertFingerprint {
    public byte[] md5Digest;
    public byte[] sha1Digest;
    public byte[] sha256Digest;
}
