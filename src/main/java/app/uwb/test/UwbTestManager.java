package app.uwb.test;

import android.content.Context;

import app.task.NxpUwbManager;

/** NXP RF test sessions: this app starts none, so session status notifications need nothing from it. */
public final class UwbTestManager {
    public final Context context;
    public final NxpUwbManager manager;

    public UwbTestManager(Context context, NxpUwbManager manager) {
        this.context = context;
        this.manager = manager;
    }
}
