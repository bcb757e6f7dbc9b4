/*
 * Immutable record of one ranging frame's channel readings: path indexes, SNR values, signal
 * strength, noise, carrier offset, AoA phase and raw CIR bytes, rendered by toString for logs.
 */
package app.task;

import util.ByteUtils;

public final class RframeMeasurement {
    public final float aoaPhase;
    public final int cfo;
    /**
     * The three byte arrays are kept as passed, without copying, and toString renders each through
     * ByteUtils.bytesToHex.
     */
    public final byte[] cirFirstPathPower;
    public final byte[] cirMainPower;
    public final byte[] cirSamples;
    public final int decStatus;
    public final float firstPathIndex;
    public final float mainPathIndex;
    public final int mapping;
    public final int nLoS;
    public final int noiseVariance;
    public final float rsssi;
    public final int snrFirstPath;
    public final int snrMainPath;
    public final float snrTotal;

    /**
     * Takes fifteen values in a fixed order. Swapping adjacent arguments of the same type, such as
     * snrMainPath and snrFirstPath, or firstPathIndex and mainPathIndex, still compiles but stores
     * the values in the wrong fields.
     */
    public RframeMeasurement(int mapping, int decStatus, int nLoS, float firstPathIndex, float mainPathIndex, int snrMainPath, int snrFirstPath, float snrTotal, float rsssi, byte[] cirMainPower, byte[] cirFirstPathPower, int noiseVariance, int cfo, float aoaPhase, byte[] cirSamples) {
        this.mapping = mapping;
        this.decStatus = decStatus;
        this.nLoS = nLoS;
        this.firstPathIndex = firstPathIndex;
        this.mainPathIndex = mainPathIndex;
        this.snrMainPath = snrMainPath;
        this.snrFirstPath = snrFirstPath;
        this.snrTotal = snrTotal;
        this.rsssi = rsssi;
        this.cirMainPower = cirMainPower;
        this.cirFirstPathPower = cirFirstPathPower;
        this.noiseVariance = noiseVariance;
        this.cfo = cfo;
        this.aoaPhase = aoaPhase;
        this.cirSamples = cirSamples;
    }

    @Override
    public final String toString() {
        // Fields appear in constructor order, each after a comma, so the output can be read
        // against the argument list.
        StringBuilder builder = new StringBuilder("NxpUwbRframeMesurement {");
        builder.append(", Mapping = ");
        builder.append(this.mapping);
        builder.append(", DecStatus = ");
        builder.append(this.decStatus);
        builder.append(", NLoS = ");
        builder.append(this.nLoS);
        builder.append(", FirstPathIndex = ");
        builder.append(this.firstPathIndex);
        builder.append(", MainPathIndex = ");
        builder.append(this.mainPathIndex);
        builder.append(", SnrMainPath = ");
        builder.append(this.snrMainPath);
        builder.append(", SnrFirstPath = ");
        builder.append(this.snrFirstPath);
        builder.append(", SnrTotal = ");
        builder.append(this.snrTotal);
        builder.append(", Rsssi = ");
        builder.append(this.rsssi);
        builder.append(", CirMainPower = ");
        builder.append(ByteUtils.bytesToHex(this.cirMainPower));
        builder.append(", CirFirstPathPower = ");
        builder.append(ByteUtils.bytesToHex(this.cirFirstPathPower));
        builder.append(", NoiseVariance = ");
        builder.append(this.noiseVariance);
        builder.append(", Cfo = ");
        builder.append(this.cfo);
        builder.append(", AoaPhase = ");
        builder.append(this.aoaPhase);
        builder.append(", CirSamples = ");
        builder.append(ByteUtils.bytesToHex(this.cirSamples));
        builder.append("}");
        return builder.toString();
    }
}
