/*
 * Implements the FieldElement arithmetic on an eight-limb value by delegating to ByteUtils limb
 * routines. The arithmetic methods allocate a fresh eight-int array, let a ByteUtils routine fill
 * it from this element's limbs and the other operand's limbs, and wrap it in a new element.
 * Operands are cast to Curve25519FieldElement, so passing another FieldElement subclass throws
 * ClassCastException. Addition and increment reduce with one conditional subtraction of
 * modulusLimbs, while the other operations rely on the modular routines to return reduced limbs.
 */
package curve25519;

import util.ByteUtils;
import common.FieldElement;

import java.math.BigInteger;

// Modular field arithmetic over Curve25519's field modulus.
public final class Curve25519FieldElement extends FieldElement {
    /**
     * The BigInteger constructor range-checks against this value, and getFieldSize and hashCode
     * read it.
     */
    public static final BigInteger modulus = Curve25519.q;

    // Field element is stored as 8 32-bit limbs.
    public final int[] limbs;

    public Curve25519FieldElement() {
        super(3);
        this.limbs = new int[8];
    }

    /**
     * Keeps the caller's array itself, without copying or range-checking it. The caller must pass
     * eight reduced limbs and must not change the array afterwards.
     */
    public Curve25519FieldElement(int[] limbs) {
        super(3);
        this.limbs = limbs;
    }

    public Curve25519FieldElement(BigInteger bigInteger) {
        super(3);
        // Rejects null, negative values and values at or above the modulus before any conversion.
        if (bigInteger == null || bigInteger.signum() < 0 || bigInteger.compareTo(modulus) >= 0) {
            throw new IllegalArgumentException("x value invalid for Curve25519FieldElement");
        }
        int[] limbsFromBigInt = ByteUtils.toLimbs(bigInteger);
        while (ByteUtils.isGreaterOrEqual(limbsFromBigInt, ByteUtils.modulusLimbs)) {
            ByteUtils.subtractInPlace(ByteUtils.modulusLimbs, limbsFromBigInt);
        }
        this.limbs = limbsFromBigInt;
    }

    @Override
    public FieldElement add(FieldElement other) {
        int[] result = new int[8];
        int[] limbsB = ((Curve25519FieldElement) other).limbs;
        ByteUtils.addLimbs(limbs, limbsB, result);
        // With both inputs below the modulus, the sum is below twice the modulus, so one
        // subtraction brings it back into range.
        if (ByteUtils.isGreaterOrEqual(result, ByteUtils.modulusLimbs)) {
            ByteUtils.subtractModulus(result);
        }
        return new Curve25519FieldElement(result);
    }



    @Override
    public boolean isOdd() {
        return (limbs[0] & 1) == 1;
    }

    @Override
    public BigInteger toBigInteger() {
        return ByteUtils.toBigInteger(limbs);
    }

    @Override
    public FieldElement subtract(FieldElement other) {

        int[] result = new int[8];
        int[] limbsB = ((Curve25519FieldElement) other).limbs;
        ByteUtils.subtractModular(limbs, limbsB, result);
        return new Curve25519FieldElement(result);
    }
    @Override
    public FieldElement multiply(FieldElement other) {
        int[] result = new int[8];
        int[] limbsB = ((Curve25519FieldElement) other).limbs;
        ByteUtils.multiplyModular(limbs, limbsB, result);
        return new Curve25519FieldElement(result);
    }

    @Override
    public FieldElement divide(FieldElement other) {
        int[] result = new int[8];
        int[] limbsB = ((Curve25519FieldElement) other).limbs;
        // result first receives the inverse of other and is then overwritten with that inverse
        // times this, so a / b is computed as a times the inverse of b.
        ByteUtils.invertModular(ByteUtils.modulusLimbs, limbsB, result);
        ByteUtils.multiplyModular(result, limbs, result);
        return new Curve25519FieldElement(result);
    }

    @Override
    public FieldElement negate() {
        int[] result = new int[8];
        int[] limbs = this.limbs;
        // Zero is handled separately because the modulus minus zero would give the modulus itself,
        // which is not a reduced value.
        if (ByteUtils.isZeroLimbs(limbs)) {
            ByteUtils.setZero(result);
        } else {
            ByteUtils.subtractRaw(ByteUtils.modulusLimbs, limbs, result);
        }
        return new Curve25519FieldElement(result);
    }

    @Override
    public FieldElement addOne() {
        int[] result = new int[8];
        ByteUtils.incrementLimbs(8, limbs, result);
        if (ByteUtils.isGreaterOrEqual(result, ByteUtils.modulusLimbs)) {
            ByteUtils.subtractModulus(result);
        }
        return new Curve25519FieldElement(result);
    }

    @Override
    public int hashCode() {
        int hash = modulus.hashCode();
        // Mixes in the modulus hash; equals compares only the limbs, so equal elements still hash
        // alike.
        hash ^= ByteUtils.hashLimbs(8, limbs);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Curve25519FieldElement)) {
            return false;
        }

        Curve25519FieldElement other = (Curve25519FieldElement) obj;
        return ByteUtils.limbsEqual(limbs, other.limbs);
    }

    @Override
    public int getFieldSize() {
        return modulus.bitLength();
    }

    @Override
    public boolean isZero() {
        return ByteUtils.isZeroLimbs(limbs);
    }

    @Override
    public boolean isOne() {
        return ByteUtils.isOneLimbs(limbs);
    }

    @Override
    public FieldElement invert() {
        int[] result = new int[8];
        ByteUtils.invertModular(ByteUtils.modulusLimbs, limbs, result);
        return new Curve25519FieldElement(result);
    }

    // Returns null when the element has no square root.
    @Override
    public FieldElement sqrt() {
        // Zero and one are their own square roots, so for them the method returns this without
        // computing.
        FieldElement root = this;
        int[] x = limbs;
        if (!ByteUtils.isZeroLimbs(x) && !ByteUtils.isOneLimbs(x)) {
            int[] x2 = new int[8];
            // A square-and-multiply chain that raises the input to a fixed power; the intermediate
            // powers are kept in x2, x3 and tmp1 and reused.
            ByteUtils.squareModular(x, x2);
            ByteUtils.multiplyModular(x2, x, x2);
            ByteUtils.squareModular(x2, x2);
            ByteUtils.multiplyModular(x2, x, x2);

            int[] x3 = new int[8];
            ByteUtils.squareModular(x2, x3);
            ByteUtils.multiplyModular(x3, x, x3);

            int[] tmp1 = new int[8];
            ByteUtils.squareRepeated(3, x3, tmp1);
            ByteUtils.multiplyModular(tmp1, x2, tmp1);
            ByteUtils.squareRepeated(4, tmp1, x2);
            ByteUtils.multiplyModular(x2, x3, x2);

            ByteUtils.squareRepeated(4, x2, tmp1);
            ByteUtils.multiplyModular(tmp1, x3, tmp1);
            ByteUtils.squareRepeated(15, tmp1, x3);
            ByteUtils.multiplyModular(x3, tmp1, x3);
            ByteUtils.squareRepeated(30, x3, tmp1);
            ByteUtils.multiplyModular(tmp1, x3, tmp1);
            ByteUtils.squareRepeated(60, tmp1, x3);
            ByteUtils.multiplyModular(x3, tmp1, x3);
            ByteUtils.squareRepeated(11, x3, tmp1);
            ByteUtils.multiplyModular(tmp1, x2, tmp1);

            ByteUtils.squareRepeated(120, tmp1, x2);
            ByteUtils.multiplyModular(x2, x3, x2);

            // After this squaring, x2 holds the candidate root r, and x3 receives r squared for
            // comparison with the input; on a match, r is returned.
            ByteUtils.squareModular(x2, x2);
            ByteUtils.squareModular(x2, x3);

            if (ByteUtils.limbsEqual(x, x3)) {
                return new Curve25519FieldElement(x2);
            }

            // When r squared is not the input, r times SQRT_MINUS_ONE is the second candidate and
            // is checked the same way. If neither candidate squares to the input, null is
            // returned.
            ByteUtils.multiplyModular(x2, SQRT_MINUS_ONE, x2);

            ByteUtils.squareModular(x2, x3);
            if (ByteUtils.limbsEqual(x, x3)) {
                return new Curve25519FieldElement(x2);
            }
            root = null;
        }
        return root;
    }

    @Override
    public FieldElement square() {
        int[] result = new int[8];
        ByteUtils.squareModular(limbs, result);
        return new Curve25519FieldElement(result);
    }

    /**
     * Limb constant that sqrt uses as the multiplier for its second root candidate.
     */
    public static final int[] SQRT_MINUS_ONE = {1242472624, -991028441, -1389370248, 792926214, 1039914919,
            726466713, 1338105611, 730014848};
}
