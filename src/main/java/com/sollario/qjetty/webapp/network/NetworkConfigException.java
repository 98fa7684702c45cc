package com.sollario.qjetty.webapp.network;

/**
 * Checked exception for a network configuration that is missing a value or holds an invalid one;
 * the servlets answer it with its message.
 */
public class NetworkConfigException extends Exception {
    /**
     * Only the message is kept, with no cause, so it alone must say what is wrong.
     */
    public NetworkConfigException(String message) {
        super(message);
    }
}
