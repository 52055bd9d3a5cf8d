/*
 * Robolectric tests of the device list screen, each driven by a fresh Diffuser that shadows
 * Bluetooth, location and permissions. A test builds MainActivity and lets the fake device
 * advertise. It then taps a row to connect and has the device accept, refuse or drop. Finally it
 * checks the list, dialogs looked up by tag and the intents the screen starts. Steps can be read
 * in order because each Diffuser call idles the main looper before returning.
 */
package com.welmelin.aromatherapy;

import static com.welmelin.aromatherapy.Diffuser.dialog;
import static com.welmelin.aromatherapy.Diffuser.notice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welmelin.aromatherapy.password.login.LoginActivity;
import com.yanzhenjie.permission.bridge.BridgeActivity;
import com.yanzhenjie.permission.bridge.BridgeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new Diffuser per test clears the shared singletons and re-grants permissions. A test that
     * wants Bluetooth, location or a permission off changes it after setUp and before building the
     * activity.
     */
    private Diffuser diffuser;

    @Before
    public void setUp() {
        diffuser = new Diffuser();
    }

    @Test
    public void listsNamedDiffusersOncePerNameAndShowsVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        diffuser.advertise();
        // Three more advertisements: a second MAC under the same name, one with no name, and one
        // whose name and manufacturer data both differ. The list still holds one row, so a
        // repeated name adds nothing and the other two are filtered out.
        diffuser.advertise("AA:BB:CC:DD:EE:02", Diffuser.NAME, Diffuser.RECORD);
        diffuser.advertise("AA:BB:CC:DD:EE:03", null, Diffuser.RECORD);
        diffuser.advertise("AA:BB:CC:DD:EE:04", "Other", Diffuser.bytes(2, 1, 6, 5, 0xFF, 0x4C, 0x00, 1, 2));
        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("v1.0.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void pullToRefreshClearsAndScansAgainAndAnEmptyScanShowsTheHint() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        diffuser.advertise();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        View row = diffuser.row(list, 0);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        // Invokes the SwipeRefreshLayout's private listener by reflection, the same callback a
        // pull gesture reaches, so no touch has to be simulated.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(0, list.getAdapter().getItemCount());
        // A tap on the old row before the next layout has no position: it connects to nothing.
        row.performClick();
        assertNull(dialog(main, "Loading"));
        // Copies the callbacks of the first scan, so the wait below ends only once a new scan
        // callback has been registered.
        Set<ScanCallback> first = new HashSet<>(diffuser.scans());
        diffuser.waitFor(() -> !first.containsAll(diffuser.scans()));
        assertEquals(1, diffuser.scans().size());
        // Ten seconds of Rx and looper time end the scan: no callback remains, the spinner stops,
        // and with no rows the empty hint is visible.
        diffuser.pass(10_000);
        assertTrue(diffuser.scans().isEmpty());
        assertFalse(swipe.isRefreshing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        // Bluetooth is switched off before the screen is built, so the screen sees it off from its
        // first start and asks to enable it.
        shadowOf(diffuser.adapter).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView).getVisibility());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void locationOffHintOpensLocationSettings() {
        LocationManager location = (LocationManager) diffuser.app.getSystemService(Context.LOCATION_SERVICE);
        // Both location providers are switched off, so no location source is left enabled when the
        // screen starts.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the pending fragment transaction commit, so findFragmentByTag can see the
        // hint dialog.
        diffuser.idle();
        dialog(main, "权限").getView().findViewById(R.id.btnOk).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void refusedPermissionHintOpensAppSettings() {
        shadowOf(diffuser.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // AndPermission requests go through a bound BridgeService; binding a real instance in the
        // shadow app lets the request reach the point of starting BridgeActivity.
        BridgeService service = Robolectric.buildService(BridgeService.class).create().get();
        shadowOf(diffuser.app).setComponentNameAndServiceForBindService(new ComponentName(diffuser.app, BridgeService.class), service.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] request = new Intent[1];
        // The request is made off the main thread, so waitFor polls with real time until an
        // activity start is recorded; the array carries that intent out of the lambda.
        diffuser.waitFor(() -> (request[0] = shadowOf(diffuser.app).getNextStartedActivity()) != null);
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, request[0]).setup().get();
        // Delivers a denied result for fine location, as a refusal in the system prompt would,
        // which leads to the permission hint.
        bridge.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        diffuser.waitFor(() -> dialog(main, "权限") != null);
        dialog(main, "权限").getView().findViewById(R.id.btnOk).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app through a package: URI.
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }

    @Test
    public void connectingOpensLoginWithNameAndMac() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        diffuser.advertise();
        diffuser.click(main.findViewById(R.id.recyclerView), 0);
        // The row tap starts connectGatt and accept completes it; only after that is LoginActivity
        // started, carrying the device's name and MAC.
        diffuser.accept();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Diffuser.NAME, login.getStringExtra("EXTRA_NAME"));
        assertEquals(Diffuser.MAC, login.getStringExtra("EXTRA_MAC"));
    }

    @Test
    public void failedConnectShowsTheFailure() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        diffuser.advertise();
        diffuser.click(main.findViewById(R.id.recyclerView), 0);
        diffuser.refuse();
        assertEquals(main.getString(R.string.connect_fail), notice(main, "Fail"));
        // The Loading dialog may be removed outright or only detached, so either state counts as
        // closed.
        assertTrue(dialog(main, "Loading") == null || !dialog(main, "Loading").isAdded());
    }

    @Test
    public void aConnectFailingAfterLeavingTheListShowsTheFailureOnReturn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        diffuser.advertise();
        diffuser.click(controller.get().findViewById(R.id.recyclerView), 0);
        // Stopping before the failure arrives checks that the screen keeps the result and shows it
        // once it is resumed.
        controller.pause().stop();
        diffuser.refuse();
        controller.restart().start().resume();
        assertEquals(controller.get().getString(R.string.connect_fail), notice(controller.get(), "Fail"));
    }

    @Test
    public void returningToTheListDisconnects() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        diffuser.advertise();
        diffuser.click(controller.get().findViewById(R.id.recyclerView), 0);
        diffuser.accept();
        assertTrue(shadowOf(diffuser.gatt).isConnected());
        // A full leave-and-return cycle while connected must close the GATT link.
        controller.pause().stop().restart().start().resume();
        assertFalse(shadowOf(diffuser.gatt).isConnected());
    }

    @Test
    public void startedAfterADropShowsTheNotice() {
        // A start intent carrying MESSAGE_TYPE 5 makes the list screen open on the disconnect
        // notice.
        Intent intent = new Intent(diffuser.app, MainActivity.class).putExtra("MESSAGE_TYPE", 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.disconnect), notice(main, "断开连接"));
    }
}
