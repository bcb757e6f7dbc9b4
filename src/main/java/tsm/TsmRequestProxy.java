package tsm;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class TsmRequestProxy implements TsmRequestService {
    public final IBinder remote;

    public TsmRequestProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public String request(int type, String json) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(type);
            data.writeString(json);
            this.remote.transact(TsmConstants.stubId, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
