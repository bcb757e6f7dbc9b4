/*
 * Value type pairing a key id with a caller, so that hashed collections hold one entry per
 * key-and-caller combination.
 */
package app.util;

public final class KeyIdentity {
    public final String keyId;
    public final String caller;

    public KeyIdentity(String keyId, String caller) {
        this.keyId = keyId;
        this.caller = caller;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || KeyIdentity.class != obj.getClass()) {
            return false;
        }
        KeyIdentity keyIdentity = (KeyIdentity) obj;
        return this.keyId.equals(keyIdentity.keyId) && this.caller.equals(keyIdentity.caller);
    }

    @Override
    public final int hashCode() {
        // Hashes the concatenated strings, so ("ab","c") and ("a","bc") collide while still
        // comparing unequal, which hashing permits.
        return (this.keyId + this.caller).hashCode();
    }
}
