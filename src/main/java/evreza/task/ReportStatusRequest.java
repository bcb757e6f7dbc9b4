/*
 * Request named reportDkStatus that holds a status code and status bytes. It compares equal to
 * another only by class and name.
 */
package evreza.task;

public final class ReportStatusRequest extends EvreZaRequest {
    public final int statusCode;
    public final byte[] statusData;

    public ReportStatusRequest(int statusCode, byte[] statusData) {
        super("reportDkStatus");
        this.statusCode = statusCode;
        this.statusData = statusData;
    }
}
