package auth;

import android.content.Context;
import android.util.Log;

import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.DkTimer;
import com.xiaomi.evreza.endpoint.EndpointManager;
import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.KeyTerminatedException;

import android.content.Intent;

import app.uwb.LogHelper;
import tlv.TlvParser;
import util.ByteUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** The keys' user-authentication policy (the contactless transaction code of the endpoint) and their removal. */
public final class KeyRemover {
    public static final byte[] policyOffCode = {0x00};
    public static final byte[] policyAccessCode = {0x01};
    public static final byte[] policyEngineCode = {0x02};
    public static final byte[] policyAlwaysCode = {0x03};
    public static final String[] policyNames = {"dk_user_auth_policy_off", "dk_user_auth_policy_access", "dk_user_auth_policy_engine", "dk_user_auth_policy_always"};
    public static final ConcurrentHashMap<String, DkTimer> policyTimers = new ConcurrentHashMap<>();
    public static int retryCount = 0;
    public final Context context;

    public KeyRemover(Context context) {
        this.context = context;
    }

    /** Reads the policy of the key from the applet (view 84 of the endpoint). */
    public static String getSetting(String keyId) throws IOException, KeyTerminatedException {
        byte[] code;
        synchronized (EndpointManager.seLock) {
            EndpointManager endpointManager = EndpointManager.getInstance();
            if (endpointManager.selectApplet() == null) {
                throw new IOException("applet not selected");
            }
            try {
                int length = endpointManager.getViewLength(3, ByteUtils.hexToBytes(keyId));
                code = length > 0 ? endpointManager.readBuffer(length) : null;
            } finally {
                endpointManager.fetchNotificationData();
            }
        }
        byte[] value = code == null ? null : TlvParser.findValue(code, new byte[]{(byte) 0x84});
        int policy = value != null && value.length > 0 ? value[value.length - 1] : code != null && code.length > 0 ? code[0] : 0;
        return policyNames[policy >= 0 && policy < policyNames.length ? policy : 0];
    }

    /** The vehicle saw no user authentication: tell the key's apps its policy; retried while the applet is busy. */
    public final void remove(byte[] keyId) {
        String keyIdHex = ByteUtils.toHex(keyId);
        try {
            String policy = getSetting(keyIdHex);
            retryCount = 0;
            policyTimers.remove(keyIdHex);
            Intent intent = new Intent(this.context, EvreZaService.class);
            intent.setAction("DKF_KEY_EVENT_ACTION");
            intent.putExtra("EXTRA_CCC_KEY_ID_STR", keyIdHex);
            intent.putExtra("EXTRA_CCC_KEY_TYPE", 2);
            intent.putExtra("EXTRA_CCC_KEY_EVENT_POLICY", policy);
            this.context.startService(intent);
        } catch (KeyTerminatedException e) {
            Log.e("DKF-UserAuthManager:", "key terminated: " + keyIdHex);
        } catch (IOException e) {
            if (retryCount++ < 3) {
                DkTimer timer = new DkTimer(() -> remove(keyId), 3000L);
                policyTimers.put(keyIdHex, timer);
                timer.start();
            }
        }
    }

    /** Termination data pushed by the TSM: terminates each listed key (61 { 50 keyId }) and drops its configuration. */
    public final void process(byte[] terminationData) {
        if (terminationData == null) {
            Log.e("DKF-UserAuthManager:", "empty termination data");
            return;
        }
        for (DataBlock block : (List<DataBlock>) LogHelper.parseTlv(10, terminationData).blocks) {
            byte[] keyId = block.header[0] == 0x50 ? block.payload : block.header[0] == 0x61 ? TlvParser.findValue(block.payload, new byte[]{0x50}) : null;
            if (keyId == null) {
                continue;
            }
            String keyIdHex = ByteUtils.toHex(keyId);
            EndpointManager endpointManager = EndpointManager.getInstance();
            boolean terminated;
            synchronized (EndpointManager.seLock) {
                terminated = endpointManager.terminateKey(keyIdHex);
                endpointManager.fetchNotificationData();
            }
            Log.i("DKF-UserAuthManager:", "terminate " + keyIdHex + ": " + terminated);
            if (terminated) {
                endpointManager.getConfig().removeLongTermConf(this.context, keyId);
                EvreZaService.notifyKeyEventStatus(this.context, keyIdHex, "dk_terminated");
            }
        }
    }
}
