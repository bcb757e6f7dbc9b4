/*
 * One-method callback signalling a timeout, with no arguments or result.
 */
package com.xiaomi.evreza.carconnect.utils;

public interface TimeoutListener {
    void onTimeout();
}
