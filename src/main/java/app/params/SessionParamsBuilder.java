package app.params;

/** Builds the CCC start-ranging parameters. */
public final class SessionParamsBuilder {
    public int sessionId;
    public int ranMultiplier;
    /** STS index to start from. */
    public int attempt;
    /** Initiation time in ms. */
    public int flags;

    public final void setSessionId(int sessionId) { this.sessionId = sessionId; }
    public final void setSessionType(int ranMultiplier) { this.ranMultiplier = ranMultiplier; }

    public final RangingSessionHandler build() {
        return new RangingSessionHandler(this);
    }
}
