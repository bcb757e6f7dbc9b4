/*
 * Pairs an angle of arrival with a phase difference of arrival, plus an optional index.
 */
package app.task;

public final class AoaPdoa {
    public final float aoa;
    public final float pdoa;
    /**
     * Stays -1 when the two-argument constructor is used; toString leaves the index out either
     * way.
     */
    public int pdoaIndex = -1;

    public AoaPdoa(float aoa, float pdoa) {
        this.aoa = aoa;
        this.pdoa = pdoa;
    }

    public AoaPdoa(float aoa, float pdoa, int pdoaIndex) {
        this(aoa, pdoa);
        this.pdoaIndex = pdoaIndex;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("AoA = ");
        builder.append(this.aoa);
        builder.append(", PDoA = ");
        builder.append(this.pdoa);
        return builder.toString();
    }
}
