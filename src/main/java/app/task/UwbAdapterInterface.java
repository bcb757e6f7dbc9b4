package app.task;

import android.os.IInterface;

public interface UwbAdapterInterface extends IInterface {
}
