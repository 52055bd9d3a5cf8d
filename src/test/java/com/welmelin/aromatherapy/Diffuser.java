package com.welmelin.aromatherapy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmelin.aromatherapy.detail.DetailActivity;
import com.welmelin.aromatherapy.detail.DetailViewModel;
import com.welmelin.aromatherapy.password.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

/**
 * Plays the diffuser through Robolectric's Bluetooth shadows: advertises, accepts the GATT link
 * with one writable and one notifying characteristic, records every write and sends replies.
 * Also sets the phone up (Bluetooth, location, permissions) and drives Rx timers by hand.
 */
public class Diffuser {
    public static final String MAC = "AA:BB:CC:DD:EE:01";
    public static final String NAME = "Aroma-01";
    /** Flags, then manufacturer data FF 59 00 ... */
    public static final byte[] RECORD = {2, 1, 6, 5, (byte) 0xFF, 0x59, 0x00, 0x01, 0x02};

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final TestScheduler rx = new TestScheduler();
    public final List<byte[]> writes = new ArrayList<>();
    public BluetoothGatt gatt;
    /** The detail screen that login() opened. */
    public ActivityController<DetailActivity> screen;
    private BluetoothGattCharacteristic notifier;

    public Diffuser() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> rx);
        // Singletons outlive a test: start each with no receivers, this test's app and battery mode.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        DetailViewModel.mode = 0;
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper, real background threads (AndPermission) and Rx timers for ms. */
    public void pass(long ms) {
        rx.advanceTimeBy(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; background work gets real time. */
    public void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            SystemClock.sleep(10);
        }
        idle();
    }

    public Set<ScanCallback> scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    /** Waits for the app's scan, then sends it one advertisement. */
    public void advertise(String mac, String name, byte[] record) {
        waitFor(() -> !scans().isEmpty());
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notifier = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notifier.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifier);
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notifier);
        });
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(scans())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    public void advertise() {
        advertise(MAC, NAME, RECORD);
    }

    /** Accepts the app's pending connectGatt and records every write from then on. */
    public void accept() {
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                app.onCharacteristicChanged(g, c, value);
            }
        });
        shadowOf(gatt).notifyConnection(MAC);
        idle();
    }

    /** Sends one notification to the app. */
    public void reply(int... values) {
        byte[] bytes = bytes(values);
        notifier.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifier, bytes);
        idle();
    }

    /** Fails the app's pending connectGatt, as a device out of reach does (status 133). */
    public void refuse() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    /** Answers a task query with one task: work 5 s, interval 3 min. */
    public void task(int index, int startH, int startM, int endH, int endM, int days, boolean enabled) {
        reply(12, 0x8B, index, startH, startM, endH, endM, 5, 0, 3, 1, days, enabled ? 1 : 0);
    }

    public void drop() {
        shadowOf(gatt).notifyDisconnection(MAC);
        idle();
    }

    /** Runs the main looper for one drawing frame, so lists lay out their rows. */
    public void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
    }

    /** The row view at a position, after laying the list out. */
    public View row(RecyclerView list, int position) {
        frame();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public void click(RecyclerView list, int position) {
        row(list, position).performClick();
        idle();
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The message of the LoadingDialog shown under tag, or null. */
    public static String notice(FragmentActivity activity, String tag) {
        DialogFragment dialog = dialog(activity, tag);
        return dialog == null || dialog.getView() == null ? null : ((TextView) dialog.getView().findViewById(R.id.content)).getText().toString();
    }

    /** From the app's start: scan, connect, log in with 1111; returns the detail screen. */
    public DetailActivity login() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        advertise();
        click(main.findViewById(R.id.recyclerView), 0);
        accept();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        screen = Robolectric.buildActivity(DetailActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        pass(200);
        return screen.get();
    }

    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }
}
