/*
 * Stand-in for FastBle's BleException (com.clj.fastble), which no registry here serves.
 */
package com.clj.fastble.exception;

public class BleException extends Exception {

    public BleException(String message) {
        super(message);
    }
}
