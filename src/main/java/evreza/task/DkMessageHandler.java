/*
 * Task factory constructed from an APDU channel and a TSM client, both passed straight to the base
 * class. Its buildTask returns null for every request.
 */
package evreza.task;

import se.ApduChannel;
import app.evreza.ipc.TsmClient;

public final class DkMessageHandler extends EvreZaTaskFactory {
    public DkMessageHandler(ApduChannel apduChannel, TsmClient tsmClient) {
        super(apduChannel, tsmClient);
    }

    @Override
    public EvreZaBaseTask buildTask(EvreZaRequest evreZaRequest) {
        return null;
    }
}
