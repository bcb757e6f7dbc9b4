/*
 * Parses a TSM reply to a KTS request. It pulls the KTS response TLV, walks its nested blocks,
 * keeps the key data block, reads sharing counts from one JSON block and collects an encrypted
 * JSON envelope from another. When the envelope has both data and an ephemeral key, the hash is
 * checked, the data is AES-decrypted with material from KtsClient.computeSharedSecret, and slot,
 * mailbox and key fields come from the decrypted JSON. Fields absent from the reply stay null or
 * false.
 */
package app.share;

import android.util.Log;

import app.uwb.LogHelper;

import util.ByteUtils;

import tlv.TlvParser;

import codec.Base64Codec;

import com.xiaomi.evreza.endpoint.DeviceKeyManager;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;

import java.security.interfaces.ECPublicKey;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class KtsResponse {
  public byte[] keyData;
  public Integer shareableKeys;

  public Integer sharedKeys;

  public boolean sharingPasswordRequired;
  public byte[] slotIdentifier;
  public byte[] confidentialMailboxData;
  public byte[] ephemeralPublicKey;

  public KtsResponse(KtsClient owner, byte[] bytes) throws CryptoException, InvalidResponseException {
    byte[] responseData = TlvParser.findValue(bytes, VehicleProtocolConstants.TAG_KTS_RESPONSE);
    if (responseData == null) {
      Log.e("", "Wrong KTS response!");
      throw new InvalidResponseException();
    }

    byte[] data = null;
    byte[] publicKey = null;
    byte[] publicKeyHash = null;

    // Later blocks with the same tag overwrite values from earlier ones.
    for (DataBlock dataBlock : (List<DataBlock>) LogHelper.parseTlv(10, responseData).blocks) {
      byte[] payload = dataBlock.payload;
      if (ByteUtils.bytesEqual(dataBlock.header,
              VehicleProtocolConstants.TAG_KEY_DATA)) {
        this.keyData = payload;
      }

      byte[] header = dataBlock.header;
      if (ByteUtils.bytesEqual(header,
              VehicleProtocolConstants.TAG_ENCRYPTED_DATA)) {
        try {
          // Envelope keys match case-insensitively: data is Base64, the two key fields are hex,
          // and version is ignored. Malformed JSON is only printed, leaving the fields not yet
          // read null.
          JSONObject encryptedJson = new JSONObject(new String(payload));
          Iterator<String> keys = encryptedJson.keys();
          while (keys.hasNext()) {
            String name = keys.next();
            String value = encryptedJson.getString(name);
            if (name.equalsIgnoreCase("data")) {
              data = Base64Codec.decode(value);
            } else if (name.equalsIgnoreCase("publicKeyHash")) {
              publicKeyHash = ByteUtils.fromHex(value);
            } else if (name.equalsIgnoreCase("ephemeralPublicKey")) {
              publicKey = ByteUtils.fromHex(value);
            } else {
              name.equalsIgnoreCase("version");
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      if (ByteUtils.bytesEqual(header,
              VehicleProtocolConstants.TAG_SHARING_INFO)) {
        try {
          // Keys here match exactly, unlike the envelope. getString also returns JSON numbers and
          // booleans as their text, so both true and "true" set sharingPasswordRequired.
          JSONObject sharingJson = new JSONObject(new String(payload));
          Iterator<String> keys = sharingJson.keys();
          while (keys.hasNext()) {
            String name = keys.next();
            String value = sharingJson.getString(name);
            if (name.equals("shareableKeys")) {
              this.shareableKeys = Integer.parseInt(value);
            }

            if (name.equals("sharedKeys")) {
              this.sharedKeys = Integer.parseInt(value);
            }

            if (name.equals("sharingPasswordRequired")) {
              this.sharingPasswordRequired = value.equals("true");
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    byte[] devicePublicKey = ByteUtils.encodePublicKey(
            (ECPublicKey) DeviceKeyManager.getInstance().getEncPublicKey());
    // Without both data and ephemeralPublicKey the response stays plain, with no hash check and no
    // decryption.
    if (data != null && publicKey != null) {
      // The hash must match either the ephemeral key or the device encryption key.
      byte[] hash = ByteUtils.hashPublicKey(publicKey);
      boolean deviceKeyMatched = false;
      boolean ephemeralKeyMatched;
      if (hash == null) {
        Log.e("DKF-CryptoUtil:", "Couldn't get hash of pk!! ");
        ephemeralKeyMatched = false;
      } else {
        ephemeralKeyMatched = ByteUtils.bytesEqual(hash, publicKeyHash);
      }

      if (!ephemeralKeyMatched) {
        byte[] deviceHash = ByteUtils.hashPublicKey(devicePublicKey);
        if (deviceHash == null) {
          Log.e("DKF-CryptoUtil:", "Couldn't get hash of pk!! ");
        } else {
          deviceKeyMatched = ByteUtils.bytesEqual(deviceHash, publicKeyHash);
        }
        if (!deviceKeyMatched) {
          throw new CryptoException();
        }
      }

      // Mode 2 is the value of Cipher.DECRYPT_MODE; the 32-byte derived value supplies both the IV
      // and the key.
      byte[] aesData = KtsClient.aesCrypt(2,
              data,
              KtsClient.computeSharedSecret(publicKey));
      if (aesData == null) {
        throw new CryptoException();
      }

      try {
        // Decrypted keys match case-insensitively and carry hex; malformed JSON leaves these
        // fields null without throwing.
        JSONObject decryptedJson = new JSONObject(new String(aesData));
        Iterator<String> keys = decryptedJson.keys();
        while (keys.hasNext()) {
          String name = keys.next();
          String value = decryptedJson.getString(name);
          if (name.equalsIgnoreCase("slotIdentifier")) {
            this.slotIdentifier = ByteUtils.fromHex(value);
          } else if (name.equalsIgnoreCase("confidentialMailboxData")) {
            this.confidentialMailboxData = ByteUtils.fromHex(value);
          } else if (name.equalsIgnoreCase("ephemeralPublicKey")) {
            this.ephemeralPublicKey = ByteUtils.fromHex(value);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
