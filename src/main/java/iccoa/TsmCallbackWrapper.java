package iccoa;

/**
 * Receives the result of one request to the TSM app's ICCOA2 DKF request service
 */
public interface TsmCallbackWrapper {
    void onTsmResult(String resultMsg, int resultCode, String data);
}
