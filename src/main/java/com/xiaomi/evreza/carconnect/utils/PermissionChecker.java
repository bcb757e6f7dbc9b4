/*
 * Decides whether the app behind the current Binder call may proceed. It hashes each signing
 * certificate of the caller's packages with MD5, SHA-1 and SHA-256 and compares each digest to the
 * fingerprint stored in certMap under the package name. certMap is filled only by the constructor,
 * so getInstance must run before checkCallerPermission; otherwise every lookup yields null and the
 * check fails. A match on any one digest of any one signature is enough to pass. Digests that
 * don't match are logged in hex through printCertificate.
 */
package com.xiaomi.evreza.carconnect.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

public final class PermissionChecker {
    /**
     * Created lazily by getInstance; all other work goes through static members.
     */
    public static PermissionChecker instance = null;
    private static final String TAG = "DKF-PermissionTools";
    /**
     * Maps a package name to the fingerprints its signing certificate must have; a package with no
     * entry can never pass.
     */
    public static final HashMap<String, CertFingerprint> certMap = new HashMap<>();

    /**
     * Expected MD5 digest of 16 bytes; Arrays.equals requires the same length and every byte
     * equal.
     */
    public static final byte[] expectedMd5 = {
            80, 38, 95, -102, 34, 106, -54, -33, 124, 42, -72, 70, 0, -122, -116, 80
    };

    /**
     * Expected SHA-1 digest of 20 bytes, compared the same way.
     */
    public static final byte[] expectedSha1 = {
            -112, 45, 14, -37, 82, -65, -105, -98, -103, -3, 104, 61, 59, 40, -50, 119, 44, 25, -72, 38
    };

    /**
     * Expected SHA-256 digest of 32 bytes, compared the same way.
     */
    public static final byte[] expectedSha256 = {
            -74, 99, 55, 71, 107, -91, -118, 112, -61, 56, 65, -5, -58, 82, -58, 126, 106, 56, 92,
            61, 22, 107, -118, -28, -55, 20, 33, 9, 36, 91, 101, 4
    };

    /**
     * Registers the single allowed package with all three expected digests; constructing again
     * only replaces that same map entry.
     */
    public PermissionChecker() {
        CertFingerprint fingerprint = new CertFingerprint();
        fingerprint.md5Digest = PermissionChecker.expectedMd5;
        fingerprint.sha1Digest = PermissionChecker.expectedSha1;
        fingerprint.sha256Digest = PermissionChecker.expectedSha256;
        PermissionChecker.certMap.put("com.mi.car.mobile", fingerprint);
    }

    /**
     * Caller identity comes from Binder.getCallingUid and getCallingPid, so this must run while
     * serving an incoming Binder call; outside one, those return this process's own ids.
     */
    public static boolean checkCallerPermission(PackageManager packageManager) {
        /// Get the caller's UID and PID
        int callerUid = Binder.getCallingUid();
        int callerPid = Binder.getCallingPid();
        Log.v(TAG, (new StringBuilder()).append("checkPermission call from uid/pid ")
                .append(callerUid).append("/").append(callerPid).toString());
        if (packageManager == null) {
            Log.e(TAG, "packageManager null");
            return false;
        }

        /// Get the caller's package name
        String packageNames[] = null;
        // With a pid of 0, every package that shares the UID is checked; otherwise only the one
        // name that getNameForUid reports is checked.
        if (callerPid == 0) {
            packageNames = packageManager.getPackagesForUid(callerUid);
        } else {
            String callerName = packageManager.getNameForUid(callerUid);
            if (callerName == null) {
                Log.e(TAG, "package null");
                return false;
            }
            packageNames = new String[]{callerName};
        }
        // A NameNotFoundException for one package is logged, and the loop goes on to the next
        // package.
        for (String packageName : packageNames) {
            try {
                Log.i(TAG, (new StringBuilder()).append("packageName: ")
                        .append(packageName).toString());

                // verify caller's signature is consistent with expected
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                // Each signature runs MD5, then SHA-1, then SHA-256, and the method returns at the
                // first match.
                for (Signature signature : packageInfo.signatures) {
                    /// MD5
                    byte[] md5Digest;
                    try {
                        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                        md5Digest = messageDigest.digest(signature.toByteArray());
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, "Does not support MD5");
                        // An unavailable algorithm yields an empty digest, which cannot equal the
                        // non-empty stored one, so the check falls through to the next hash.
                        md5Digest = new byte[0];
                    }
                    // The entry is looked up again at each hash step; a missing entry makes that
                    // step's match false.
                    CertFingerprint fingerprint = PermissionChecker.certMap.get(packageName);
                    boolean isMd5Match = fingerprint != null && Arrays.equals(fingerprint.md5Digest, md5Digest);
                    if (md5Digest == null) {
                        Log.e(TAG, (new StringBuilder()).append(packageName)
                                .append(" has no MD5 signature").toString());
                    } else if (isMd5Match) {
                        Log.v(TAG, "check MD5 pass");
                        return true;
                    } else {
                        // Logs the computed digest so it can be compared by hand with the expected
                        // value.
                        PermissionChecker.printCertificate(md5Digest);
                    }

                    /// SHA1
                    byte[] sha1Digest;
                    try {
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                        sha1Digest = messageDigest.digest(signature.toByteArray());
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, "Does not support SHA1");
                        sha1Digest = new byte[0];
                    }
                    fingerprint = PermissionChecker.certMap.get(packageName);
                    boolean isSha1Match = fingerprint !=null && Arrays.equals(fingerprint.sha1Digest, sha1Digest);
                    if (sha1Digest == null) {
                        Log.e(TAG, (new StringBuilder()).append(packageName)
                                .append(" has no SHA1 signature").toString());
                    } else if (isSha1Match) {
                        Log.v(TAG, "check SHA1 pass");
                        return true;
                    } else {
                        PermissionChecker.printCertificate(sha1Digest);
                    }

                    /// SHA256
                    byte[] sha256Digest;
                    try {
                        // The SHA-256 step is the last chance for this signature before the next
                        // signature or package is tried.
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
                        sha256Digest = messageDigest.digest(signature.toByteArray());
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, "Does not support SHA256");
                        sha256Digest = new byte[0];
                    }
                    fingerprint = PermissionChecker.certMap.get(packageName);
                    boolean isSha256Match = fingerprint != null && Arrays.equals(fingerprint.sha256Digest, sha256Digest);
                    if (sha256Digest == null) {
                        Log.e(TAG, (new StringBuilder()).append(packageName)
                                .append(" has no SHA256 signature").toString());
                    } else if (isSha256Match) {
                        Log.v(TAG, "check SHA256 pass");
                        return true;
                    } else {
                        PermissionChecker.printCertificate(sha256Digest);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, (new StringBuilder()).append("get package [")
                        .append(packageName).append("] info fail").toString(), e);
            }
        }
        // Reached only when no digest of any signature of any candidate package matched.
        Log.v(TAG, "checkPermission failed");
        return false;
    }

    /**
     * The class-level lock ensures that concurrent first calls create only one instance and fill
     * certMap only once.
     */
    public static PermissionChecker getInstance() {
        synchronized (PermissionChecker.class) {
            if (instance == null) instance = new PermissionChecker();
        }
        return instance;
    }

    /**
     * Writes each byte as two lowercase hex digits, and %02x maps negative bytes to their unsigned
     * value, so {15, -1} logs "Cert: (2): 0fff".
     */
    public static void printCertificate(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b: bytes) {
            builder.append(String.format("%02x", b));
        }
        Log.v(TAG, (new StringBuilder()).append("Cert: (").append(bytes.length)
                .append("): ").append(builder.toString()).toString());
    }
}
