package app.dk.service;

import android.os.Binder;

public abstract class DkServiceStub extends Binder implements DkService {
    public static final int transactionCode;

    static {
        transactionCode = 0;
    }
}
