/*
 * Thrown by KtsResponse when the reply lacks the KTS response TLV.
 */
package app.share;

public final class InvalidResponseException extends Exception {
  public InvalidResponseException() {
    super("Null resp Data");
  }
}
