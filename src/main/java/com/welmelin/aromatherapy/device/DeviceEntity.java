/*
 * Plain holder for one scanned device row: its MAC, its name and the fastble BleDevice. Each is
 * set and read through its own accessor with no checks, so any of them may be null.
 */
package com.welmelin.aromatherapy.device;

import com.clj.fastble.data.BleDevice;

/**
 * One row of the device list.
 */
public class DeviceEntity {
    private String mac;
    private String name;
    private BleDevice bleDevice;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }
}
