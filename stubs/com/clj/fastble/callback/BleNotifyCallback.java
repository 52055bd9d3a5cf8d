/*
 * Stand-in for FastBle's BleNotifyCallback (com.clj.fastble), which no registry here serves:
 * only the methods this app overrides.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
