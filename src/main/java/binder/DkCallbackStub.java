/*
 * Abstract Binder base for DkCallback; it holds only a static transactionCode of 0.
 */
package binder;

import android.os.Binder;

public abstract class DkCallbackStub extends Binder implements DkCallback {
    public static final int transactionCode;

    static {
        transactionCode = 0;
    }
}
