/*
 * Carries out one KTS registration for a key. It calls the client's requestKts, sends the result
 * to the TSM as request 4098, and branches on the two-byte status word at the end of the reply;
 * other replies are parsed into a KtsResponse for onResponse. The whole run holds
 * KtsClient.keyLock, so runs from different clients never overlap. Failures report 23 and reset
 * OwnerPairingFlow, while busy or retry-later outcomes hand rescheduling to WakeUpManager.
 */
package app.share;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import android.util.Pair;

import app.ble.ConnectionManager;

import util.ByteUtils;

import com.xiaomi.evreza.endpoint.EPConfig;
import com.xiaomi.evreza.endpoint.EndpointManager;
import com.xiaomi.evreza.endpoint.OwnerPairingFlow;
import com.xiaomi.evreza.endpoint.TsmProxy;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.WakeUpManager;

import flags.KeyFlagManager;

import java.security.cert.CertificateException;

public final class KtsRequestTask implements Runnable {
  // status word the TSM app answers a KTS registration (4098) with, besides 9000, 6985 and {3, 4}
  public static final byte[] KTS_RETRY_LATER = {0x03, 0x03};
  public final KtsClient owner;
  public final byte[] payload;
  /**
   * True only for KtsOwnerSession clients; lets a run exit early when the endpoint pairing status
   * is already 1.
   */
  public final boolean skipIfTracked;
  public final String keyId;

  public KtsRequestTask(KtsClient paramKtsClient,
      byte[] paramByte,
      boolean paramBoolean,
      String paramString) {
    this.owner = paramKtsClient;
    this.payload = paramByte;
    this.skipIfTracked = paramBoolean;
    this.keyId = paramString;
  }

  @Override
  public final void run() {
    synchronized (KtsClient.keyLock) {
      EPConfig ep = EndpointManager.getInstance().getConfig();
      // Runs before getPairingStatus, so the skip check reads the restored config.
      ep.restoreConfigIfNeeded(this.owner.context, this.payload);
      if (this.skipIfTracked && ep.getPairingStatus() == 1) {
        Log.e("", "already tracked, skip this key track");
        return;
      }

      byte[] requestData;
      try {
        Log.e("", "start KTS Request : " + this.owner.keyAlias);
        OwnerPairingFlow.getInstance(this.owner.context).cancelOverallTimer();
        requestData = this.owner.requestKts(this.keyId, this.payload);
      } catch (CertificateException e) {
        e.printStackTrace();
        Log.e("", "KTS request Fail!");
        KtsClient.reportKtsStatus(2, "INVALID RESPONSE", this.payload);
        this.owner.reportStatus(23);
        if (OwnerPairingFlow.getInstance(this.owner.context).pendingStage == 0) {
          KeyFlagManager.getInstance(this.owner.context).setFlag(true);
        }

        OwnerPairingFlow.getInstance(this.owner.context);
        OwnerPairingFlow.reset();
        return;
      } catch (BusyException e) {
        Log.e("", "SE busy, retry later");
        this.owner.reportStatus(24);
        KtsClient.reportKtsStatus(4, "WRITE MAILBOX FAILED", this.payload);
        WakeUpManager.startKtsRetry(this.owner.context,
            ByteUtils.toHex(this.payload));
        return;
      }

      // Saved before sending, so any later failure leaves TSM_START_REPORT as the stored stage.
      this.owner.updateKeyStage("TSM_START_REPORT", this.payload);
      Pair tsmResp = TsmProxy.instance.sendRequest(4098, requestData);
      byte[] mTsmResp;
      // A failed request leaves mTsmResp null, which skips the status-word checks and goes
      // straight to parsing.
      if (!((Boolean) tsmResp.first)) {
        Log.e("", "request tsm err, return");
        mTsmResp = null;
      } else {
        mTsmResp = (byte[]) tsmResp.second;
      }

      // The status word is the last two bytes; for a 10-byte reply that is bytes 8 and 9.
      if (mTsmResp != null && mTsmResp.length >= 2) {
        byte[] statusWord = ByteUtils.subArray(mTsmResp,
            mTsmResp.length - 2,
            2);
        // Read before any branch below changes the stage.
        String keyStage = KtsClient.loadKeyStage(this.owner.context, this.payload);
        // 6985 reports failure and resets pairing. If a ConnectionManager exists, it disconnects
        // when lock-after-walk-away is set for this key, then resyncs and refreshes the key. No
        // parsing follows.
        if (ByteUtils.bytesEqual(statusWord,
            VehicleProtocolConstants.statusWord6985)) {
          this.owner.reportStatus(23);
          if (OwnerPairingFlow.getInstance(this.owner.context).pendingStage == 0) {
            KeyFlagManager.getInstance(this.owner.context).setFlag(true);
          }

          OwnerPairingFlow.getInstance(this.owner.context);
          OwnerPairingFlow.reset();
          ConnectionManager connectionManager = ConnectionManager.instance;
          if (connectionManager != null) {
            if (ConnectionManager.isLockAfterWalkAway(ByteUtils.toHex(this.payload))) {
              ConnectionManager.disconnectVehicle(ByteUtils.toHex(this.payload));
            }

            connectionManager.startSyncTask(ByteUtils.toHex(this.payload));
            connectionManager.refreshKey(ByteUtils.toHex(this.payload));
          }
          return;
        }

        // Replies ending 0303 or 0304 never reach parsing; every path through this block returns.
        if (ByteUtils.bytesEqual(statusWord,
            KTS_RETRY_LATER) || ByteUtils.bytesEqual(statusWord,
            new byte[] {
                3,
                4
            })) {
          KtsClient client = this.owner;
          int state = client.duration;
          // With a duration of 0 this is a plain startKtsRetry. Otherwise it is a timed retry with
          // count, maxCount and duration, and the key is remembered so DefaultNetworkCallback can
          // reschedule on reconnect.
          if (state == 0) {
            client.reportStatus(24);
            WakeUpManager.startKtsRetry(this.owner.context,
                ByteUtils.toHex(this.payload));
          } else {
            Context clientContext = client.context;
            WakeUpManager.wakeUpKtsRetry(client.count,
                client.maxCount,
                state,
                clientContext,
                ByteUtils.toHex(this.payload));
            KtsClient current = this.owner;
            current.currentKey = this.payload;
            // Registered only once, so later retries reuse a callback still bound to the first
            // client that created it.
            if (KtsClient.networkCallback == null) {
              KtsClient.networkCallback = new DefaultNetworkCallback(current);
              ((ConnectivityManager) current.context.getSystemService("connectivity"))
                  .registerDefaultNetworkCallback(KtsClient.networkCallback);
            }
          }

          EndpointManager endpoint;
          if (ByteUtils.bytesEqual(statusWord,
              new byte[] {
                  3,
                  4
              })) {
            // 0304 with no stored stage hides the key with status command 0 and TSM_INVISIABLE;
            // with a stage already stored, nothing more happens.
            if (keyStage == null) {
              endpoint = EndpointManager.getInstance();
              synchronized (KtsClient.stateLock) {
                // If select fails the stage stays unset, so the next 0304 tries to hide the key
                // again.
                if (endpoint.selectApplet() != null) {
                  endpoint.sendStatusCommand((byte) 0, this.payload);
                  endpoint.fetchNotificationData();
                  this.owner.updateKeyStage("TSM_INVISIABLE", this.payload);
                  return;
                }
              }
              return;
            }
          } else if (keyStage != null && keyStage.equalsIgnoreCase("TSM_INVISIABLE")) {
            endpoint = EndpointManager.getInstance();
            synchronized (KtsClient.stateLock) {
              if (endpoint.selectApplet() != null) {
                endpoint.sendStatusCommand((byte) 1, this.payload);
                endpoint.fetchNotificationData();
                this.owner.updateKeyStage("TSM_VISIABLE", this.payload);
                return;
              }
            }
            return;
          }
          return;
        }

        // {-112, 0} is 0x90 0x00, the 9000 word: the key is made visible and announced ready, then
        // parsing continues below.
        if (ByteUtils.bytesEqual(statusWord,
            new byte[] {
                -112,
                0
            })) {
          this.owner.markVisible(this.payload);
          ByteUtils.notifyKeyReady(this.owner.context,
              ByteUtils.toHex(this.payload));
        }
      }

      // Reached after 9000, after any status word not matched above, or with no reply at all.
      Context context;
      try {
        KtsResponse response = new KtsResponse(this.owner, mTsmResp);
        this.owner.onResponse(this.payload, response);
        // A successful parse ends the timed-retry listener shared by all clients.
        if (KtsClient.networkCallback != null) {
          this.owner.unregisterNetworkListener();
          KtsClient.networkCallback = null;
        }
        // Does nothing when the 9000 branch already stored TSM_VISIABLE; otherwise tries the
        // hide-to-show step again.
        this.owner.markVisible(this.payload);
        return;
      } catch (InvalidResponseException e) {
        Log.e("", "Parse Kts rsp fail: ", e);
        KtsClient.reportKtsStatus(2, "INVALID RESPONSE", this.payload);
        this.owner.reportStatus(23);
        if (OwnerPairingFlow.getInstance(this.owner.context).pendingStage == 0) {
          KeyFlagManager.getInstance(this.owner.context).setFlag(true);
        }
        context = this.owner.context;
      } catch (CryptoException e) {
        Log.e("", "Parse Kts rsp fail: ", e);
        KtsClient.reportKtsStatus(3, "CRYPTOGRAPHY ERROR", this.payload);
        this.owner.reportStatus(23);
        if (OwnerPairingFlow.getInstance(this.owner.context).pendingStage == 0) {
          KeyFlagManager.getInstance(this.owner.context).setFlag(true);
        }
        context = this.owner.context;
      }
      OwnerPairingFlow.getInstance(context);
      OwnerPairingFlow.reset();
    }
  }
}
