package com.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.OobData;
import android.content.Intent;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.Executor;

/**
 * Stand-in for the out-of-band step of the phone's Bluetooth stack, as Robolectric shadows (add both to @Config(shadows)):
 * BluetoothAdapter.generateLocalOobData hands the callback LE Secure Connections OOB data for the adapter's address (its
 * public address, a random r and the confirmation f4(PKx, PKx, r, 0) = AES-CMAC_r(PKx | PKx | 00) of the stack's P-256
 * key), and BluetoothDevice.createBondOutOfBand bonds with the peer's LE OOB data and reports it by the bond broadcasts.
 */
public final class OobStack {
    private OobStack() {
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected void generateLocalOobData(int transport, Executor executor, BluetoothAdapter.OobDataCallback callback) throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            byte[] x = BigIntegers.asUnsignedByteArray(32, ((ECPublicKey) generator.generateKeyPair().getPublic()).getW().getAffineX());
            byte[] r = new byte[16], confirmation = new byte[16];
            new SecureRandom().nextBytes(r);
            CMac f4 = new CMac(new AESEngine());
            f4.init(new KeyParameter(r));
            byte[] message = Arrays.concatenate(x, x, new byte[1]);
            f4.update(message, 0, message.length);
            f4.doFinal(confirmation, 0);
            byte[] address = Arrays.append(Hex.decode(getAddress().replace(":", "")), (byte) 0); // type 0: public
            OobData oob = new OobData.LeBuilder(confirmation, address, OobData.LE_DEVICE_ROLE_BOTH_PREFER_CENTRAL).setRandomizerHash(r).build();
            executor.execute(() -> callback.onOobData(transport, oob));
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected boolean createBondOutOfBand(int transport, OobData p192, OobData p256) {
            if (transport != BluetoothDevice.TRANSPORT_LE || p256 == null || p256.getConfirmationHash() == null) {
                return false;
            }
            bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            bond(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            return true;
        }

        private void bond(int state, int previous) {
            setBondState(state);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
        }
    }
}
