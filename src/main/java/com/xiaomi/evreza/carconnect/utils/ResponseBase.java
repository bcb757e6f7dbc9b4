/*
 * Declares an empty abstract base class that has no members or behavior.
 */
package com.xiaomi.evreza.carconnect.utils;

public abstract class ResponseBase {
}
