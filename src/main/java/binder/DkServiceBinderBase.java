/*
 * Abstract Binder base for DkServiceInterface; it holds only a static transactionCode of 0.
 */
package binder;

import android.os.Binder;

public abstract class DkServiceBinderBase extends Binder implements DkServiceInterface {
    public static final int transactionCode;

    static {
        transactionCode = 0;
    }
}
