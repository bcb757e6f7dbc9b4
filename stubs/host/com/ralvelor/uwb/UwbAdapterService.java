// Stand-in for NXP's legacy UWB service "uwb" and its chip (the "odin" phone, before AOSP's UwbManager): it keeps the
// enabled state, the initialised sessions with their app configurations, and which sessions range. UCI status:
// 0 OK, 1 rejected (UWB off, or the session is not initialised), 0x11 session not found, 0x12 duplicate session.
// Register it with ShadowServiceManager.addBinderService("uwb", IUwbAdapter.class, service).
package com.ralvelor.uwb;

import android.os.IBinder;

import app.task.UwbAdapterStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UwbAdapterService extends UwbAdapterStub implements IUwbAdapter {
    public boolean enabled;
    public final Map<Integer, Map<String, UwbParameterTLV>> sessions = new HashMap<>();
    public final Set<Integer> ranging = new HashSet<>();

    @Override
    public synchronized boolean enable(IBinder token) {
        enabled = true;
        return true;
    }

    @Override
    public synchronized boolean disable(IBinder token) {
        enabled = false;
        sessions.clear();
        ranging.clear();
        return true;
    }

    @Override
    public synchronized byte sessionInit(int sessionId, byte sessionType, String packageName) {
        if (!enabled) {
            return 1;
        }
        return sessions.putIfAbsent(sessionId, new HashMap<>()) == null ? 0 : (byte) 0x12;
    }

    @Override
    public synchronized byte sessionDeInit(int sessionId) {
        ranging.remove(sessionId);
        return sessions.remove(sessionId) != null ? 0 : (byte) 0x11;
    }

    @Override
    public synchronized UwbConfigParameterReturnStatus setAppConfigurations(int sessionId, List appConfigs) {
        Map<String, UwbParameterTLV> session = sessions.get(sessionId);
        ArrayList<UwbParameterTLV> rejected = new ArrayList<>();
        for (Object o : appConfigs) {
            UwbParameterTLV tlv = (UwbParameterTLV) o;
            if (session == null || tlv.value == null || tlv.value.length != tlv.length) {
                rejected.add(tlv);
            } else {
                session.put(tlv.type, tlv);
            }
        }
        return new UwbConfigParameterReturnStatus(session == null ? 0x11 : rejected.isEmpty() ? 0 : 1, rejected);
    }

    @Override
    public synchronized byte startRanging(int sessionId) {
        Map<String, UwbParameterTLV> session = sessions.get(sessionId);
        if (!enabled || session == null || session.isEmpty()) {
            return 1;
        }
        ranging.add(sessionId);
        return 0;
    }

    @Override
    public synchronized byte stopRanging(int sessionId) {
        return ranging.remove(sessionId) ? 0 : (byte) 0x11;
    }
}
