/*
 * Keeps one GATT connection per device address in a map and offers writes, notification setup and
 * service lookups keyed by that address. connect stores the link. When the link reports connected,
 * the callback broadcasts ACTION_GATT_CONNECTED and starts service discovery, and a successful
 * discovery is broadcast as ACTION_GATT_SERVICES_DISCOVERED. Every broadcast carries the device
 * address under "ADDRESS", plus the data as hex under the action's own name when there is data.
 * Callers must call initialize after binding and before connect, since connect returns false while
 * no adapter is set.
 */
package st.com.smartstreetlight;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bound service that holds the GATT links to the BLE dongles. Frames are written to the dongle's
 * RX characteristic; each notification of its TX characteristic is handed to the handler last set
 * and broadcast as ACTION_DATA_AVAILABLE.
 */
public class BluetoothLeService extends Service {

	/**
	 * Identifiers of the dongle's service and characteristics; the scan screen looks these up once
	 * discovery succeeds.
	 */
	public static final UUID DONGLE_SERVICE = UUID.fromString("0a982749-ac0b-4dcc-85c2-eb65eb35c42d");
	public static final UUID STDONGLE_RX_CHARACTERISTIC = UUID.fromString("0a982751-ac0b-4dcc-85c2-eb65eb35c42d");
	public static final UUID STDONGLE_TX_CHARACTERISTIC = UUID.fromString("0a982750-ac0b-4dcc-85c2-eb65eb35c42d");
	/**
	 * The standard client characteristic configuration descriptor, which is written to turn
	 * notifications on or off at the device.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final String ACTION_GATT_CONNECTED = "com.st.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.st.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.st.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_WRITE = "com.st.bluetooth.le.ACTION_DATA_WRITE";
	public static final String ACTION_DATA_AVAILABLE = "com.st.bluetooth.le.ACTION_DATA_AVAILABLE";

	/**
	 * The LocalBinder hands out this instance directly, so bound clients call its methods as plain
	 * method calls.
	 */
	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * GATT links keyed by device address; connecting again to an address replaces the stored link.
	 * An address never connected gives null, which every accessor turns into null or false.
	 */
	private final Map<String, BluetoothGatt> mGatts = new HashMap<String, BluetoothGatt>();
	/**
	 * Receives each TX notification; each SetHandler call replaces it, so only the screen that set
	 * it last gets frames.
	 */
	private Handler mHandler;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returns false when the device has no Bluetooth adapter.
	 */
	public boolean initialize() {
		// When the manager is missing, mBluetoothAdapter keeps its previous value, which is null
		// on the first call.
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// autoConnect is false, so the connection is attempted directly. The outcome arrives later
		// in onConnectionStateChange, so true here only means the attempt started.
		BluetoothGatt gatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		// Stored even when null, so a failed attempt leaves a null entry and later lookups fail
		// just as for an unknown address.
		mGatts.put(address, gatt);
		return gatt != null;
	}

	public List<BluetoothGattService> getListService(String address) {
		BluetoothGatt gatt = mGatts.get(address);
		return gatt == null ? null : gatt.getServices();
	}

	public BluetoothGattService getService(String address, UUID uuid) {
		BluetoothGatt gatt = mGatts.get(address);
		return gatt == null ? null : gatt.getService(uuid);
	}

	/**
	 * True when the write went out to the device.
	 */
	public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic, byte[] value) {
		BluetoothGatt gatt = mGatts.get(address);
		if (gatt == null || characteristic == null || value == null) {
			return false;
		}
		// Completion is reported later by onCharacteristicWrite, which broadcasts
		// ACTION_DATA_WRITE with the characteristic's value.
		characteristic.setValue(value);
		return gatt.writeCharacteristic(characteristic);
	}

	/**
	 * Turns notifications on or off locally and in the characteristic's configuration descriptor.
	 */
	public boolean setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
		BluetoothGatt gatt = mGatts.get(address);
		if (gatt == null || characteristic == null) {
			return false;
		}
		// This only routes notifications to the callback on the phone's side; the device sends
		// them once the descriptor write below takes effect.
		gatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		// A characteristic without the configuration descriptor returns false, even though the
		// local setting above has already changed.
		if (descriptor == null) {
			return false;
		}
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		// Returns whether the descriptor write was started; no callback here reports its result.
		return gatt.writeDescriptor(descriptor);
	}

	public void SetHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Puts the address under ADDRESS and, when data is given, its hex text under the action string
	 * used as the key.
	 */
	private void broadcastUpdate(String action, String address, byte[] data) {
		Intent intent = new Intent(action);
		intent.putExtra("ADDRESS", address);
		if (data != null) {
			intent.putExtra(action, CommonClass.bytArrayToHex(data));
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED, address, null);
				// Discovery is started on every connect, and its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED, address, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery broadcasts nothing, so the scan screen stays on its list.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress(), null);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Sent whatever the status is, carrying the value the characteristic now holds.
			broadcastUpdate(ACTION_DATA_WRITE, gatt.getDevice().getAddress(), characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Only the dongle's TX characteristic is passed on; notifications from any other
			// characteristic are ignored.
			if (!STDONGLE_TX_CHARACTERISTIC.equals(characteristic.getUuid())) {
				return;
			}
			byte[] frame = characteristic.getValue();
			// Read once into a local so that a SetHandler call on another thread cannot swap it
			// between the null check and the send.
			Handler handler = mHandler;
			if (handler != null) {
				// what carries the frame's byte count, obj the frame
				handler.obtainMessage(frame.length, frame).sendToTarget();
			}
			// Broadcast even when no handler is set.
			broadcastUpdate(ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress(), frame);
		}
	};
}
