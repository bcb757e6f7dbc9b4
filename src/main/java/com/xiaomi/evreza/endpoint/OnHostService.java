/*
 * NFC host card emulation service that checks each incoming command's first two bytes against a
 * list of allowed next commands and passes accepted ones to the shared PairingController. Before
 * the check, each call refreshes the controller's context, sets the certificate store's context
 * once and lazily creates DkSingleton. After a command is accepted, the list is rewritten to the
 * commands that may follow it. Abort requests and certain error replies clear the list, so the
 * next command is accepted in any order. The list lives in this service object and persists
 * between calls.
 */
package com.xiaomi.evreza.endpoint;

import android.content.Context;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;

import java.util.ArrayList;
import java.util.Iterator;

import util.ByteUtils;
import app.uwb.LogHelper;

public class OnHostService extends HostApduService {
    /**
     * The field is final, so it keeps the controller obtained at construction even after
     * PairingController.instance is cleared by a reset.
     */
    public final PairingController apduHandler = PairingController.getInstance();
    /**
     * Two-byte prefixes allowed for the next command; null or empty means any command is accepted.
     */
    public ArrayList expectedApdus = null;

    // 以下是 HostApduService 类被 Android 框架自动调用的方法实现
    @Override
    public final void onDeactivated(int i) {
        LogHelper.logStringInt("onDeactivated with reason:", i, "DKF-OnHostService:");
        // Reason 0 is HostApduService.DEACTIVATION_LINK_LOSS and 1 is DEACTIVATION_DESELECTED;
        // both are only logged, and no recovery is attempted here.
        if (i == 0) {
            Log.e("DKF-OnHostService:", "NFC link loss, try to recover!!");
            return;
        }
        if (i == 1) {
            Log.e("DKF-OnHostService:", "Deselect, NFC transaction done!!");
        }
    }

    @Override
    public final byte[] processCommandApdu(byte[] commandApdu, Bundle bundle) {
        Log.e("DKF-OnHostService:", "processCommandApdu\n" + ByteUtils.toHexString(commandApdu));
        Context applicationContext = getApplicationContext();
        PairingController pairingController = this.apduHandler;
        pairingController.context = applicationContext;
        DeviceKeyManager deviceKeyManager = pairingController.certStore;
        if (deviceKeyManager.context == null) {
            deviceKeyManager.context = applicationContext;
        }
        Context applicationContext2 = getApplicationContext();
        if (DkSingleton.instance == null) {
            synchronized (DkSingleton.class) {
                if (DkSingleton.instance == null) {
                    DkSingleton.instance = new DkSingleton(applicationContext2);
                }
            }
        }
        // Default reply, returned when no dispatch branch below replaces it.
        byte[] response = {-112, 0};
        LogHelper.logHex(commandApdu, new StringBuilder(""), "DKF-OnHostService:");
        // Commands shorter than the four header bytes are rejected before the list is consulted or
        // changed.
        if (commandApdu == null || commandApdu.length < 4) {
            Log.e("DKF-OnHostService:", "apdu shorter than header, wrong length");
            return new byte[]{103, 0};
        }

        boolean inSequence;
        if (this.expectedApdus != null && this.expectedApdus.size() != 0) {
            inSequence = false;
            // short secure-messaging commands are never accepted while a sequence is expected
            if (commandApdu[0] != -124 || commandApdu.length >= 13) {
                // Only the first two bytes are compared, and a list entry shorter than two bytes
                // never matches.
                Iterator it = this.expectedApdus.iterator();
                while (it.hasNext()) {
                    byte[] next = (byte[]) it.next();
                    LogHelper.logHex(next, new StringBuilder("expected apdu is "), "DKF-OnHostService:");
                    if (next.length >= 2 && next[0] == commandApdu[0] && next[1] == commandApdu[1]) {
                        inSequence = true;
                        break;
                    }
                }
            }
        } else {
            inSequence = true;
        }
        // A rejected command reaches no handler and leaves the list unchanged.
        if (!inSequence) {
            LogHelper.logHex(commandApdu, new StringBuilder("cmd out of sequence! "), "DKF-OnHostService:");
            if (ByteUtils.matches(commandApdu, new byte[]{})) {
                response = null;
            }
        } else {
            // The list is created on the first accepted command.
            if (this.expectedApdus == null) {
                this.expectedApdus = new ArrayList();
            }
            // Each recognized command replaces the list with the commands allowed after it.
            // Example: after the command routed to enterPairingMode, only that command or the ones
            // routed to handleBrandResponse, handleGetData or handleVehicleStatus may follow.
            if (commandApdu[0] == 0 && commandApdu[1] == -92) {
                this.expectedApdus.clear();
                this.expectedApdus.add(new byte[]{0, -92});
                this.expectedApdus.add(new byte[]{Byte.MIN_VALUE, 48});
                this.expectedApdus.add(new byte[]{-124, -54});
                this.expectedApdus.add(new byte[]{Byte.MIN_VALUE, 60});
            }
            if (commandApdu[0] == Byte.MIN_VALUE && commandApdu[1] == 48) {
                this.expectedApdus.clear();
                this.expectedApdus.add(new byte[]{Byte.MIN_VALUE, 48});
                this.expectedApdus.add(new byte[]{Byte.MIN_VALUE, 50});
                this.expectedApdus.add(new byte[]{Byte.MIN_VALUE, 60});
            }
            if (commandApdu[0] == Byte.MIN_VALUE && commandApdu[1] == 50) {
                this.expectedApdus.clear();
                this.expectedApdus.add(new byte[]{Byte.MIN_VALUE, 50});
                this.expectedApdus.add(new byte[]{-124, -44});
                this.expectedApdus.add(new byte[]{Byte.MIN_VALUE, 60});
            }
            if (commandApdu[0] == -124 && commandApdu[1] == -44) {
                this.expectedApdus.clear();
                this.expectedApdus.add(new byte[]{-124, -44});
                this.expectedApdus.add(new byte[]{0, -92});
                this.expectedApdus.add(new byte[]{Byte.MIN_VALUE, 60});
            }
            if (commandApdu[0] == -124 && commandApdu[1] == -54) {
                this.expectedApdus.clear();
                this.expectedApdus.add(new byte[]{-124, -64});
                this.expectedApdus.add(new byte[]{-124, -54});
                this.expectedApdus.add(new byte[]{Byte.MIN_VALUE, 60});
                this.expectedApdus.add(new byte[]{-124, -44});
            }
            if (commandApdu[0] == -124 && commandApdu[1] == -64) {
                this.expectedApdus.clear();
                this.expectedApdus.add(new byte[]{-124, -64});
                this.expectedApdus.add(new byte[]{-124, -54});
                this.expectedApdus.add(new byte[]{Byte.MIN_VALUE, 60});
                this.expectedApdus.add(new byte[]{-124, -44});
            }
            // When the fourth byte is 17 or 18, the list is cleared before handleVehicleStatus
            // runs, so the following command skips the sequence check.
            if (commandApdu[0] == Byte.MIN_VALUE && commandApdu[1] == 60) {
                byte b = commandApdu[3];
                if (b == 17 || b == 18) {
                    Log.e("DKF-OnHostService:", "Reset expected apdu when abort");
                    this.expectedApdus.clear();
                }
            }
            // These dispatch checks run after the list update, so the list reflects the current
            // command even when its handler then reports an error.
            if (commandApdu[0] == 0 && commandApdu[1] == -92) {
                response = pairingController.enterPairingMode(0);
            }
            if (commandApdu[0] == Byte.MIN_VALUE && commandApdu[1] == 48) {
                response = pairingController.handleBrandResponse(commandApdu);
            }
            if (commandApdu[0] == Byte.MIN_VALUE && commandApdu[1] == 50) {
                response = pairingController.handleKeyExchange(commandApdu);
                ByteUtils.matches(response, VehicleProtocolConstants.responseStatusD);
            }
            if (commandApdu[0] == -124 && commandApdu[1] == -44) {
                response = pairingController.handleWriteData(commandApdu);
            }
            if (commandApdu[0] == -124 && commandApdu[1] == -54) {
                response = pairingController.handleGetData(commandApdu);
            }
            if (commandApdu[0] == -124 && commandApdu[1] == -64) {
                response = pairingController.handleGetResp(commandApdu);
            }
            if (commandApdu[0] == Byte.MIN_VALUE && commandApdu[1] == 60) {
                response = pairingController.handleVehicleStatus(commandApdu);
            }
            LogHelper.logHex(response, new StringBuilder("Response: "), "DKF-OnHostService:");
            // If the handler's reply starts with one of these four status pairs, the list is
            // emptied and the next command is accepted in any order.
            if ((response[0] == 105 && response[1] == -123) ||
                    (response[0] == 105 && response[1] == -126) ||
                    (response[0] == 106 && response[1] == -128) ||
                    (response[0] == 106 && response[1] == -120)) {
                this.expectedApdus.clear();
                Log.e("DKF-OnHostService:", "Reset expected apdu when wrong apdu");
            }

        }
        return response;
    }
}
