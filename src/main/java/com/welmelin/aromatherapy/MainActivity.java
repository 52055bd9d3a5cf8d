/*
 * Lists nearby Bluetooth devices whose advertising data contains a fixed byte pattern, and
 * connects to one when it is tapped. MainViewModel runs the pre-scan checks and the scan, then
 * calls back into this activity, which fills DeviceAdapter and toggles the refresh spinner and the
 * empty view. A tap stops the scan, connects through BleManager, stores the device and GATT in
 * DetailViewModel, and opens LoginActivity with the address and name. A disconnect the app did not
 * start is sent as a local broadcast to four actions, and returning to this screen drops the
 * stored connection.
 */
package com.welmelin.aromatherapy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.welmelin.aromatherapy.base.BaseActivity;
import com.welmelin.aromatherapy.detail.DetailViewModel;
import com.welmelin.aromatherapy.device.DeviceAdapter;
import com.welmelin.aromatherapy.password.login.LoginActivity;
import com.welmelin.aromatherapy.utils.StringUtils;
import com.welmelin.aromatherapy.view.HintDialog;
import com.welmelin.aromatherapy.view.LoadingDialog;
import com.yanzhenjie.permission.AndPermission;

/**
 * @描述： 列表页
 */
public class MainActivity extends BaseActivity implements MainViewModel.OnMainCallback {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for the system prompt to turn Bluetooth on, raised from onBluetoothUnOpen.
     */
    private static final int REQUEST_ENABLE_BT = 101;
    private MainViewModel mainViewModel;
    private DeviceAdapter deviceAdapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created once in initListener; onConnectSuccess writes its device and GATT, and onResume
     * disconnects that device.
     */
    public DetailViewModel detailViewModel;
    /**
     * Static reference to the live list screen, set at the end of onCreate and cleared in
     * onDestroy only while it still points at this instance.
     */
    public static MainActivity mainActivity;
    /**
     * The connecting dialog from the latest onStartConnect; the fail and success callbacks dismiss
     * it only if it exists.
     */
    LoadingDialog loading;
    private TextView tv_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recyclerView and deviceAdapter are used here, so initView and initData must already have
        // run by this point.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(deviceAdapter);
        // The storage permission result does not gate anything below; the scan starts whether it
        // is granted or denied.
        AndPermission.with(this).runtime().permission("android.permission.WRITE_EXTERNAL_STORAGE").onGranted(permissions -> {

        }).onDenied(permissions -> {

        }).start();

        Intent intent = getIntent();
        if (intent != null) {
            // MESSAGE_TYPE 5 is the value the disconnect broadcasts carry; opening with it shows a
            // short disconnected notice.
            if (intent.getIntExtra("MESSAGE_TYPE", 0) == 5) {
                LoadingDialog loadingDialog = LoadingDialog.newInstance(LoadingDialog.TYPE_INFO, getString(R.string.disconnect), 2000);
                loadingDialog.show(getSupportFragmentManager(), "断开连接");
            }
        }

        // Shows the spinner and clears old results before the first scan, the same steps the
        // pull-to-refresh handler takes.
        swipeRefreshLayout.setRefreshing(true);
        deviceAdapter.clearData();
        mainViewModel.startScan(BluetoothAdapter.getDefaultAdapter(), this);
        mainActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Stops any running scan when the screen leaves view; an error here is only logged, so
            // onStop still completes.
            BleManager.getInstance().cancelScan();
        } catch (Exception e) {
            Log.e(TAG, "onStop: " + e.getMessage());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer list screen may already have taken the field; only this screen's own is cleared.
        if (mainActivity == this) mainActivity = null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initView() {
        emptyView = findViewById(R.id.emptyView);
        tv_version = findViewById(R.id.tv_version);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
    }

    @Override
    public void initData() {
        try {
            // The label shows the app's versionName with a leading v; if the lookup throws, the
            // label stays as it is and setup continues.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pi.versionName;
            tv_version.setText("v"+version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // BleManager is initialised here, ahead of every scan and connect started from onCreate or
        // the listeners.
        BleManager.getInstance().init(getApplication());
        deviceAdapter = new DeviceAdapter();
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        // The view model reports each scan outcome through this callback, so it has to be set
        // before onCreate calls startScan.
        mainViewModel.setMainCallback(this);
    }

    @Override
    public void initListener() {
        // Pull-to-refresh clears the list and reruns the full check-and-scan; the spinner is
        // turned off by onScanFinish or by one of the failure callbacks.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // 搜索设备
            deviceAdapter.clearData();
            mainViewModel.startScan(BluetoothAdapter.getDefaultAdapter(), this);
        });

        // Scoped to this activity, so it lives as long as the list screen and the connect
        // callbacks below can fill it.
        detailViewModel = new ViewModelProvider(this).get(DetailViewModel.class);
        deviceAdapter.setOnMyItemClickListener((mac, bleDevice) -> {
            // Scanning stops and the spinner is hidden before the connect attempt begins.
            BleManager.getInstance().cancelScan();
            swipeRefreshLayout.setRefreshing(false);
            // Connects by the tapped MAC address; the callbacks below drive the dialogs and the
            // move to the login screen.
            BleManager.getInstance().connect(mac, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    loading = LoadingDialog.newInstance(LoadingDialog.TYPE_LOADING, getString(R.string.connecting), 10000);
                    loading.show(getSupportFragmentManager(), "Loading");
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    if (loading != null) {
                        // The state-loss variants avoid IllegalStateException when the callback
                        // arrives after the activity state was saved.
                        loading.dismissAllowingStateLoss();
                    }
                    // The failure notice is added with commitAllowingStateLoss so it can still be
                    // shown when the callback arrives after state was saved.
                    LoadingDialog fail = LoadingDialog.newInstance(LoadingDialog.TYPE_FAIL, getString(R.string.connect_fail), 2000);
                    getSupportFragmentManager().beginTransaction().add(fail, "Fail").commitAllowingStateLoss();
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    // 连接成功
                    detailViewModel.bleDevice = bleDevice;
                    // Stored before LoginActivity starts; onResume later disconnects this same
                    // device.
                    detailViewModel.gatt = gatt;
                    Log.e("backhaha6", "===" + bleDevice);
                    if (loading != null) {
                        loading.dismissAllowingStateLoss();
                    }
                    // The next screen receives the tapped MAC and the connected device's name
                    // under EXTRA_MAC and EXTRA_NAME.
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    Bundle bd = new Bundle();
                    bd.putString("EXTRA_MAC", mac);
                    bd.putString("EXTRA_NAME", bleDevice.getName());
                    intent.putExtras(bd);
                    startActivity(intent);
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    // 断开连接
                    Log.e("backhaha4", "close===" + bleDevice);
                    // A drop by the device closes whichever of these screens is open.
                    if (!isActiveDisConnected) {
                        // Each broadcast carries MESSAGE_TYPE 5, the same value onCreate checks to
                        // show the disconnected notice.
                        for (String action : new String[]{"BROADCAST_TO_TASK", "BROADCAST_TO_RESET", "BROADCAST_TO_MODIFY", "BROADCAST_TO_DETAIL"}) {
                            Intent intent = new Intent(action);
                            intent.putExtra("MESSAGE_TYPE", 5);
                            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                        }
                    }
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the list, for example from the login screen, drops the connection stored
        // by the last successful connect.
        BleManager.getInstance().disconnect(detailViewModel.bleDevice);//解绑
    }

    @Override
    public void onBluetoothUnOpen() {
        // Bluetooth off: stop the spinner, show the empty view and clear the list, then ask the
        // system to enable Bluetooth.
        Log.e(TAG, "蓝牙未开启: ");
        swipeRefreshLayout.setRefreshing(false);
        emptyView.setVisibility(View.VISIBLE);
        deviceAdapter.clearData();
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void onGpsUnOpen() {
        // Location service off: the same reset as above, then a hint dialog whose button opens the
        // location settings screen.
        Log.e(TAG, "定位服务未开启: ");
        swipeRefreshLayout.setRefreshing(false);
        emptyView.setVisibility(View.VISIBLE);
        deviceAdapter.clearData();
        HintDialog.newInstance(getString(R.string.string_tip), getString(R.string.string_tip_gps_unopened), getString(R.string.string_enter)).setHintCallback(() -> {
            Intent gpsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(gpsIntent, 110);
        }).show(getSupportFragmentManager(), "权限");
    }

    @Override
    public void onPermissionDenied() {
        // Permission denied: the same reset, then a hint dialog whose button opens this app's
        // details page in system settings.
        Log.e(TAG, "权限未开启: ");
        swipeRefreshLayout.setRefreshing(false);
        emptyView.setVisibility(View.VISIBLE);
        deviceAdapter.clearData();
        HintDialog.newInstance(getString(R.string.string_tip), getString(R.string.string_tip_please_open_permission), getString(R.string.string_to_setting)).setHintCallback(() -> {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }).show(getSupportFragmentManager(), "权限");
    }

    @Override
    public void onScanStart() {
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onScan(BleDevice bleDevice) {
        // Adapter changes are posted to the UI thread, since this is reached from the scan
        // callback in MainViewModel.
        runOnUiThread(() -> {
            // Only devices with a name, whose scan record turned into a hex string by StringUtils
            // contains FF 59 00, are added; all others are skipped.
            if (!TextUtils.isEmpty(bleDevice.getName())) {
                byte[] scanRecord = bleDevice.getScanRecord();
                String s = StringUtils.byte2HexStr(scanRecord, scanRecord.length);
                if (!TextUtils.isEmpty(s)) {
                    if (s.contains("FF 59 00")) {
                        deviceAdapter.addData(bleDevice);
                    }
                }
            }
        });
    }

    @Override
    public void onScanFinish() {
        swipeRefreshLayout.setRefreshing(false);
        // The empty view shows when no device passed the filter during this scan.
        if (deviceAdapter.getItemCount() > 0) emptyView.setVisibility(View.GONE);
        else emptyView.setVisibility(View.VISIBLE);
    }
}
