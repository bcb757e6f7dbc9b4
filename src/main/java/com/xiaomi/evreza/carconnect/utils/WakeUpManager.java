package com.xiaomi.evreza.carconnect.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.endpoint.EvreZaService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules the retries of key sharing polls (type ownerShare / friendShare, by mailbox id) and of KTS (type kts, by key
 * id): "wakeup_service_start" begins with the TSM's retry policy, "wakeup_service_wake" waits for the next of count of
 * maxCount attempts; when the alarm fires, EvreZaService runs the attempt.
 */
public final class WakeUpManager extends Service {
    public static final String ACTION_START = "wakeup_service_start";
    public static final String ACTION_WAKE = "wakeup_service_wake";
    public static final String ACTION_FIRE = "wakeup_service_fire";

    public static void startKtsRetry(Context context, String keyId) {
        Intent intent = new Intent(context, WakeUpManager.class);
        intent.setAction(ACTION_START);
        intent.putExtra("type", "kts");
        intent.putExtra("keyId", keyId);
        Log.i("DKF-WakeUpManager:", "startKtsRetry");
        context.startService(intent);
    }

    public static void wakeUpKtsRetry(int count, int maxCount, int duration, Context context, String keyId) {
        Intent intent = new Intent(context, WakeUpManager.class);
        intent.setAction(ACTION_WAKE);
        intent.putExtra("type", "kts");
        intent.putExtra("count", count);
        intent.putExtra("maxCount", maxCount);
        intent.putExtra("duration", duration);
        intent.putExtra("keyId", keyId);
        Log.i("DKF-WakeUpManager:", "wakeUpKtsRetry");
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String type = intent.getStringExtra("type");
        String id = "kts".equals(type) ? intent.getStringExtra("keyId") : intent.getStringExtra("mailboxId");
        int count = intent.getIntExtra("count", 0);
        int maxCount = intent.getIntExtra("maxCount", 0);
        int duration = intent.getIntExtra("duration", 0);
        switch (intent.getAction()) {
            case ACTION_START:
                int[] policy = loadPolicy(type);
                schedule(type, id, 1, policy[1], policy[0]);
                break;
            case ACTION_WAKE:
                if (count < maxCount) {
                    schedule(type, id, count + 1, maxCount, duration);
                } else {
                    Log.i("DKF-WakeUpManager:", "no retry left for " + type + ": " + id);
                }
                break;
            case ACTION_FIRE:
                if ("kts".equals(type)) {
                    EvreZaService.scheduleKts(count, duration, maxCount, this, id);
                } else {
                    EvreZaService.scheduleXpsFetch(count, duration, maxCount, this, id);
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * {duration in seconds, maxCount} of the TSM's retry policy for the type (its "kts" entry for KTS, its "xps" entry for the
     * sharing polls), or of the policy itself; 60 s and 10 otherwise.
     */
    private int[] loadPolicy(String type) {
        int[] policy = {60, 10};
        String settings = DKStorageManager.loadWakeUpSettings(this);
        if (settings != null) {
            try {
                JSONObject json = new JSONObject(settings);
                String name = "kts".equals(type) ? type : "xps";
                JSONObject entry = json.optJSONObject(name) != null ? json.optJSONObject(name) : json;
                policy[0] = entry.optInt("duration", policy[0]);
                policy[1] = entry.optInt("maxCount", policy[1]);
            } catch (JSONException e) {
                Log.e("DKF-WakeUpManager:", "wrong retry policy: " + settings);
            }
        }
        return policy;
    }

    private void schedule(String type, String id, int count, int maxCount, int duration) {
        Intent fire = new Intent(this, WakeUpManager.class);
        fire.setAction(ACTION_FIRE);
        fire.putExtra("type", type);
        fire.putExtra("kts".equals(type) ? "keyId" : "mailboxId", id);
        fire.putExtra("count", count);
        fire.putExtra("maxCount", maxCount);
        fire.putExtra("duration", duration);
        PendingIntent pendingIntent = PendingIntent.getService(this, (type + id).hashCode(), fire,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration * 1000L, pendingIntent);
        Log.i("DKF-WakeUpManager:", "retry " + count + "/" + maxCount + " of " + type + " in " + duration + " s");
    }
}
