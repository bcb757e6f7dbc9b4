/*
 * Checked exception holding the related SEProxy instance plus a message.
 */
package com.xiaomi.evreza.ccc;

public class SEProxy$AppletNotFoundException extends Exception {

    final SEProxy seProxy;

    public SEProxy$AppletNotFoundException(SEProxy seProxy, String message) {
        super(message);
        this.seProxy = seProxy;
    }
}
