/*
 * Checked exception fetchKtsData may throw; KtsRequestTask answers it by scheduling a KTS retry.
 */
package app.share;

public final class BusyException extends Exception {
  public BusyException() {
    super("busy");
  }
}
