/*
 * Checked exception that carries only a message, with no cause.
 */
package com.velnetro.bluetooth;

public class ConnectException extends Exception {
    public ConnectException(String message) {
        super(message);
    }
}
