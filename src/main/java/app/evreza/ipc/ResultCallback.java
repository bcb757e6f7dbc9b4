/*
 * Receives a request's code, message and optional result bundle.
 */
package app.evreza.ipc;

import android.os.Bundle;

public interface ResultCallback {
    void onResult(int resultCode, String message, Bundle result);
}
