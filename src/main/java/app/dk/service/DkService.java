package app.dk.service;

import android.os.IInterface;

public interface DkService extends IInterface {
}
