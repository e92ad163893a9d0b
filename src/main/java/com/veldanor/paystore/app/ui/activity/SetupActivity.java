/*
 * Runs the Bluetooth printer setup screen. On creation it asks for the manifest permissions (from
 * API 23), makes sure the adapter is on, then onInitApp either jumps to HomeActivity for a saved
 * printer or starts discovery. Discovery results reach DeviceFragment through mDeviceReceiver,
 * which is registered only between onResume and onPause. onConnect hands the chosen device to
 * BluetoothUtil, and BluetoothUtil reports progress back through mConnectHandler. On success the
 * handler saves the printer in PrefUtil, posts DeviceConnectedEvent and offers a test print
 * through onDeviceTest and onSendDataByte.
 */
package com.veldanor.paystore.app.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.veldanor.paystore.app.R;
import com.veldanor.paystore.app.command.Command;
import com.veldanor.paystore.app.event.DeviceConnectedEvent;
import com.veldanor.paystore.app.model.DeviceModel;
import com.veldanor.paystore.app.ui.base.BaseActivity;
import com.veldanor.paystore.app.ui.fragment.DeviceFragment;
import com.veldanor.paystore.app.util.BluetoothUtil;
import com.veldanor.paystore.app.util.PrefUtil;
import com.mikepenz.materialize.MaterializeBuilder;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class SetupActivity extends BaseActivity {

	/**
	 * Intent extra key whose presence alone is checked. When present, setup stays on screen even
	 * with a saved printer: it reconnects to that printer and starts a new scan, and it scans
	 * again once a connection succeeds.
	 */
	public static final String AUTO_LOGIN = "auto_login";

	@BindView(R.id.header_view)
	RelativeLayout mHeaderView;
	@BindView(R.id.title_view)
	TextView mTitleView;
	@BindView(R.id.scan_view)
	Button mScanView;
	@BindView(R.id.progress_view)
	ProgressWheel mProgressView;

	/**
	 * Cached default adapter, filled by onScan or initBleAdapter and null where the device has no
	 * Bluetooth; getPairedDevice dereferences it, so it must be set before that call.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Device of the latest onConnect call; every mConnectHandler branch except the name message
	 * reads its name or address.
	 */
	private DeviceModel mDevice;

	//Fragment
	private DeviceFragment mDeviceFragment;

	/**
	 * Progress dialog of the current connect attempt; onConnect replaces it, and the handler
	 * dismisses it on connect, loss or failure.
	 */
	MaterialDialog mConnectDialog = null;
	/**
	 * Connection helper that posts its state to mConnectHandler. It is created in onInitApp or
	 * lazily in onConnect, stopped in onPause and onBackPressed, and set to null when a disconnect
	 * is confirmed.
	 */
	private BluetoothUtil mBluetoothUtil;

	@SuppressLint("HandlerLeak")
	private final Handler mConnectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 4: // device name
					Timber.e("Message: %s", msg.getData().getString("device_name"));
					break;
				case 1: // state change
					// arg1 carries the new BluetoothUtil state; states other than connected and
					// connecting fall through unhandled.
					switch (msg.arg1) {
						case BluetoothUtil.STATE_CONNECTED:
							if (mConnectDialog != null) {
								if (mConnectDialog.isShowing()) mConnectDialog.dismiss();
							}
							// Saving both values makes a later onInitApp find a non-empty address
							// and name and skip straight to HomeActivity.
							PrefUtil.save("device_name", mDevice.getName());
							PrefUtil.save("device_address", mDevice.getAddress());
							EventBus.getDefault().post(new DeviceConnectedEvent(mDevice.getAddress()));
							// Non-cancelable, so the user must pick OK or the test print; the test
							// button sends the init command and a sample receipt over the new
							// connection.
							new MaterialDialog.Builder(SetupActivity.this)
									.content(getString(R.string.connected_to, mDevice.getName()))
									.positiveText(R.string.button_ok)
									.onPositive(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										}
									})
									.negativeText(R.string.button_test)
									.onNegative(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
											onDeviceTest(mDevice.getAddress());
										}
									})
									.cancelable(false)
									.show();
							if (getIntent() != null && getIntent().hasExtra(AUTO_LOGIN)) {
								onScan();
							}
							break;
						case BluetoothUtil.STATE_CONNECTING:
							Timber.e("Connecting: %s", mDevice);
							break;
					}
					break;
				case 6: // bluetooth connection was lost
					Timber.e("Bluetooth connection was lost.");
					Toast.makeText(SetupActivity.this, "Connection lost: " + mDevice.getName(), Toast.LENGTH_SHORT).show();
					if (mConnectDialog != null && mConnectDialog.isShowing()) {
						mConnectDialog.dismiss();
					}
					break;
				case 7: // unable to connect
					Timber.e("Unable to connect to %s", mDevice);
					if (mConnectDialog != null && mConnectDialog.isShowing()) {
						mConnectDialog.dismiss();
					}
					Toast.makeText(SetupActivity.this, "Unable to connect to device: " + mDevice.getName(), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	protected Integer getLayoutId() {
		return R.layout.activity_setup;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new MaterializeBuilder().withActivity(this).build();

		// Runtime permissions exist only from API 23 (M); earlier versions go straight to
		// Bluetooth setup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			onRequestPermission();
		} else {
			onInitBluetooth();
		}

		mScanView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the previous results before rescanning so devices found again are not
				// listed twice.
				if(mDeviceFragment !=null) {
					mDeviceFragment.onCleanAdapter();
				}
				onScan();
			}
		});
	}

	/**
	 * ACTION_FOUND feeds new devices to the fragment, and DISCOVERY_FINISHED hides the spinner;
	 * both arrive only while the activity is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mDeviceReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen also cancels discovery and stops BluetoothUtil, so no scan or
		// connection runs while the activity is paused.
		this.unregisterReceiver(mDeviceReceiver);
		mProgressView.setVisibility(View.INVISIBLE);
		if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		if (mBluetoothUtil != null) {
			mBluetoothUtil.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@OnClick(R.id.button_back)
	public void onButtonBackClick() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		if (mBluetoothUtil != null) {
			mBluetoothUtil.stop();
		}
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP with NEW_TASK brings back an existing HomeActivity instead of stacking a new
		// one, and finish removes this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Picks one of three paths. With AUTO_LOGIN it shows the header, reconnects to a saved address
	 * if there is one, and scans. With a saved address and name it leaves for HomeActivity.
	 * Otherwise it shows the header and scans.
	 */
	private void onInitApp() {

		mBluetoothUtil = new BluetoothUtil(this, mConnectHandler);

		if (getIntent() != null && getIntent().hasExtra(AUTO_LOGIN)) {
			mHeaderView.setVisibility(View.VISIBLE);
			mTitleView.setText("Printer setup");
			if (!TextUtils.isEmpty(PrefUtil.get("device_address", ""))) {
				// The name falls back to "Unknown" when only the address was stored.
				onConnect(new DeviceModel(PrefUtil.get("device_name", "Unknown"), PrefUtil.get("device_address", "")));
			}
			onScan();
		} else if (!TextUtils.isEmpty(PrefUtil.get("device_address", "")) && !TextUtils.isEmpty(PrefUtil.get("device_name", ""))) {
			startActivity(new Intent(this, HomeActivity.class));
			finish();
		} else {
			mHeaderView.setVisibility(View.VISIBLE);
			mTitleView.setText("Printer setup");
			onScan();
		}
	}

	/**
	 * Starts a fresh discovery pass. DeviceFragment is created once and tagged, and after
	 * recreation the instance found by tag is reused, so results always go to the fragment on
	 * screen.
	 */
	private void onScan() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			finish();
			if (mBluetoothAdapter == null) {
				return;
			}
		}
		// A running discovery is cancelled so that startDiscovery below begins a new pass.
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		mProgressView.setVisibility(View.VISIBLE);

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(DeviceFragment.tag());

		if (fragment == null) {
			mDeviceFragment = DeviceFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, mDeviceFragment, DeviceFragment.tag())
					.commit();
		} else {
			if (fragment instanceof DeviceFragment) {
				mDeviceFragment = (DeviceFragment) fragment;
			}
		}

		// Results arrive asynchronously through mDeviceReceiver, not from this call.
		mBluetoothAdapter.startDiscovery();
	}

	/**
	 * Fills mBluetoothAdapter when missing and asks an off adapter to switch on; the activity
	 * finishes when the device has no adapter.
	 */
	private void initBleAdapter() {

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (mBluetoothAdapter != null) {
			// Turns Bluetooth on directly if it is currently off.
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
		} else {
			finish();
		}
	}

	/**
	 * Shows a connecting dialog, records the device, and for an address that passes
	 * checkBluetoothAddress (six colon-separated upper-case hex pairs) starts the connection. The
	 * outcome comes back only through mConnectHandler.
	 */
	public void onConnect(@NonNull final DeviceModel device) {

		if (mConnectDialog != null && mConnectDialog.isShowing()) {
			mConnectDialog.dismiss();
		}

		mConnectDialog = new MaterialDialog.Builder(this)
				.content(getString(R.string.connecting_to, device.getName()))
				.progress(true, 0)
				.show();

		// Must be set before connect is called, because mConnectHandler reads mDevice when
		// BluetoothUtil reports.
		mDevice = device;

		if (BluetoothAdapter.checkBluetoothAddress(device.getAddress()))
		{
			if (mBluetoothAdapter == null) {
				initBleAdapter();
			}
			if (mBluetoothUtil == null) {
				mBluetoothUtil = new BluetoothUtil(this, mConnectHandler);
			}
			// The connect call runs 300 ms later on the main thread, after the dialog is shown and
			// the adapter and helper exist.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					BluetoothDevice recipient = mBluetoothAdapter.getRemoteDevice(device.getAddress());
					if (recipient != null) {
						mBluetoothUtil.connect(recipient);
					} else {
						mConnectDialog.dismiss();
					}
				}
			}, 300);
		}
	}

	/**
	 * Cancel is the positive button and disconnect the red negative one. Only confirming clears
	 * the saved printer, so the next onInitApp will not skip setup. It also stops and drops
	 * BluetoothUtil, so onConnect builds a new one.
	 */
	public void onDisconnect(@NonNull DeviceModel device) {
		new MaterialDialog.Builder(this)
				.content(getString(R.string.disconnect_confirm, device.getName()))
				.positiveText(R.string.button_cancel)
				.negativeText(R.string.button_disconnect)
				.negativeColor(getResources().getColor(R.color.md_red_800))
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						PrefUtil.remove("device_address");
						PrefUtil.remove("device_name");
						if (mBluetoothUtil != null) {
							mBluetoothUtil.stop();
							mBluetoothUtil = null;
						}
					}
				})
				.show();
	}


	/**
	 * Builds models for bonded devices, marked paired, and returns an empty list when there are
	 * none.
	 */
	public List<DeviceModel> getPairedDevice() {
		List<DeviceModel> deviceList = new ArrayList<>();
		Set<BluetoothDevice> pairedDevice = mBluetoothAdapter.getBondedDevices();
		if (pairedDevice != null && pairedDevice.size() > 0) {
			for (BluetoothDevice device : pairedDevice) {
				DeviceModel model = new DeviceModel(device.getName(), device.getAddress());
				model.setPaired(true);
				// BluetoothDevice.getType exists only from API 18. Older versions get
				// DEVICE_TYPE_UNKNOWN.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					model.setType(device.getType());
				} else {
					model.setType(BluetoothDevice.DEVICE_TYPE_UNKNOWN);
				}
				Timber.e("onDeviceFound: %s", model);
				deviceList.add(model);
			}
		}

		return deviceList;
	}

	/**
	 * Waits for the adapter to reach STATE_ON after enable() was accepted, ignoring intermediate
	 * states. It then unregisters itself, so onInitApp runs once per registration.
	 */
	private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
				unregisterReceiver(this);
				onInitApp();
			}
		}
	};

	private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Keeps the spinner visible while results are still arriving.
				if (mProgressView.getVisibility() != View.VISIBLE) {
					mProgressView.setVisibility(View.VISIBLE);
				}
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped here; only unbonded ones are listed, marked as not
				// paired.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					DeviceModel model = new DeviceModel(device.getName(), device.getAddress());
					model.setPaired(false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						model.setType(device.getType());
					} else {
						model.setType(BluetoothDevice.DEVICE_TYPE_UNKNOWN);
					}
					onDeviceFound(model);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				mProgressView.setVisibility(View.INVISIBLE);
				onScanComplete();
			}
		}
	};

	/**
	 * Results that arrive before onScan has created the fragment are dropped.
	 */
	private void onDeviceFound(DeviceModel device) {
		Timber.e("onDeviceFound: %s", device);
		if(mDeviceFragment !=null) {
			mDeviceFragment.addDevice(device);
		}
	}

	private void onScanComplete() {
		Timber.e("onScanComplete");
		if(mDeviceFragment !=null) {
			mDeviceFragment.onScanComplete();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Forwarding is what makes the grant library call back the PermissionsResultAction passed
		// in onRequestPermission.
		PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
	}


	/**
	 * Requests every permission declared in the manifest, and onGranted continues to Bluetooth
	 * setup. A denied location or camera permission opens a dialog: Retry repeats this request and
	 * Deny finishes. Other denied permissions, and a null one, are ignored.
	 */
	private void onRequestPermission() {
		PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {

			@Override
			public void onGranted() {
				Timber.d("onGranted");
				onInitBluetooth();
			}

			@Override
			public void onDenied(String permission) {
				Timber.d("onDenied: %s", permission);
				if (permission == null) {
					return;
				}
				if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ||
						Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
					new MaterialDialog.Builder(SetupActivity.this)
							.title(R.string.app_name)
							.content("Application require location permission to scan bluetooth printer. Please allow to continue.")
							.positiveText("Retry")
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									onRequestPermission();
								}
							})
							.negativeText("Deny")
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									finish();
								}
							})
							.show();
				} else if (Manifest.permission.CAMERA.equals(permission)) {
					new MaterialDialog.Builder(SetupActivity.this)
							.title(R.string.app_name)
							.content("Application require camera permission to scan barcode. Please allow to continue.")
							.positiveText("Retry")
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									onRequestPermission();
								}
							})
							.negativeText("Deny")
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									finish();
								}
							})
							.show();
				}
			}
		});
	}

	/**
	 * Covers three adapter cases. Without an adapter, a dialog offers Bluetooth settings or
	 * closing. With the adapter off, enable() is tried and a refusal opens the same kind of
	 * dialog, while acceptance waits on mStateReceiver. With the adapter on, onInitApp runs at
	 * once.
	 */
	private void onInitBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				boolean enabled = bluetoothAdapter.enable();
				if (!enabled) {
					new MaterialDialog.Builder(this)
							.title(R.string.app_name)
							.content("Could not turn on Bluetooth. Please go to settings and try to turn Bluetooth on and try again.")
							.positiveText("Settings")
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// startActivity throws ActivityNotFoundException when nothing
									// handles the settings action; it is caught and logged so the
									// dialog click cannot crash the screen.
									try {
										Intent intent = new Intent();
										intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							})
							.negativeText("Cancel")
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									finish();
								}
							})
							.show();
				} else {
					// enable only begins switching on, so the app starts once the adapter is on.
					registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				}
			} else {
				onInitApp();
			}
		} else {
			new MaterialDialog.Builder(this)
					.title(R.string.app_name)
					.content("Something went wrong with bluetooth configuration. Please try to connect to printer pragmatically to continue.")
					.positiveText("Settings")
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							try {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.negativeText("Cancel")
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							finish();
						}
					})
					.show();
		}
	}


	// Code for Bluetooth Print
	public void onDeviceTest(String deviceAddress) {
		// The ESC_Init command goes first so it comes before the receipt text. Both writes are
		// dropped unless connected.
		onSendDataByte(Command.ESC_Init);
		// Fixed sample values; nothing here is read from an order.
		String receipt = "\n          RECEIPT\n\n" +
				"DEMO Sdn Bhd\n" +
				"GST Acc. : 123456789123\n\n";
		receipt += "Order No : "+"1234567891"+"\n";
		receipt += "Date : "+"2017-03-01 08:30:33"+"\n";
		receipt += "Amount Purchase : "+"MYR 30.00"+"\n";
		receipt += "GST ( "+"0.00%"+") : "+"MYR 0.00"+"\n";
		receipt += "Total Amount : "+"MYR 30.00"+"\n\n";
		receipt += "ITALKP30-iTalk Airtime Reload RM30"+"\n";
		receipt += "S.N : "+"Demo"+"\n";
		receipt += "PIN : "+"Demo"+"\n\n";
		receipt += "Thank you for your purchase"+"\n\n\n";
		try {
			// Encoded as GBK, in which the plain ASCII text above maps to the same single bytes.
			// If the charset is unavailable, the exception is only logged and no receipt is sent.
			onSendDataByte(receipt.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	protected void onSendDataByte(byte[] data) {
		// Only write while connected
		if (mBluetoothUtil.getState() != BluetoothUtil.STATE_CONNECTED) return;
		mBluetoothUtil.write(data);
	}
	// End of code for Bluetooth Print
}
