package evreza.task;

public final class DkInfoRequest extends EvreZaRequest {
    public final byte[] dkKey;
    public final byte[] dkData;
    public final boolean enabled;

    public DkInfoRequest(boolean enabled, byte[] dkData, byte[] dkKey) {
        super("getDkInfo");
        this.dkKey = dkKey;
        this.dkData = dkData;
        this.enabled = enabled;
    }
}
