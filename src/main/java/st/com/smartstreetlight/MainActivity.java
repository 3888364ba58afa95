/*
 * Opens or creates the alias database and its table, creates the shared classic link with this
 * screen's handler, and asks for Bluetooth permissions when they are missing. Each onResume takes
 * back the link's handler and refills the list of paired devices; tapping a row connects to that
 * device's address. The handler shows the link state and starts NodesCategory when the state turns
 * to connected, and the BLE button opens the scan screen.
 */
package st.com.smartstreetlight;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Launcher. Opens the alias database and the classic Bluetooth link that the classic screens
 * share; offers the BLE scan and the paired gateways, and opens NodesCategory once connected.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Static so the other screens reach the database and the link without having them passed; both
	 * are replaced each time this screen is created.
	 */
	public static SQLiteDatabase IoTDatabase;
	public static BluetoothService mBluetoothService;

	static final String[] BLUETOOTH_PERMISSIONS = { Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION };

	TextView tvConnectionState;
	Button btnBLEScan;
	ListView lvPairedDevices;
	ArrayAdapter<String> mPairedDevicesAdapter;

	/**
	 * Only state changes are handled, so READ and WRITE messages that reach this handler are
	 * ignored.
	 */
	private final Handler mHandlerMain = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != BluetoothService.MESSAGE_STATE_CHANGE) {
				return;
			}
			switch (msg.arg1) {
			case BluetoothService.STATE_CONNECTED:
				tvConnectionState.setText("Connected");
				// Each report of STATE_CONNECTED starts a new NodesCategory.
				startActivity(new Intent(MainActivity.this, NodesCategory.class));
				break;
			case BluetoothService.STATE_CONNECTING:
				tvConnectionState.setText("Connecting...");
				break;
			// STATE_NONE and STATE_LISTEN both show Not Connected.
			default:
				tvConnectionState.setText("Not Connected");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tvConnectionState = (TextView) findViewById(R.id.tvConnectionState);
		btnBLEScan = (Button) findViewById(R.id.btnBLEScan);
		lvPairedDevices = (ListView) findViewById(R.id.lvPairedDevices);

		IoTDatabase = openOrCreateDatabase("IoT", MODE_PRIVATE, null);
		// IF NOT EXISTS lets this run on every start without error; each row pairs an IP address
		// with a name.
		IoTDatabase.execSQL("CREATE TABLE IF NOT EXISTS IoT(_id INTEGER PRIMARY KEY AUTOINCREMENT, IPAddress TEXT, Name TEXT)");
		// A new link replaces any earlier one each time this screen is created.
		mBluetoothService = new BluetoothService(mHandlerMain);

		if (!hasBluetoothPermission()) {
			// No result callback is handled here; the next onResume checks the permission again
			// before listing devices.
			requestPermissions(BLUETOOTH_PERMISSIONS, 1);
		}

		btnBLEScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, BLEDeviceScanActivity.class));
			}
		});

		mPairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout);
		lvPairedDevices.setAdapter(mPairedDevicesAdapter);
		lvPairedDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row ends with the device's 17-character address.
				String strRow = mPairedDevicesAdapter.getItem(position);
				// Taking the tail keeps the address correct whatever the name holds. Example:
				// "Lamp\n00:11:22:33:44:55" gives "00:11:22:33:44:55".
				String strAddress = strRow.substring(strRow.length() - 17);
				mBluetoothService.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(strAddress));
			}
		});
	}

	private boolean hasBluetoothPermission() {
		// Below API 31 these runtime permissions do not exist, so the check passes; from API 31
		// on, only BLUETOOTH_CONNECT is checked.
		return Build.VERSION.SDK_INT < 31
				|| checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Screens opened from here take over the link's handler; taking it back here restores the
		// state display when the user returns.
		mBluetoothService.SetHandler(mHandlerMain);
		// Cleared first so that returning to the screen does not duplicate rows.
		mPairedDevicesAdapter.clear();
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || !hasBluetoothPermission()) {
			tvConnectionState.setText("Bluetooth is off");
			return;
		}
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
			mPairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	}
}
