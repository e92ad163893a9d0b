/*
 * Base screen for activities that send print jobs to a Bluetooth printer. onCreate reads the saved
 * printer address and name from preferences, requests runtime permissions on Android M and later,
 * and closes the screen when the phone has no Bluetooth adapter. onStart and onResume create the
 * BluetoothUtil helper and, when it is idle, start it and connect to the saved address. The helper
 * reports back through mHandler, whose messages lead to toasts, bond removal and prompts to enable
 * Bluetooth. Subclasses turn print data into printer command bytes with the onPrint methods, and
 * each of these writes through onSendDataByte.
 */
package com.veldanor.paystore.app.ui.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.veldanor.paystore.app.App;
import com.veldanor.paystore.app.R;
import com.veldanor.paystore.app.command.Command;
import com.veldanor.paystore.app.command.PrintPicture;
import com.veldanor.paystore.app.command.PrintUtil;
import com.veldanor.paystore.app.command.PrinterCommand;
import com.veldanor.paystore.app.model.AppendItem;
import com.veldanor.paystore.app.model.Image;
import com.veldanor.paystore.app.model.PrintData;
import com.veldanor.paystore.app.model.Properties;
import com.veldanor.paystore.app.model.Text;
import com.veldanor.paystore.app.ui.base.BaseActivity;
import com.veldanor.paystore.app.util.BluetoothUtil;
import com.veldanor.paystore.app.util.PrefUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import timber.log.Timber;

abstract class BluetoothActivity extends BaseActivity implements View.OnClickListener {

    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothUtil mBluetoothUtil;
    protected BluetoothDevice mDevice;

    private MaterialDialog mMessageDialog;
    private String mDeviceName, mDeviceAddress;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // connection state change
                    Timber.d("MESSAGE_STATE_CHANGE: " + msg.arg1);
                    onMessageStateChange(msg.arg1);
                    break;
                case 4: // connected device name
                    // Save the connected device's name
                    mDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(App.getAppContext(), "Connected to " + mDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case 5: // toast message
                    String toast = msg.getData().getString("toast");
                    // Only this exact text starts the recovery path: an unbonded device has its
                    // bond removed, and Bluetooth is requested again if it is off.
                    if (toast.equals("Unable to connect device")) {
                        if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                            onDeviceDisconnect(mDevice);

                            if (!mBluetoothAdapter.isEnabled()) {
                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableIntent, 2);
                            }
                        }
                    }
                    // The toast is shown for every message of this kind, including the connect
                    // failure handled above.
                    Toast.makeText(App.getAppContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case 6: // connection lost
                    Toast.makeText(App.getAppContext(), "Bluetooth connection was lost.", Toast.LENGTH_SHORT).show();
                    break;
                case 7: // unable to connect
                    // mDeviceName comes from the last code 4 message, or else from the preference
                    // read in onCreate.
                    Toast.makeText(App.getAppContext(), "Unable to connect to " + mDeviceName, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceAddress = PrefUtil.get("device_address", "");
        mDeviceName = PrefUtil.get("device_name", "");

        // Permissions are requested before the adapter lookup below; onGranted looks the adapter
        // up again and may switch it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) onRequestPermission();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the screen cannot work, so it closes.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        onInitService();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Request code 2 only gets logged in onActivityResult. When Bluetooth is off, the helper
        // is not created here but in onResume, through onInitService.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        } else {
            // Created once per activity; later onStart calls keep the existing helper.
            if (mBluetoothUtil == null) mBluetoothUtil = new BluetoothUtil(this, mHandler);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.e("-- onDestroy --");
        // Stops the helper, if one was created, when the screen is destroyed.
        if (mBluetoothUtil != null) mBluetoothUtil.stop();
    }

    /**
     * Asks for every permission declared in the manifest. The results reach
     * onRequestPermissionsResult, which hands them to PermissionsManager, and that then calls
     * onGranted or onDenied.
     */
    protected void onRequestPermission() {
        // runtime
        PermissionsResultAction permissionsResultAction = new PermissionsResultAction() {
            @Override
            public void onGranted() {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBluetoothAdapter == null) {
                    Toast.makeText(BluetoothActivity.this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                    return;
                }

                if (!mBluetoothAdapter.isEnabled()) {
                    // enable() switches Bluetooth on without asking the user, unlike the
                    // ACTION_REQUEST_ENABLE intent used elsewhere in this class.
                    mBluetoothAdapter.enable();
                }
            }
            @Override
            public void onDenied(String permission) {
                Timber.d("onDenied: %s", permission);
            }
        };

        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, permissionsResultAction);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    /**
     * A call that finds no helper only creates it; connecting happens on a call that finds the
     * helper in STATE_NONE. Example: with Bluetooth on, onStart creates the helper and the
     * following onResume starts it and connects. With Bluetooth off, onResume only creates the
     * helper, and the connection waits for a later resume.
     */
    private void onInitService() {
        if(mBluetoothUtil != null) {
            if (mBluetoothUtil.getState() == BluetoothUtil.STATE_NONE) {
                mBluetoothUtil.start();
                // Read again here so an address saved since onCreate is used.
                mDeviceAddress = PrefUtil.get("device_address", "");
                if (!mDeviceAddress.isEmpty()) {
                    mDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
                    onDeviceConnect(mDeviceAddress);
                }
            }
        } else mBluetoothUtil = new BluetoothUtil(this, mHandler);
    }

    protected void onDeviceConnect(String address) {
        // Malformed addresses are ignored without connecting; checkBluetoothAddress accepts only
        // six colon-separated uppercase hex pairs.
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            mDevice = mBluetoothAdapter.getRemoteDevice(address);
            mBluetoothUtil.connect(mDevice);
        }
    }

    protected void onDeviceDisconnect(BluetoothDevice device) {
        // remove the bond with the device
        try {
            // removeBond is not in the public BluetoothDevice API, so it is found and called by
            // reflection; any failure only prints the stack trace.
            device.getClass().getMethod("removeBond", (Class[])null).invoke(device, (Object[])null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the state codes that mHandler receives under message code 1.
     */
    protected void onMessageStateChange(int state) {
        switch (state) {
            case BluetoothUtil.STATE_CONNECTED:
                // A dialog left over from an earlier connection is dismissed if it is still
                // showing before a new one replaces it.
                if (mMessageDialog != null && mMessageDialog.isShowing()) {
                    mMessageDialog.dismiss();
                }
                mMessageDialog = new MaterialDialog.Builder(this)
                        .content("Connected to " + mDeviceName)
                        .positiveText("OK")
                        .build();
                break;
            case BluetoothUtil.STATE_CONNECTING:
                break;
            case BluetoothUtil.STATE_LISTEN:
            // Both the listening and the idle state lead to the enable check, which prompts only
            // when the adapter is off.
            case BluetoothUtil.STATE_NONE:
                onEnableBluetooth();
                break;
        }
    }

    protected void onEnableBluetooth() {
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_scan) {
            // Request code 1 is the setup screen and 2 is the Bluetooth enable request.
            // onActivityResult only logs the result code.
            // AUTO_LOGIN keeps setup open even though a printer is saved.
            Intent intent = new Intent(BluetoothActivity.this, SetupActivity.class);
            intent.putExtra(SetupActivity.AUTO_LOGIN, true);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult " + resultCode);
    }

    /**
     * Print Bitmap
     *
     * @param bitmap
     */
    protected void onPrintBitmap(Bitmap bitmap, boolean feed, boolean cut) {
        // The bitmap is converted at a fixed width of 384, the same argument position where
        // onPrintImage passes the paper width property.
        byte[] bitmapData = PrintPicture.POS_PrintBMP(bitmap, 384, 0);
        onSendDataByte(Command.ESC_Init);
        // Order of bytes sent: init, then three optional line feeds, then the image, then the
        // optional ending.
        if (feed) {
            onSendDataByte(Command.LF);
            onSendDataByte(Command.LF);
            onSendDataByte(Command.LF);
        }
        onSendDataByte(bitmapData);
        if (cut) {
            onSendDataByte(Command.LF);
            onSendDataByte(Command.LF);
            onSendDataByte(Command.LF);
            // The optional ending is three line feeds, a print-and-feed of 30, a cut command and a
            // printer init command.
            onSendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(30));
            onSendDataByte(PrinterCommand.POS_Set_Cut(1));
            onSendDataByte(PrinterCommand.POS_Set_PrtInit());
        }
    }

    protected void onPrintWhiteSpace(PrintData data) {
        StringBuilder sb = new StringBuilder(32);
        if (data != null) {
            String line = data.getLine();
            if (!TextUtils.isEmpty(line)) {
                sb.append(line);
            }
            sb.append("\n");
            // Command.ESC_ExclamationMark is a shared static array changed in place, so its mode
            // byte is set to 0 before each send.
            Command.ESC_ExclamationMark[2] = 0; // normal size text
            onSendDataByte(Command.ESC_ExclamationMark);
            // getBytes() uses the platform default charset here, unlike onPrintText, which can use
            // the charset from the properties.
            onSendDataByte(sb.toString().getBytes());

            // Only the exact lowercase string "true" causes the feed of 48 and the full cut.
            if (data.getCutPaper().equals("true")) {
                byte[] feedAndCut = PrinterCommand.POS_Set_PrtAndFeedPaper(48);
                onSendDataByte(feedAndCut);
                onSendDataByte(PrintUtil.setFullCut());
            }
        }
    }

    /**
     * For the main text, bytes go out in this order: alignment, text mode reset, font size, bold
     * on or off, then the encoded text. Each append item follows with its own alignment, size,
     * bold setting and text. With a null Text, only the optional cut is sent.
     */
    protected void onPrintText(PrintData data, Properties properties) {
        StringBuilder sb = new StringBuilder(32);
        if (data != null) {
            Text text = data.getText();
            if (text != null) {
                byte[] align = PrintUtil.setAlignment(text.getAlign());
                onSendDataByte(align);
                String sizes = text.getSize();
                Command.ESC_ExclamationMark[2] = 0; // normal size text
                onSendDataByte(Command.ESC_ExclamationMark);
                byte[] fontSize = PrintUtil.setFontSize(sizes);
                onSendDataByte(fontSize);
                String style = text.getStyle();
                // Only the exact value "bold" turns bold on; any other or empty style sends bold
                // off, so no earlier bold setting carries over.
                if (!TextUtils.isEmpty(style) && style.equals("bold")) {
                    byte[] fontStyle = PrintUtil.setBold(true);
                    onSendDataByte(fontStyle);
                } else {
                    byte[] fontStyle = PrintUtil.setBold(false);
                    onSendDataByte(fontStyle);
                }
                String textValue = text.getText();
                String printText = "";
                if (!TextUtils.isEmpty(textValue)) {
                    printText = PrintUtil.unescapeNewLines(textValue);
                }
                // Example: rightSpace "3" is parsed to 3 by getIntFromString, and getSpace(3) is
                // appended after the text.
                String str = printText + PrintUtil.getSpace(PrintUtil.getIntFromString(text.getRightSpace()));
                sb.append(str);
                // When the properties name a charset, the text is encoded in it; an unknown
                // charset name is caught, that piece is skipped and printing goes on.
                if (properties != null && !TextUtils.isEmpty(properties.getCharset())) {
                    try {
                        onSendDataByte(str.getBytes(properties.getCharset()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    onSendDataByte(str.getBytes());
                }

                List<AppendItem> append = text.getAppend();

                // The text mode byte is not reset for append items, so it stays at the 0 sent
                // above; each item is wrapped in left and right spacing parsed the same way as
                // rightSpace.
                if (append != null && append.size() > 0) {
                    for (AppendItem item : append) {
                        int leftSpace = PrintUtil.getIntFromString(item.getLeftSpace());
                        int rightSpace = PrintUtil.getIntFromString(item.getRightSpace());
                        String appendValue = item.getText();
                        String appendStr = PrintUtil.getSpace(leftSpace) + appendValue + PrintUtil.getSpace(rightSpace);
                        String appendAlign = item.getAlign();
                        byte[] appendAlignment = PrintUtil.setAlignment(appendAlign);
                        onSendDataByte(appendAlignment);
                        String appendSizes = item.getSize();
                        byte[] appendFontSize = PrintUtil.setFontSize(appendSizes);
                        onSendDataByte(appendFontSize);
                        String appendStyle = item.getStyle();
                        if (!TextUtils.isEmpty(appendStyle) && appendStyle.equals("bold")) {
                            byte[] appendFontStyle = PrintUtil.setBold(true);
                            onSendDataByte(appendFontStyle);
                        } else {
                            byte[] appendFontStyle = PrintUtil.setBold(false);
                            onSendDataByte(appendFontStyle);
                        }

                        sb.append(appendStr);

                        if (properties != null && !TextUtils.isEmpty(properties.getCharset())) {
                            try {
                                onSendDataByte(appendStr.getBytes(properties.getCharset()));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            onSendDataByte(appendStr.getBytes());
                        }
                    }
                }
            }

            // The cut check runs even when data has no Text, so a job made only of a cut still
            // feeds and cuts.
            if (data.getCutPaper().equals("true")) {
                byte[] feedAndCut = PrinterCommand.POS_Set_PrtAndFeedPaper(48);
                onSendDataByte(feedAndCut);
                onSendDataByte(PrintUtil.setFullCut());
            }
        }
    }

    /**
     * Returns without sending anything when the data, its image or the decoded bitmap is missing.
     */
    protected void onPrintImage(PrintData printData, Properties properties) {
        if(printData == null)
            return;
        Image printImage = printData.getImage();
        if(printImage == null)
            return;

        // Only the exact "data:image/jpg;base64," prefix is removed; the rest of the string is
        // decoded as Base64.
        String url = printImage.getImageUrl().replace("data:image/jpg;base64,", "");
        byte[] imageBytes = Base64.decode(url, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes do not form a supported image, and that case
        // is handled below.
        Bitmap finalImg = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        if(finalImg == null)
            return;
        // The paper width property is parsed as an int and used as the bitmap width; a value of
        // "384" gives the width that onPrintBitmap uses.
        onSendDataByte(PrintPicture.POS_PrintBMP(finalImg, Integer.parseInt(properties.getPaperWidth()), 0));
    }

    protected void onPrintBarcode(PrintData printData, Properties properties) {
    }

    /**
     * Counts as connected only with a saved device address.
     */
    protected boolean isBluetoothConnected() {
        // Null adapter or helper gives false instead of throwing, and a live connection alone is
        // not enough.
        return mBluetoothAdapter != null && mBluetoothUtil != null &&
                mBluetoothUtil.getState() == BluetoothUtil.STATE_CONNECTED &&
                !TextUtils.isEmpty(PrefUtil.get("device_address", ""));
    }

    /**
     * Every print method sends through here. While the helper is not connected, the bytes are
     * dropped with no error and no queue, so a print that loses its connection midway loses the
     * rest of its commands.
     */
    protected void onSendDataByte(byte[] data) {
        // only write while connected
        if (mBluetoothUtil.getState() != BluetoothUtil.STATE_CONNECTED) {
            return;
        }
        mBluetoothUtil.write(data);
    }
}
