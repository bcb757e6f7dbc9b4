/*
 * Lazily creates one shared object that holds protocol state: two boolean flags, a counter, and
 * seed and tag byte arrays. The seed and tag come from static defaults. Two static int flags act
 * as on/off switches for the enabled and test checks, where only the exact value 1 counts as on.
 * isAnyKeyType sorts key ids by the four characters that start at index 4, and reuses
 * BleConstants.isSpecialKeyId for part of that test.
 */
package app.evreza.ipc;

import java.util.Arrays;

/**
 * Singleton holder for protocol parameters and key id checks.
 */
public final class ApduConfig {
    public static ApduConfig instance;

    public boolean ready;
    public boolean active;
    public int counter;
    public final byte[] seed;
    public final byte[] tag;

    public ApduConfig() {
        ready = false;
        active = false;
        counter = 0;
        // The instance fields point at the static default arrays themselves, so every instance,
        // and every caller of getSeed or getTag, sees the same two arrays.
        seed = ApduConfig.defaultSeed;
        tag = ApduConfig.defaultTag;
    }

    /**
     * Synchronized so that two threads making the first call cannot each build their own object;
     * later calls just return the stored instance.
     */
    public static synchronized ApduConfig getInstance() {
        if (ApduConfig.instance == null) {
            ApduConfig.instance = new ApduConfig();
        }
        return ApduConfig.instance;
    }

    // These lists are built at class load and not kept.
    static {
        Arrays.asList("dijun");
        Arrays.asList("nezha", "popsicle", "pandora");
        Arrays.asList("dijun", "nezha", "popsicle", "pandora");
    }

    public static final byte[] defaultSeed = {0x01, 0x02, 0x03};
    public static final byte[] defaultTag = {0x02};

    public static int enabledFlag = 0;

    public static int testFlag = 0;

    /**
     * Returns true when isSpecialKeyId matches or characters 4 to 7 equal either of two prefixes.
     * Null, or an id shorter than eight characters, gives false because every check guards null
     * and startsWith with an offset fails when too few characters remain. Example: "ABCD0025EF"
     * passes on the second check.
     */
    public static boolean isAnyKeyType(String keyId) {
        boolean isSpecialKeyId = BleConstants.isSpecialKeyId(keyId);
        if (!isSpecialKeyId) {
            boolean startsWithNezha = keyId != null && keyId.startsWith("0025", 4);
            if (!startsWithNezha) {
                boolean startsWithPopsicle = keyId != null && keyId.startsWith("FFFE", 4);
                if (!startsWithPopsicle) {
                    return false;
                }
            }
        }
        return true;
    }

    public final byte[] getSeed() {
        return seed;
    }

    public final byte[] getTag() {
        return tag;
    }

    /**
     * Only the exact value 1 means enabled; 0, 2 or -1 all give false.
     */
    public static boolean isEnabled() {
        return ApduConfig.enabledFlag == 1;
    }

    public static boolean isTestMode() {
        return ApduConfig.testFlag == 1;
    }
}
