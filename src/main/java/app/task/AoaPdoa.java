package app.task;

public final class AoaPdoa {
    public final float aoa;
    public final float pdoa;

    public AoaPdoa(float aoa, float pdoa) {
        this.aoa = aoa;
        this.pdoa = pdoa;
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
