/*
 * Checked exception that carries only a message, with a package-private constructor.
 */
package com.sollario.qjetty.webapp;

public class DeviceControlException extends Exception {
     DeviceControlException(String message) {
        super(message);
    }
}
