/*
 * Thrown by KtsResponse when the key hash check or AES decryption fails.
 */
package app.share;

public final class CryptoException extends Exception {
  public CryptoException() {
    super("Null resp Data");
  }
}
