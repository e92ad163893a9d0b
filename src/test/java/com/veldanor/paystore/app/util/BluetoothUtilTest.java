/*
 * Tests BluetoothUtil's reports on a Handler when a connect fails and when an open link drops.
 * Each test polls the message list until the expected count has arrived, then checks the order and
 * that getState ends at 1. After a failure, a write reaches nothing.
 */
package com.veldanor.paystore.app.util;

import static com.veldanor.paystore.app.TestSupport.printer;
import static com.veldanor.paystore.app.TestSupport.received;
import static com.veldanor.paystore.app.TestSupport.socket;
import static com.veldanor.paystore.app.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilTest {

    /** Each message as "what" or "what:arg1" for state changes, or "what:toast". */
    private final List<String> messages = new ArrayList<>();
    /**
     * The Handler runs on the main looper and turns each message into a string, so tests compare
     * the whole sequence in order.
     */
    private final BluetoothUtil util = new BluetoothUtil(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String toast = msg.getData().getString("toast");
            // For what 1 the message keeps arg1, for others it keeps a toast string from its
            // Bundle when one is present, and otherwise only the number.
            messages.add(msg.what + (msg.what == 1 ? ":" + msg.arg1 : toast != null ? ":" + toast : ""));
        }
    });

    @Test
    public void failedConnectReportsAndListensAgain() throws Exception {
        socket().close(); // a closed socket refuses to connect
        // Connecting to a closed socket yields four messages; the state ends at 1, and a write in
        // that state sends no bytes.
        util.connect(printer(false));
        waitUntil(() -> messages.size() == 4);

        assertEquals(Arrays.asList("1:2", "5:Unable to connect device", "7", "1:1"), messages);
        assertEquals(1, util.getState());
        util.write(new byte[]{1});
        assertEquals(0, received().length);
    }

    @Test
    public void lostConnectionReportsAndListensAgain() throws Exception {
        util.connect(printer(false));
        waitUntil(() -> util.getState() == BluetoothUtil.STATE_CONNECTED);
        util.write(new byte[]{1, 2});
        assertEquals(2, received().length);

        // Closing the feeder ends the socket's input as a vanished printer would, and five
        // messages follow the connect, ending in state 1.
        shadowOf(socket()).getInputStreamFeeder().close(); // the printer goes away
        waitUntil(() -> messages.size() == 5);
        assertEquals(Arrays.asList("1:2", "4", "1:3", "6", "1:1"), messages);
        assertEquals(1, util.getState());
    }
}
