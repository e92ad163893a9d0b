package com.veldanor.paystore.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.PipedInputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: the user's answer to the permission request, and a Bluetooth printer
 * made of Robolectric's shadows.
 */
public final class TestSupport {

    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    public static final String NAME = "Receipt Printer";

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The printer as the adapter knows it, paired with the phone when bonded is true. */
    public static BluetoothDevice printer(boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        if (bonded) shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** The RFCOMM socket that the app connects to the printer. */
    public static BluetoothSocket socket() throws IOException {
        UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        return printer(false).createRfcommSocketToServiceRecord(spp);
    }

    /** The bytes that reached the printer since the last call. */
    public static byte[] received() throws IOException {
        PipedInputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] data = new byte[sink.available()];
        for (int read = 0; read < data.length; ) read += sink.read(data, read, data.length - read);
        return data;
    }

    /** Runs the main looper, clock included, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }
}
