/*
 * Sends one proprietary-data request for a key to the vehicle over the manager's BLE connection,
 * waits up to three seconds for a reply and reports the outcome through the callback. The reply is
 * read from response, which run never sets, so it has to be written under lock by another thread
 * that then signals responseCondition. When a run ends, it clears the manager's current task and,
 * if the manager's queue is not empty, makes the oldest queued task current and hands it to the
 * manager's executor.
 */
package app.evreza.ipc;

import util.ByteUtils;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;
import tlv.TlvEntry;
import tlv.TlvTag;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class RequestProprietaryDataTask implements Runnable {
    public final String keyId;
    public final byte[] dataIn;
    public final IccoaCallback callback;
    public final ReentrantLock lock;
    public final Condition responseCondition;
    /**
     * Guarded by lock; null until a reply is stored.
     */
    public byte[] response;

    public final VehicleManager manager;

    public RequestProprietaryDataTask(VehicleManager vehicleManager, String keyId, byte[] dataIn, IccoaCallback iccoaCallback) {
        this.manager = vehicleManager;
        this.keyId = keyId;
        this.dataIn = dataIn;
        this.callback = iccoaCallback;
        this.lock = new ReentrantLock();
        this.responseCondition = this.lock.newCondition();
    }

    @Override
    public final void run() {
        ByteUtils.logInfo("ICCOA2_VehicleManager", "RequestProprietaryDataTask run begin keyId=" + this.keyId + ", dataIn=" + ByteUtils.toHexString(this.dataIn));

        // Wraps the caller's bytes in a single TLV entry with tag byte -128, which is 0x80
        // unsigned.
        byte[] entryData = new TlvEntry(new TlvTag((byte) -128), this.dataIn).encode();

        this.lock.lock();
        try {
            // The 3 and 8192 are passed as given; a false return posts code -1 and skips waiting
            // entirely.
            if (!this.manager.bleConnection.sendDataType(this.keyId, 3, 8192, entryData)) {
                ByteUtils.logWarning("ICCOA2_VehicleManager", "RequestVehicleProprietaryDataTask sendData fail");
                IccoaEvreZaService.postCommand(-1, this.callback, "data send fail");
                return;
            }
            ByteUtils.logInfo("ICCOA2_VehicleManager", "RequestVehicleProprietaryDataTask waiting rsp from vehicle");
            // Checking response first avoids waiting when a reply was stored before this point.
            // await releases lock while waiting, so another thread can take it to store the reply;
            // a false return means three seconds passed without a signal, which is reported as
            // 20002.
            if (this.response == null && !this.responseCondition.await(3, TimeUnit.SECONDS)) {
                ByteUtils.logWarning("ICCOA2_VehicleManager", "RequestVehicleProprietaryDataTask :  mRspConditionOfRequestProprietaryDataTask await timeout");
                IccoaEvreZaService.postCommand(20002, this.callback, "wait rsp timeout");
                return;
            }
            if (this.response != null) {
                ByteUtils.logInfo("ICCOA2_VehicleManager", "RequestVehicleProprietaryDataTask got rsp = " + ByteUtils.toHexString(this.response));
                IccoaEvreZaService.postCallback(this.callback, this.response);
                return;
            }
        } catch (InterruptedException e) {
            ByteUtils.logWarning("ICCOA2_VehicleManager", "RequestProprietaryDataTask Interrupted");
            IccoaEvreZaService.postCommand(-1, this.callback, "task interrupted");
        } finally {
            // Unlocking before taking taskLock means this method never holds both locks at once.
            this.lock.unlock();
            ByteUtils.logInfo("ICCOA2_VehicleManager", "RequestProprietaryDataTask run finish");
            // Hand the next queued request, if any, to the manager's executor
            synchronized (this.manager.taskLock) {
                // After this block proprietaryTask is null only if the queue was empty; otherwise
                // the oldest queued task becomes current before it is executed.
                this.manager.proprietaryTask = null;
                if (!this.manager.proprietaryTaskQueue.isEmpty()) {
                    ByteUtils.logInfo("ICCOA2_VehicleManager", "RequestProprietaryDataTask run a waiting list task");
                    this.manager.proprietaryTask = this.manager.proprietaryTaskQueue.removeFirst();
                    this.manager.notifyExecution.execute(this.manager.proprietaryTask);
                }
            }
        }
    }
}
