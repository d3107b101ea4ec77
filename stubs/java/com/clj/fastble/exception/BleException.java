// Replacement for fastble's error type (not served): only passed to the callbacks, no member is read.
package com.clj.fastble.exception;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
