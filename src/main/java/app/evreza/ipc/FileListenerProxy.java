/*
 * Client-side binder proxy that sends a file notification to a remote IFileListener. It marshals
 * an optional file descriptor, a type string and two ints into a parcel, makes a blocking
 * transaction, and rethrows any exception the remote side reports.
 */
package app.evreza.ipc;

import android.os.IBinder;

public final class FileListenerProxy implements IFileListener {
    public final IBinder remote;

    public FileListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void notifyFile(android.os.ParcelFileDescriptor pfd, String fileType, int remainLen, int progress) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
            // The token must match the descriptor the receiving stub checks, or the remote side
            // rejects the call.
            _data.writeInterfaceToken("com.xiaomi.evreza.iccoa.IFileListener");
            // An int flag of 1 or 0 tells the reader whether a descriptor follows, so a null pfd
            // is allowed.
            if ((pfd != null)) {
                _data.writeInt(1);
                pfd.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            _data.writeString(fileType);
            _data.writeInt(remainLen);
            _data.writeInt(progress);
            // Transaction code 1 with flags 0 makes a two-way call that blocks until the reply
            // parcel is filled.
            boolean _status = remote.transact(1, _data, _reply, 0);
            if (!_status) {
                int fallbackCode = FileListenerStub.FALLBACK_CODE;
            }
            // Rethrows any exception the remote side wrote into the reply.
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
