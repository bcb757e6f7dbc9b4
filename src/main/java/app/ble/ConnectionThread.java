/*
 * Runs one of two background jobs for a VehicleConnection over a Bluetooth L2CAP channel, picked
 * by which constructor built it. The device constructor creates a secure or insecure channel
 * socket, and its run connects that socket. On success it hands the socket to a new instance made
 * with the socket constructor, starts it and marks the owner connected (state 3). That second
 * instance loops reading the socket and posts each chunk to the owner's handler, asking the owner
 * to reconnect when a read fails. Both kinds share the owner's connectThread and connectedThread
 * fields, which are swapped under the owner's lock, and cancel closes the socket to end either
 * blocking call.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.xiaomi.evreza.endpoint.EvreZaService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.ByteUtils;
import app.uwb.LogHelper;

public final class ConnectionThread extends Thread {
    // 0: connect thread (opens the L2CAP socket), 1: connected thread (reads from the socket)
    public final int type;
    public final VehicleConnection owner;
    // Bluetooth device for the connect thread, input stream for the connected thread
    public final Object input;
    // Socket type name for the connect thread, output stream for the connected thread
    public Object streamInfo;
    /**
     * Set once per instance; for the connect kind it is null when channel creation failed, which
     * run turns into the normal connection-failure path.
     */
    public final BluetoothSocket socket;

    /**
     * Connect-kind constructor: stores the device and the socket type name, then creates the L2CAP
     * channel socket without connecting it, the secure flag choosing the secure or the insecure
     * channel call.
     */
    public ConnectionThread(VehicleConnection vehicleConnection, BluetoothDevice bluetoothDevice, boolean secure, int psm) {
        BluetoothSocket bluetoothSocket;
        this.type = 0;
        this.owner = vehicleConnection;
        this.input = bluetoothDevice;
        this.streamInfo = secure ? "Secure" : "Insecure";
        // An out-of-range PSM is only logged here; the value is still passed to the channel call
        // below.
        if (psm < 0 || psm > 65535) {
            LogHelper.logWithValue("psm is invalid: ", psm, "DKF-VehicleLEService:");
        }
        try {
            if (secure) {
                Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), "Secure connection");
                bluetoothSocket = bluetoothDevice.createL2capChannel(psm);
            } else {
                Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), "Insecure connection");
                bluetoothSocket = bluetoothDevice.createInsecureL2capChannel(psm);
            }
        } catch (IOException e) {
            // On failure the error is logged and reported with a Secure_create_failed or
            // Insecure_create_failed reason, and the socket is left null so run fails at once
            // instead of connecting.
            Log.e(LogHelper.buildTag(vehicleConnection.device, new StringBuilder("DKF-VehicleLEService::")), "Socket Type: " + ((String) this.streamInfo) + "create() failed", e);
            ByteUtils.reportError(vehicleConnection.context, "connect", ((String) this.streamInfo) + "_create_failed", -1, vehicleConnection.keyId, null);
            bluetoothSocket = null;
        }
        // The connection type is copied to the owner only when a socket exists; otherwise the
        // owner keeps its previous value, -1 at construction.
        if (bluetoothSocket != null) {
            vehicleConnection.socketConnectionType = bluetoothSocket.getConnectionType();
        }
        this.socket = bluetoothSocket;
    }

    /**
     * Connected-kind constructor: takes an already connected socket and fetches its streams up
     * front, keeping the input stream in input and the output stream in streamInfo, where
     * writeToVehicle later finds it.
     */
    public ConnectionThread(VehicleConnection vehicleConnection, BluetoothSocket bluetoothSocket, String socketType) {
        this.type = 1;
        this.owner = vehicleConnection;
        BluetoothDevice bluetoothDevice = vehicleConnection.device;
        Log.e(LogHelper.buildTag(bluetoothDevice, new StringBuilder("DKF-VehicleLEService::")), "create ConnectedThread: " + socketType);
        this.socket = bluetoothSocket;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        // The input stream is fetched first, so if only the output call throws, input is kept and
        // streamInfo stays null.
        try {
            inputStream = bluetoothSocket.getInputStream();
            outputStream = bluetoothSocket.getOutputStream();
        } catch (IOException e) {
            Log.e("DKF-VehicleLEService::" + bluetoothDevice.getAddress(), "temp sockets not created", e);
        }
        this.input = inputStream;
        this.streamInfo = outputStream;
    }

    /**
     * Closing the socket makes a blocking connect or read in run throw, which ends the thread; the
     * owner calls this under its lock from connect and stop, and when one thread replaces another.
     */
    public final void cancel() {
        BluetoothSocket bluetoothSocket = this.socket;
        VehicleConnection vehicleConnection = this.owner;
        switch (this.type) {
            case 0:
                try {
                    // The connect kind may have no socket when channel creation failed, hence the
                    // check.
                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();
                    }
                    Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), "close socket! ");
                } catch (IOException e) {
                    Log.e(LogHelper.buildTag(vehicleConnection.device, new StringBuilder("DKF-VehicleLEService::")), "close() of connect " + ((String) this.streamInfo) + " socket failed", e);
                }
                return;
            default:
                try {
                    bluetoothSocket.close();
                    Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), "Close socket");
                } catch (IOException e2) {
                    Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), "close() of connect socket failed", e2);
                }
                return;
        }
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                Log.e(LogHelper.buildTag(this.owner.device, new StringBuilder("DKF-VehicleLEService::")), "BEGIN mConnectThread SocketType:" + ((String) this.streamInfo) + ", mSocketConnectionType: " + this.owner.socketConnectionType);
                setName("ConnectThread" + ((String) this.streamInfo));
                try {
                    if (this.socket == null) {
                        throw new IOException("socket not created");
                    }
                    // Blocks until the channel is up or fails; a cancel from another thread closes
                    // the socket and also lands in the catch as an IOException.
                    this.socket.connect();
                } catch (IOException e) {
                    Log.e("DKF-VehicleLEService::" + this.owner.device.getAddress(), "connect() failed ", e);
                    try {
                        if (this.socket != null) {
                            this.socket.close();
                        }
                    } catch (IOException e2) {
                        Log.e(LogHelper.buildTag(this.owner.device, new StringBuilder("DKF-VehicleLEService::")), "unable to close() " + ((String) this.streamInfo) + " socket during connection failure", e2);
                    }
                    VehicleConnection vehicleConnection = this.owner;
                    BluetoothDevice bluetoothDevice = vehicleConnection.device;
                    Log.e(LogHelper.buildTag(bluetoothDevice, new StringBuilder("DKF-VehicleLEService::")), bluetoothDevice.getAddress() + ": Connection fail");
                    // Cleanup happens only when a key is bound: the key's status is reported as
                    // ble_disconnected, UWB and motion ranging are stopped, the vehicle is dropped
                    // from ConnectionManager and an op task is started for the key. With no key
                    // the thread just exits and connectState stays as connect set it.
                    if (vehicleConnection.keyId != null) {
                        Log.e("DKF-VehicleLEService:", " notify keyid connection status: " + vehicleConnection.keyId);
                        EvreZaService.notifyKeyEventStatus(vehicleConnection.context, vehicleConnection.keyId, "ble_disconnected");
                        vehicleConnection.stopUwbSession();
                        vehicleConnection.stopRanging();
                        ConnectionManager.removeVehicle(bluetoothDevice);
                        ConnectionManager.instance.startOpTask(vehicleConnection.keyId);
                    }
                    return;
                }
                VehicleConnection vehicleConnection2;
                // The owner's connectThread is cleared before the owner block below, so the cancel
                // check there does not close the socket this thread has just connected.
                synchronized (this) {
                    vehicleConnection2 = this.owner;
                    vehicleConnection2.connectThread = null;
                }
                BluetoothSocket bluetoothSocket = this.socket;
                String socketType = (String) this.streamInfo;
                // Under the owner's lock, the same lock connect and stop take, any other pending
                // connect and any running reader are cancelled, then the new reader is installed
                // and started before the state becomes 3, which is what lets writeToVehicle send.
                synchronized (vehicleConnection2) {
                    Log.e("DKF-VehicleLEService::" + vehicleConnection2.device.getAddress(), "connected, Socket Type: " + socketType);
                    if (vehicleConnection2.connectThread != null) {
                        vehicleConnection2.connectThread.cancel();
                        vehicleConnection2.connectThread = null;
                    }
                    if (vehicleConnection2.connectedThread != null) {
                        vehicleConnection2.connectedThread.cancel();
                        vehicleConnection2.connectedThread = null;
                    }
                    ConnectionThread connectionThread = new ConnectionThread(vehicleConnection2, bluetoothSocket, socketType);
                    vehicleConnection2.connectedThread = connectionThread;
                    connectionThread.start();
                    vehicleConnection2.setState(3);
                }
                return;
            }
            default: {
                VehicleConnection vehicleConnection5 = this.owner;
                Log.e("DKF-VehicleLEService::" + vehicleConnection5.device.getAddress(), "BEGIN mConnectedThread");
                // Posts message 8 with arg1 0 and arg2 set to connectId before any data is read.
                vehicleConnection5.handler.obtainMessage(8, 0, vehicleConnection5.connectId, null).sendToTarget();
                // Keeps only the low byte of connectStatus with bits 0, 2 and 3 cleared; for
                // example the initial 17 (0x11) becomes 16 (0x10).
                vehicleConnection5.connectStatus &= 0xf2;
                try {
                    while (true) {
                        // Each read takes at most 1024 bytes, so a longer burst from the vehicle
                        // arrives as several messages.
                        byte[] buffer = new byte[1024];
                        int read = ((InputStream) this.input).read(buffer);
                        Log.e("DKF-VehicleLEService::" + vehicleConnection5.device.getAddress(), "vehicle data len : " + read);
                        // -1 means the peer closed the stream; teardown mirrors the
                        // connect-failure path and no reconnect is tried.
                        if (read == -1) {
                            if (vehicleConnection5.keyId != null) {
                                Log.e("DKF-VehicleLEService:", " notify keyId connection status when pipe broken: " + vehicleConnection5.keyId);
                                EvreZaService.notifyKeyEventStatus(vehicleConnection5.context, vehicleConnection5.keyId, "ble_disconnected");
                                vehicleConnection5.stopUwbSession();
                                vehicleConnection5.stopRanging();
                                ConnectionManager.removeVehicle(vehicleConnection5.device);
                                ConnectionManager.instance.startOpTask(vehicleConnection5.keyId);
                            }
                            return;
                        }
                        // Only the bytes read are copied, e.g. a 20-byte read gives a 20-byte
                        // array posted as message 2 with arg1 20 and arg2 connectId.
                        byte[] received = ByteUtils.copyRange(buffer, 0, read);
                        Log.e("DKF-VehicleLEService::" + vehicleConnection5.device.getAddress(), "From vehicle: " + ByteUtils.toHex(received));
                        vehicleConnection5.handler.obtainMessage(2, read, vehicleConnection5.connectId, received).sendToTarget();
                    }
                } catch (IOException e2) {
                    Log.e("DKF-VehicleLEService::" + vehicleConnection5.device.getAddress(), "disconnected", e2);
                    BluetoothDevice bluetoothDevice = vehicleConnection5.device;
                    Log.e(LogHelper.buildTag(bluetoothDevice, new StringBuilder("DKF-VehicleLEService::")), bluetoothDevice.getAddress() + ": Connection lost");
                    // On a read error the owner reconnects with its stored PSM; its connect
                    // cancels this reader and starts a new connect thread, and this thread then
                    // returns.
                    vehicleConnection5.connectToVehicle();
                }
                return;
            }
        }
    }
}
