/*
 * Stand-in for FastBle's BleManager (com.clj.fastble), which no registry here serves. It does the
 * work itself over android.bluetooth: LE scan, GATT connect and service discovery, writes and
 * notifications. An empty service or characteristic UUID picks the connected device's first
 * characteristic that can be written (write) or that can notify (notify). Every callback reaches
 * the app on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final long SCAN_TIMEOUT = 10000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        bluetoothAdapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void scan(BleScanCallback callback) {
        stopScan();
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        scanResults.clear();
        bleScanCallback = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice bleDevice = new BleDevice(result.getDevice(),
                        result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes());
                onMain(() -> {
                    if (bleScanCallback != callback) return;
                    for (BleDevice found : scanResults) {
                        if (found.getMac().equals(bleDevice.getMac())) return;
                    }
                    scanResults.add(bleDevice);
                    callback.onScanning(bleDevice);
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                onMain(() -> cancelScan());
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT);
    }

    /**
     * Stops a running scan; its callback gets the devices found so far.
     */
    public void cancelScan() {
        BleScanCallback callback = bleScanCallback;
        if (stopScan()) {
            callback.onScanFinished(new ArrayList<>(scanResults));
        }
    }

    private boolean stopScan() {
        if (scanCallback == null) return false;
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
        bleScanCallback = null;
        return true;
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        callback.onStartConnect();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        BleDevice bleDevice = new BleDevice(device, null);
        for (BleDevice found : scanResults) {
            if (found.getMac().equals(mac)) bleDevice = found;
        }
        Connection connection = new Connection(bleDevice, callback);
        BluetoothGatt gatt = device.connectGatt(context, false, connection);
        connection.gatt = gatt;
        if (gatt == null) {
            callback.onConnectFail(bleDevice, new BleException("connectGatt failed"));
        }
        return gatt;
    }

    public void disconnect(BleDevice bleDevice) {
        if (bleDevice == null) return;
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(serviceUuid, characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("no writable characteristic"));
            return;
        }
        connection.writeCallback = callback;
        // The whole array is written as one characteristic value, whereas FastBle's write by
        // default splits data longer than 20 bytes into packets.
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallback = null;
            callback.onWriteFailure(new BleException("write failed"));
        }
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(serviceUuid, characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("notify not supported"));
            return;
        }
        connection.notifyCharacteristic = characteristic;
        connection.notifyCallback = callback;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifyCallback = null;
            callback.onNotifyFailure(new BleException("descriptor write failed"));
        }
    }

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * One GATT link: reports its state to the app's BleGattCallback and routes write and notify
     * outcomes to the callbacks of the last write and notify calls.
     */
    private class Connection extends BluetoothGattCallback {
        private final BleDevice bleDevice;
        private final BleGattCallback callback;
        private BluetoothGatt gatt;
        private boolean connected;
        private boolean activeDisconnect;
        private BleWriteCallback writeCallback;
        private BleNotifyCallback notifyCallback;
        private BluetoothGattCharacteristic notifyCharacteristic;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid, int properties) {
            for (BluetoothGattService service : gatt.getServices()) {
                if (!TextUtils.isEmpty(serviceUuid) && !service.getUuid().equals(UUID.fromString(serviceUuid))) continue;
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (TextUtils.isEmpty(characteristicUuid) ? (characteristic.getProperties() & properties) != 0
                            : characteristic.getUuid().equals(UUID.fromString(characteristicUuid))) {
                        return characteristic;
                    }
                }
            }
            return null;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            this.gatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                onMain(() -> {
                    if (connected) {
                        connections.remove(bleDevice.getMac());
                        connected = false;
                        callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                    } else {
                        callback.onConnectFail(bleDevice, new BleException("connect failed, status " + status));
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            onMain(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    connections.put(bleDevice.getMac(), this);
                    callback.onConnectSuccess(bleDevice, gatt, status);
                } else {
                    gatt.disconnect();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback write = writeCallback;
            if (write == null) return;
            byte[] value = characteristic.getValue();
            onMain(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Success is always reported as packet 1 of 1, whereas FastBle's split write
                    // reports each packet's index and the packet total.
                    write.onWriteSuccess(1, 1, value);
                } else {
                    write.onWriteFailure(new BleException("write failed, status " + status));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notify = notifyCallback;
            if (notify == null || !CLIENT_CONFIG.equals(descriptor.getUuid())) return;
            onMain(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notify.onNotifySuccess();
                } else {
                    notifyCallback = null;
                    notify.onNotifyFailure(new BleException("descriptor write failed, status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleNotifyCallback notify = notifyCallback;
            if (notify == null || !characteristic.getUuid().equals(notifyCharacteristic.getUuid())) return;
            onMain(() -> notify.onCharacteristicChanged(value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    }
}
