/*
 * Lists BLE devices found by a scan, one row per address, and connects the bound
 * BluetoothLeService to the row tapped. The scan starts in onCreate once Bluetooth is on. The
 * service binding runs alongside it, and its connection callback fills the static service field
 * that the tap uses. When the service broadcasts that the device's services are discovered, the
 * receiver registered between onResume and onPause fills the static service and characteristic
 * fields and starts BLENodesCategory. Those statics hold the link only after that broadcast.
 */
package st.com.smartstreetlight;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for BLE dongles and connects to the one tapped. Once the dongle's service is discovered,
 * the static fields below hold the link that every BLE screen writes through.
 */
public class BLEDeviceScanActivity extends Activity {

	/**
	 * Set from the binder when the bound service connects and cleared when it disconnects; the row
	 * tap and the discovery receiver both read it.
	 */
	public static BluetoothLeService mBluetoothLeService;
	/**
	 * Address of the tapped device; it is the key into the service's GATT map in every call made
	 * through mBluetoothLeService.
	 */
	public static String BLEAdd;
	public static BluetoothGattService gattService;
	/**
	 * RX is the characteristic that frames are written to; TX is the one whose notifications carry
	 * the dongle's replies.
	 */
	public static BluetoothGattCharacteristic RX_gattCharac;
	public static BluetoothGattCharacteristic TX_gattCharac;

	ListView lvBLEDevices;
	ArrayAdapter<String> mDeviceListAdapter;
	/**
	 * Kept in the same order as the adapter's rows, so a row position indexes its address, while
	 * the row text also holds the name.
	 */
	List<String> mDeviceAddresses = new ArrayList<String>();
	BluetoothLeScanner mBluetoothLeScanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ble_device_scan);
		lvBLEDevices = (ListView) findViewById(R.id.lvBLEDevices);
		mDeviceListAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout);
		lvBLEDevices.setAdapter(mDeviceListAdapter);

		lvBLEDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stopping the scan first keeps new results from being added to the list while the
				// link is set up.
				mBluetoothLeScanner.stopScan(mScanCallback);
				BLEAdd = mDeviceAddresses.get(position);
				Toast.makeText(BLEDeviceScanActivity.this, "Connecting...", Toast.LENGTH_SHORT).show();
				mBluetoothLeService.connect(BLEAdd);
			}
		});

		// BIND_AUTO_CREATE creates the service when none is running; mBluetoothLeService is set
		// only later, in onServiceConnected.
		bindService(new Intent(getApplicationContext(), BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter, or with Bluetooth off, the screen closes without scanning.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			Toast.makeText(this, "Bluetooth is off", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mBluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		mBluetoothLeScanner.startScan(mScanCallback);
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			String address = result.getDevice().getAddress();
			// A device reported again by the scan is skipped, so each address gets exactly one
			// row.
			if (!mDeviceAddresses.contains(address)) {
				mDeviceAddresses.add(address);
				mDeviceListAdapter.add(result.getDevice().getName() + "\n" + address);
			}
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// initialize fails only when no adapter is found, and then the screen closes.
			if (!mBluetoothLeService.initialize()) {
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Once the tapped dongle's services are known, takes its RX and TX characteristics, turns on
	 * the TX notifications and opens the BLE node menu.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
				return;
			}
			// Looks up the dongle's service on the GATT link kept for BLEAdd; the result is null
			// when that link is unknown or lacks the service.
			gattService = mBluetoothLeService.getService(BLEAdd, BluetoothLeService.DONGLE_SERVICE);
			if (gattService == null) {
				Toast.makeText(getApplicationContext(), "Service not found.", Toast.LENGTH_LONG).show();
				return;
			}
			RX_gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);
			TX_gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_TX_CHARACTERISTIC);
			// Notifications are turned on for TX before the menu opens, so the dongle's replies
			// arrive as notifications.
			mBluetoothLeService.setCharacteristicNotification(BLEAdd, TX_gattCharac, true);
			startActivity(new Intent(BLEDeviceScanActivity.this, BLENodesCategory.class));
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the screen is in front, so a discovery broadcast sent while it is
		// paused is not seen here.
		registerReceiver(mGattUpdateReceiver, new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume. Unregistering a receiver that is not
		// registered throws, so the two calls must stay balanced.
		unregisterReceiver(mGattUpdateReceiver);
	}
}
