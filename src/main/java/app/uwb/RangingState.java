/*
 * The three states a ranging session can be in.
 */
package app.uwb;

public enum RangingState {
    IDLE, RANGING, SUSPEND
}
