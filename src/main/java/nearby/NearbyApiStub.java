/*
 * Abstract Binder base for the service interface, with a static status fixed at 0.
 */
package nearby;

import android.os.Binder;

public abstract class NearbyApiStub extends Binder implements IMiuiNearbyApi {

    public static final int status;

    public NearbyApiStub() {
    }

    static {
        status = 0;
    }

}
