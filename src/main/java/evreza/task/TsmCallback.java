package evreza.task;

import android.os.Bundle;

import util.ByteUtils;
import iccoa.TsmCallbackWrapper;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives a TSM result, copies it into a shared TaskResponse and signals a condition so that a
 * thread awaiting it on the same lock can resume. The mode fixed at construction decides what goes
 * into result.data: nothing in mode 0, BLE key fields parsed from a JSON message in mode 1, and
 * the raw message in any other mode. In every mode, code receives the status and message receives
 * the rApdu string.
 */
public final class TsmCallback implements TsmCallbackWrapper {
    public final int mode;
    public final ReentrantLock lock;
    public final Condition condition;
    public final TaskResponse result;

    public TsmCallback(ReentrantLock lock, Condition condition, TaskResponse result, int mode) {
        this.mode = mode;
        this.lock = lock;
        this.condition = condition;
        this.result = result;
    }

    @Override
    public final void onTsmResult(String rApdu, int status, String message) {
        // Writes happen while holding the lock, so the waiting thread sees complete values once it
        // reacquires the lock after the signal.
        switch (mode) {
            case 0:
                lock.lock();
                result.code = status;
                result.message = rApdu;
                condition.signal();
                lock.unlock();
                break;
            case 1:
                lock.lock();
                try {
                    result.code = status;
                    result.message = rApdu;
                    // A null or empty message only logs a warning; code and message have already
                    // been set.
                    if (ByteUtils.isNullOrEmpty(message)) {
                        ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder",
                                "onBleKeysComplete data is empty");
                    } else {
                        Bundle param = result.data;
                        boolean isJson = false;
                        // The message is tested first as an object, then as an array. A valid
                        // array passes this test, but the JSONObject parse below then throws, and
                        // the outer catch logs it.
                        try {
                            new JSONObject(message);
                            isJson = true;
                        } catch (JSONException jsonException) {
                            try {
                                new JSONArray(message);
                                isJson = true;
                            } catch (JSONException ignore) {
                            }
                        }
                        if (isJson) {
                            JSONObject jo = new JSONObject(message);
                            // optString stores an empty string for a missing key, whereas
                            // vehicleProprietaryData is stored only when present.
                            param.putString("bleBroadcastKey", jo.optString("bleBroadcastKey"));
                            param.putString("bleIrk", jo.optString("bleIrk"));
                            param.putString("bleAddress", jo.optString("bleAddress"));
                            if (jo.has("vehicleProprietaryData")) {
                                String matchingCriteria = jo.getString("vehicleProprietaryData");
                                param.putString("vehicleProprietaryData", matchingCriteria);
                            }
                        } else {
                            param.putString("data", message);
                        }
                    }
                } catch (JSONException exception) {
                    ByteUtils.logWarn("ICCOA2_SEEvreZaTaskBuilder",
                            "onBleKeysComplete exception occur " + exception);
                } finally {
                    // Signalling in finally wakes the waiter even when JSON handling throws.
                    condition.signal();
                    lock.unlock();
                }
                break;
            default:
                lock.lock();
                result.code = status;
                result.message = rApdu;
                result.data.putString("data", message);
                condition.signal();
                lock.unlock();
                break;
        }
    }
}
