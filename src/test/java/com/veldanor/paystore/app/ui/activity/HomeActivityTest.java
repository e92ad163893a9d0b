/*
 * Robolectric tests for HomeActivity and the hand-over between it and SetupActivity. A printer
 * saved in PrefUtil under device_name and device_address makes the activities reconnect, and they
 * open each other with or without the AUTO_LOGIN extra. A print job carried in the launching
 * Intent must reach the printer end as an exact byte stream. Every test starts from the @Before
 * state, and launch idles the main looper so that work posted during start-up runs before any
 * assertion. connectedHome waits for the connect toast, so the printer is connected before a test
 * clicks print or scan.
 */
package com.veldanor.paystore.app.ui.activity;

import static com.veldanor.paystore.app.TestSupport.ADDRESS;
import static com.veldanor.paystore.app.TestSupport.NAME;
import static com.veldanor.paystore.app.TestSupport.grantPermissions;
import static com.veldanor.paystore.app.TestSupport.latestDialog;
import static com.veldanor.paystore.app.TestSupport.printer;
import static com.veldanor.paystore.app.TestSupport.received;
import static com.veldanor.paystore.app.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.veldanor.paystore.app.R;
import com.veldanor.paystore.app.util.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** PNG images, their left half black: 16 x 1 and 384 x 1 pixels. */
    private static final String PNG_16 = "iVBORw0KGgoAAAANSUhEUgAAABAAAAABCAAAAADyEnGDAAAADklEQVR42mNggIL/UAAAI+0H+fkco/cAAAAASUVORK5CYII=";
    private static final String PNG_384 = "iVBORw0KGgoAAAANSUhEUgAAAYAAAAABCAAAAADyNyaqAAAAD0lEQVR42mNgGOLg/xAHAB1Zv0H4A41KAAAAAElFTkSuQmCC";

    /**
     * Runs before every test: permissions are held, printer(true) is in place and the shadow
     * adapter is enabled; a test that needs otherwise changes this state after it has run.
     */
    @Before
    public void grant() {
        grantPermissions();
        printer(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Writes the same two keys that SetupActivityTest reads back after a real connect, so a
     * launched activity finds a printer already saved.
     */
    private static void savePrinter() {
        PrefUtil.save("device_name", NAME);
        PrefUtil.save("device_address", ADDRESS);
    }

    /**
     * setup() drives create, start and resume; idling the main looper afterwards runs the
     * callbacks posted during those steps, so the returned activity is settled before the caller
     * asserts.
     */
    private static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        T launched = Robolectric.buildActivity(activity, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return launched;
    }

    /**
     * The connection is reported later by a toast, so the toast text is polled; a click made
     * without this wait could find the printer not yet connected.
     */
    private static HomeActivity connectedHome(Intent intent) throws Exception {
        savePrinter();
        HomeActivity home = launch(HomeActivity.class, intent);
        waitUntil(() -> ("Connected to " + NAME).equals(ShadowToast.getTextOfLatestToast()));
        return home;
    }

    @Test
    public void savedPrinterGoesStraightToHome() {
        savePrinter();
        SetupActivity setup = launch(SetupActivity.class, null);

        assertEquals(HomeActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void autoLoginShowsSetupReconnectsAndScansAndBackGoesHome() throws Exception {
        savePrinter();
        // With AUTO_LOGIN, SetupActivity stays on screen despite the saved printer; it then both
        // reconnects, shown by the dialog text, and starts discovery.
        SetupActivity setup = launch(SetupActivity.class, new Intent().putExtra(SetupActivity.AUTO_LOGIN, true));

        assertEquals("Printer setup", setup.mTitleView.getText().toString());
        waitUntil(() -> latestDialog() != null && ("Connected to " + NAME).equals(latestDialog().getContentView().getText().toString()));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        setup.findViewById(R.id.button_back).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeReconnectsAndScanOpensSetupWithAutoLogin() throws Exception {
        HomeActivity home = connectedHome(null);

        home.findViewById(R.id.button_scan).performClick();
        Intent setup = shadowOf(home).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.hasExtra(SetupActivity.AUTO_LOGIN));
    }

    @Test
    public void printSendsTheJobToThePrinter() throws Exception {
        File stream = new File(RuntimeEnvironment.getApplication().getCacheDir(), "job.png");
        try (FileOutputStream out = new FileOutputStream(stream)) {
            out.write(Base64.decode(PNG_384, Base64.DEFAULT));
        }
        // The data holds four items. The Java literal Total\\\\nMYR reaches the app as a backslash
        // followed by n, and the expected bytes show it turned into a real newline. Only the
        // Thanks item asks for a paper cut.
        Intent job = new Intent()
                .putExtra("properties", "{\"charset\":\"GBK\",\"paperWidth\":\"16\"}")
                .putExtra("data", "[{\"text\":{\"align\":\"center\",\"size\":\"2\",\"style\":\"bold\",\"text\":\"Total\\\\nMYR\","
                        + "\"rightSpace\":\"2\",\"append\":[{\"leftSpace\":\"1\",\"text\":\"30.00\",\"align\":\"right\","
                        + "\"size\":\"1\",\"style\":\"normal\"}]},\"cutPaper\":\"false\"},"
                        + "{\"text\":{\"text\":\"Thanks\"},\"cutPaper\":\"true\"},"
                        + "{\"line\":\"\",\"cutPaper\":\"false\"},"
                        + "{\"image\":{\"imageUrl\":\"data:image/jpg;base64," + PNG_16 + "\"},\"cutPaper\":\"false\"}]")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(stream));
        HomeActivity home = connectedHome(job);

        home.findViewById(R.id.button_print).performClick();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Centered text gives 0x1B 'a' 1, size "2" gives 0x1D '!' 0x11 and bold gives 0x1B 'E' 1;
        // rightSpace 2 adds the two spaces after MYR.
        expected.write(new byte[]{0x1B, 'a', 1, 0x1B, '!', 0, 0x1D, '!', 0x11, 0x1B, 'E', 1});
        expected.write("Total\nMYR  ".getBytes("GBK"));
        // The appended item is right-aligned (0x1B 'a' 2) with size "1" as 0 and normal style as
        // 'E' 0, and its leftSpace 1 becomes the leading space before 30.00.
        expected.write(new byte[]{0x1B, 'a', 2, 0x1D, '!', 0, 0x1B, 'E', 0});
        expected.write(" 30.00".getBytes("GBK"));
        // Thanks sets no align, size or style and gets left, 0, 0 and not bold; its cutPaper true
        // adds the feed-and-cut bytes written next, which the items marked false do not get.
        expected.write(new byte[]{0x1B, 'a', 0, 0x1B, '!', 0, 0x1D, '!', 0, 0x1B, 'E', 0});
        expected.write("Thanks".getBytes("GBK"));
        expected.write(new byte[]{0x1B, 'J', 48, 0x1D, 'V', 0});
        // The line item with empty text gives only 0x1B '!' 0 and a newline.
        expected.write(new byte[]{0x1B, '!', 0, '\n'});
        // PNG_16 is 16 pixels wide, so a row takes 16 / 8 = 2 bytes. The header carries width 2, 0
        // and height 1, 0, and the black left half fills the first byte with 0xFF while the second
        // stays 0.
        expected.write(new byte[]{0x1D, 'v', '0', 0, 2, 0, 1, 0, (byte) 0xFF, 0});
        // The EXTRA_STREAM image comes after all data items, framed by 0x1B '@' and three
        // newlines. At 384 pixels a row takes 384 / 8 = 48 bytes, and its black left half is the
        // first 24 of them.
        expected.write(new byte[]{0x1B, '@', '\n', '\n', '\n', 0x1D, 'v', '0', 0, 48, 0, 1, 0});
        for (int i = 0; i < 48; i++) expected.write(i < 24 ? 0xFF : 0);
        expected.write(new byte[]{'\n', '\n', '\n', 0x1B, 'J', 30, 0x1D, 'V', 66, 1, 0x1B, '@'});
        assertArrayEquals(expected.toByteArray(), received());
    }

    @Test
    public void withoutBluetoothHomeClosesWithANote() {
        // Overrides the enabled adapter from @Before, so HomeActivity must finish and toast the
        // note instead of connecting.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Android runs no later step of the lifecycle once onCreate has called finish.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertTrue(home.isFinishing());
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printWithoutPrinterSendsNothing() throws Exception {
        // No savePrinter here, so a print click must only toast that the printer is not connected
        // and send zero bytes.
        HomeActivity home = launch(HomeActivity.class, new Intent().putExtra("data", "[{\"line\":\"x\",\"cutPaper\":\"false\"}]"));

        home.findViewById(R.id.button_print).performClick();
        assertEquals("Printer is not connected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, received().length);
    }
}
