/*
 * Sends one typed request string to the remote request service over a raw binder transaction and
 * posts the reply string to the callback on the client's handler. When the client has no session,
 * it binds first and blocks up to three seconds for TsmServiceConnection to count down the latch.
 * A failed bind or a RemoteException becomes a code -1 response built by ByteUtils.buildResponse,
 * so the callback still receives a response.
 */
package app.evreza.ipc;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.task.CallbackRunnable;
import util.ByteUtils;
import evreza.task.TsmCallback;
import binder.DkCallbackProxy;
import binder.DkCallbackStub;
import iccoa.TsmCallbackWrapper;

public final class TsmRequestTask implements Runnable {
    public final TsmClient service;
    public final String requestData;
    public final TsmCallbackWrapper callback;
    public final int requestType;

    public TsmRequestTask(TsmClient service, TsmCallback callback, int requestType, String requestData) {
        this.service = service;
        this.callback = callback;
        this.requestType = requestType;
        this.requestData = requestData;
    }

    @Override
    public final void run() {
        String response;
        TsmClient tsmClient = this.service;
        TsmCallbackWrapper tsmResultCallback = this.callback;
        int typeV2 = this.requestType;
        String dataV2 = this.requestData;
        String errorMessage = null;
        // The wait blocks the calling thread; ServiceConnection callbacks arrive on the main
        // thread, so this must run elsewhere or the wait simply times out.
        if (tsmClient.session == null) {
            CountDownLatch latch = new CountDownLatch(1);
            TsmServiceConnection connection = new TsmServiceConnection(tsmClient, latch);
            Intent intent = new Intent("com.miui.tsmclient.action.ICCOA2_DKF_REQUEST_SERVICE");
            intent.setPackage("com.miui.tsmclient");
            ByteUtils.logInfo("ICCOA2_TSMServiceProxy", "bindToTsmService call bindService " + tsmClient.context.bindService(intent, connection, Context.BIND_AUTO_CREATE));
            try {
                latch.await(3000, TimeUnit.MILLISECONDS);
                // The connection is kept on the client even when the wait timed out; success is
                // judged only by whether onServiceConnected set session.
                tsmClient.callback = connection;
            } catch (InterruptedException e2) {
                ByteUtils.logInfo("ICCOA2_TSMServiceProxy", "Unable to bind to service" + e2);
            }
            if (tsmClient.session == null) {
                errorMessage = "bind error";
            }
        }
        if (errorMessage == null) {
            try {
                // toUpperCase applies to the whole formatted text, so type 1 logs as TYPE: 0X0001.
                ByteUtils.logInfo("ICCOA2_TSMServiceProxy", "request to TSM " + String.format("type: 0x%04x", new Object[]{Integer.valueOf(typeV2)}).toUpperCase() + " data: " + dataV2);
                DkCallbackProxy proxy = (DkCallbackProxy) tsmClient.session;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.tsmclient.dkf.IICCOA2DKFRequestService");
                    data.writeInt(typeV2);
                    data.writeString(dataV2);
                    if (!proxy.remote.transact(1, data, reply, 0)) {
                        int stubId = DkCallbackStub.transactionCode;
                    }
                    // readException rethrows an exception the remote side wrote into the reply,
                    // and the finally block recycles both parcels on every path.
                    reply.readException();
                    response = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                ByteUtils.logInfo("ICCOA2_TSMServiceProxy", "response from TSM: " + response);
            } catch (RemoteException e) {
                ByteUtils.logException("ICCOA2_TSMServiceProxy", "sendDkfRequest error", e);
                response = ByteUtils.buildResponse(-1, null, "request to TSM fail");
            }
        } else {
            response = ByteUtils.buildResponse(-1, null, errorMessage);
        }
        // The result reaches the callback through the client's handler, so the callback runs on
        // that handler's thread rather than on this one.
        CallbackRunnable runnable = new CallbackRunnable(response, tsmResultCallback, 14);
        tsmClient.handler.post(runnable);
    }
}
