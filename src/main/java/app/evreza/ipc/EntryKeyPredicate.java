/*
 * Predicate over registry items with three match rules chosen by mode: 0 compares a Map.Entry key
 * with the value, 1 compares it with characters 4 to 7 of the value, and any other mode compares a
 * KeyIdentity's keyId.
 */
package app.evreza.ipc;

import java.util.Map;
import java.util.function.Predicate;

import app.util.KeyIdentity;

public final class EntryKeyPredicate implements Predicate {
    public final int mode;
    public final String value;

    public EntryKeyPredicate(String value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.mode) {
            case 0:
                return ((String) ((Map.Entry) obj).getKey()).equals(this.value);
            case 1:
                // E.g. value 0123456789 matches key 4567; a value shorter than 8 characters throws
                // StringIndexOutOfBoundsException.
                return ((String) ((Map.Entry) obj).getKey()).equals(this.value.substring(4, 8));
            default:
                return ((KeyIdentity) obj).keyId.equals(this.value);
        }
    }
}
