package tsm;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DkfRequestServiceProxy implements DkfRequestService {
    public final IBinder remote;

    public DkfRequestServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public byte[] request(int command, byte[] payload) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(command);
            data.writeByteArray(payload);
            this.remote.transact(TsmConstants.stubId, data, reply, 0);
            reply.readException();
            return reply.createByteArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
