/*
 * Names two AES-GCM AEAD modes that differ only in key size, 128 or 256 bits.
 */
package com.xiaomi.evreza.ccc.keyshare;

public enum KeyShare$XpsType {
    AEAD_AES_128_GCM,
    AEAD_AES_256_GCM
}
