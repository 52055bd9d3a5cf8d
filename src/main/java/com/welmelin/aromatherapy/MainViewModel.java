/*
 * Runs the pre-scan checks and the Bluetooth scan for the device list, and reports each outcome to
 * a single OnMainCallback listener. startScan checks in order that Bluetooth is on, that a
 * location provider is enabled and that fine-location permission is granted; the first failing
 * check reports its callback and no scan starts. The listener must be set through setMainCallback
 * before startScan runs.
 */
package com.welmelin.aromatherapy;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

/**
 * @描述： 首页的viewmodel
 */
public class MainViewModel extends AndroidViewModel {
    /**
     * One listener only; each setMainCallback call replaces the previous one.
     */
    private OnMainCallback onMainCallback;
    private static final String TAG = "MainViewModel";

    public MainViewModel(Application application) {
        super(application);
    }

    void setMainCallback(OnMainCallback onMainCallback) {
        this.onMainCallback = onMainCallback;
    }

    void startScan(BluetoothAdapter bluetoothAdapter, MainActivity mainActivity) {
        if (!bluetoothAdapter.isEnabled()) {
            onMainCallback.onBluetoothUnOpen();
        } else if (!isGpsOpen(getApplication())) {
            onMainCallback.onGpsUnOpen();
        } else {
            // Permission is requested last, and scan() runs only from the granted handler.
            AndPermission.with(mainActivity).runtime().permission("android.permission.ACCESS_FINE_LOCATION").onGranted(permissions -> {
                scan();
            }).onDenied(permissions -> {
                onMainCallback.onPermissionDenied();
            }).start();
        }
    }

    private void scan() {
        // Each scan event is logged and passed straight on to the listener.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.e(TAG, "onScanStarted: ");
                onMainCallback.onScanStart();
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                Log.e(TAG, "onScanning: ");
                onMainCallback.onScan(bleDevice);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.e(TAG, "onScanFinished: ");
                onMainCallback.onScanFinish();
            }
        });
    }

    /**
     * 判断GPS定位服务是否打开
     *
     * @param context
     * @return true 表示开启
     */
    private boolean isGpsOpen(final Context context) {
        boolean flag = false;
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位
        if (locationManager != null) {
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // 通过WLAN或移动网络确定的位置
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Either provider counts as open, so a phone with only network location on passes; a
            // missing LocationManager counts as closed.
            if (gps || network) {
                flag = true;
            }
        }
        return flag;
    }


    /**
     * Implemented by MainActivity; onScan fires per scanned device, and the activity moves its
     * work onto the UI thread itself.
     */
    interface OnMainCallback {
        void onBluetoothUnOpen();

        void onGpsUnOpen();

        void onPermissionDenied();

        void onScanStart();

        void onScan(BleDevice bleDevice);

        void onScanFinish();
    }
}
