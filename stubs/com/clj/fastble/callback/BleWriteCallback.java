/*
 * Stand-in for FastBle's BleWriteCallback (com.clj.fastble), which no registry here serves:
 * only the methods this app overrides.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
