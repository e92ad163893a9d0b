/*
 * Robolectric tests for SetupActivity's flow: turning Bluetooth on, asking for location
 * permission, listing paired and found devices, connecting to the paired printer, printing the
 * demo receipt and disconnecting. The rows helper reads the RecyclerView's FastAdapter items as
 * the user sees them, and printerRow takes the view holder at position 1, which is the paired
 * printer. connect chains printer(true), granted permissions, launch and a tap on that row, then
 * polls PrefUtil until the address is saved, so later steps act on a connected printer. The toast
 * and dialog checks depend on waitUntil, because a connection ends after the click returns.
 */
package com.veldanor.paystore.app.ui.activity;

import static com.veldanor.paystore.app.TestSupport.ADDRESS;
import static com.veldanor.paystore.app.TestSupport.NAME;
import static com.veldanor.paystore.app.TestSupport.grantPermissions;
import static com.veldanor.paystore.app.TestSupport.latestDialog;
import static com.veldanor.paystore.app.TestSupport.printer;
import static com.veldanor.paystore.app.TestSupport.received;
import static com.veldanor.paystore.app.TestSupport.socket;
import static com.veldanor.paystore.app.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.veldanor.paystore.app.R;
import com.veldanor.paystore.app.presenter.DeviceItem;
import com.veldanor.paystore.app.presenter.HeaderItem;
import com.veldanor.paystore.app.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /** An adapter that, like a phone's, is still turning on when enable returns. */
    @Implements(BluetoothAdapter.class)
    public static class TurningOnAdapter extends ShadowBluetoothAdapter {
        /**
         * Leaves the adapter at STATE_TURNING_ON instead of on, so the activity has to wait for an
         * ACTION_STATE_CHANGED broadcast, which the test sends itself once it switches the state.
         */
        @Implementation
        @Override
        protected boolean enable() {
            setState(BluetoothAdapter.STATE_TURNING_ON);
            return true;
        }
    }

    /**
     * Enables the adapter before building, so no enable step runs; setup() and the looper idle
     * make the permission request and the first list content visible to the caller.
     */
    private static SetupActivity launch() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(SetupActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /** The list's rows as the user reads them: header titles and device names. */
    private static List<String> rows(SetupActivity activity) {
        // Each item must be either a HeaderItem, read by its title view's text, or a DeviceItem,
        // read by its device's name; any other item type would fail the cast.
        FastAdapter<?> adapter = (FastAdapter<?>) list(activity).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            IItem item = adapter.getItem(i);
            rows.add(item instanceof HeaderItem ? ((HeaderItem) item).getTitle().getText().toString()
                    : ((DeviceItem) item).getDevice().getName());
        }
        return rows;
    }

    /**
     * Position 0 is the "Paired devices" header, so position 1 is the paired printer's row; the
     * holder can be null if that row has not been laid out.
     */
    private static DeviceItem.ViewHolder printerRow(SetupActivity activity) {
        return (DeviceItem.ViewHolder) list(activity).findViewHolderForAdapterPosition(1);
    }

    /** Taps the paired printer's row and waits until the connection is saved. */
    private static SetupActivity connect() throws Exception {
        // Saving device_address marks a finished connect; failedConnectSaysSo shows the value
        // stays empty when connecting fails.
        printer(true);
        grantPermissions();
        SetupActivity activity = launch();
        printerRow(activity).itemView.performClick();
        waitUntil(() -> ADDRESS.equals(PrefUtil.get("device_address", "")));
        return activity;
    }

    @Test
    @Config(shadows = TurningOnAdapter.class)
    public void firstRunTurnsBluetoothOnAndScans() {
        grantPermissions();
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(BluetoothAdapter.STATE_TURNING_ON, adapter.getState());
        assertFalse(activity.isFinishing());

        // The shadow's state and the broadcast's EXTRA_STATE both say STATE_ON, as the system
        // would report; idling delivers it, and only then does discovery start and the header
        // show.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_view).getVisibility());
        assertEquals("Printer setup", activity.mTitleView.getText().toString());
    }

    @Test
    public void refusedLocationPermissionOffersRetry() {
        SetupActivity activity = launch();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Request code 1 matches REQUEST_CODE in PermissionsManager; the denial shows a dialog
        // naming location permission, and its negative button closes the activity.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(latestDialog().getContentView().getText().toString().contains("location permission"));
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsPairedThenFoundDevicesAndRescanStartsOver() {
        printer(true);
        grantPermissions();
        SetupActivity activity = launch();
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:DD");
        shadowOf(found).setName("Kitchen Printer");

        // A device from ACTION_FOUND is listed under "Scanning…" while discovery runs, below the
        // paired printer.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Paired devices", NAME, "Scanning…", "Kitchen Printer"), rows(activity));

        // When discovery ends, that header reads "Available devices" and the progress view is
        // hidden, but the found device stays.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Paired devices", NAME, "Available devices", "Kitchen Printer"), rows(activity));
        assertEquals(View.INVISIBLE, activity.mProgressView.getVisibility());

        // Rescanning drops the found device, keeps the paired one and shows "Scanning…" and the
        // progress view again.
        activity.mScanView.performClick();
        assertEquals(Arrays.asList("Paired devices", NAME, "Scanning…"), rows(activity));
        assertEquals(View.VISIBLE, activity.mProgressView.getVisibility());
    }

    @Test
    public void connectSavesPrinterAndShowsItsButtons() throws Exception {
        SetupActivity activity = connect();

        assertEquals(NAME, PrefUtil.get("device_name", ""));
        assertEquals("Connected to " + NAME, latestDialog().getContentView().getText().toString());
        // The row's buttons appear only after the save, so their visibility is polled.
        waitUntil(() -> printerRow(activity).buttonTest.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, printerRow(activity).buttonConnect.getVisibility());
    }

    @Test
    public void failedConnectSaysSo() throws Exception {
        printer(true);
        socket().close(); // a closed socket refuses to connect
        grantPermissions();
        SetupActivity activity = launch();

        // A refused connect is reported by toast, the connecting dialog is closed and no address
        // is saved.
        printerRow(activity).itemView.performClick();
        waitUntil(() -> ("Unable to connect to device: " + NAME).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(latestDialog().isShowing());
        assertEquals("", PrefUtil.get("device_address", ""));
    }

    @Test
    public void testButtonsPrintTheDemoReceipt() throws Exception {
        SetupActivity activity = connect();

        // The connected dialog's negative button prints the demo receipt.
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        byte[] fromDialog = received();
        // Skips the 0x1B '@' prefix and decodes the rest as GBK text; it begins with a newline and
        // the centered RECEIPT title, and ends with three newlines.
        String receipt = new String(fromDialog, 2, fromDialog.length - 2, "GBK");
        assertArrayEquals(new byte[]{0x1B, '@'}, Arrays.copyOf(fromDialog, 2));
        assertTrue(receipt.startsWith("\n          RECEIPT\n"));
        assertTrue(receipt.endsWith("Thank you for your purchase\n\n\n"));

        waitUntil(() -> printerRow(activity).buttonTest.getVisibility() == View.VISIBLE);
        // The row's test button must send exactly the bytes sent from the dialog.
        printerRow(activity).buttonTest.performClick();
        assertArrayEquals(fromDialog, received());
    }

    @Test
    public void disconnectForgetsPrinterAndCloses() throws Exception {
        SetupActivity activity = connect();
        waitUntil(() -> printerRow(activity).buttonConnect.getVisibility() == View.VISIBLE);

        // The connect button on a connected row asks whether to disconnect, and its negative
        // answer clears both saved keys and leaves the socket unconnected.
        printerRow(activity).buttonConnect.performClick();
        assertEquals("Disconnect from " + NAME + "?", latestDialog().getContentView().getText().toString());
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();

        assertEquals("", PrefUtil.get("device_address", ""));
        assertEquals("", PrefUtil.get("device_name", ""));
        assertFalse(socket().isConnected());
    }
}
