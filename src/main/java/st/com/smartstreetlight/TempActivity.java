/*
 * Binds to BluetoothLeService and lets two buttons write byte commands to the dongle GATT service
 * of the device at BLEDeviceScanActivity.BLEAdd. The first button looks up that service and its RX
 * and TX characteristics, enables TX notifications, and writes a network-status packet through
 * sendCommand. The second button flips a two-byte on/off command and writes it through
 * sendMyCommand. The bound service is kept in a static field that onServiceConnected sets and
 * onServiceDisconnected clears, so a click that comes before the bind completes finds no service.
 * A broadcast receiver, registered only between onResume and onPause, reacts to the service's
 * disconnect and data-available broadcasts.
 */
package st.com.smartstreetlight;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class TempActivity extends Activity {
	
	/**
	 * Static, so it is shared by every instance of this activity in the process. It is null until
	 * onServiceConnected runs and again after onServiceDisconnected.
	 */
	public static BluetoothLeService mBluetoothLeService;
	
	/**
	 * Static, so the on/off toggle keeps its value when the activity is recreated. True means the
	 * next command built is the "on" byte 0x01.
	 */
	static boolean ON = true;
	private byte[] testCommand;
	
	Handler mHandler = new Handler();
	private byte[] bGetNetworkStatus;
	Button button , NFC_button;
	
	/**
	 * These three are filled in by the first button's click handler and read back from the fields
	 * by sendCommand, so that handler must assign them before it calls sendCommand.
	 */
	private BluetoothGattService gattService = null;
	private BluetoothGattCharacteristic RX_gattCharac = null;
	private BluetoothGattCharacteristic TX_gattCharac = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ble_nodes_category);
		// The bind is asynchronous: onCreate returns with mBluetoothLeService possibly still null.
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(new Intent(getApplicationContext(), BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
		button = (Button) findViewById(R.id.btnBLE_nodespirit);
		NFC_button = (Button) findViewById(R.id.btnBLE_nodenfc);
		buttonListner();
	}
	
	public void buttonListner()
	{
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// Before the bind completes, or once the service is lost, there is no service to
				// ask, and sendCommand reports the missing dongle service.
				if (mBluetoothLeService != null)
					mBluetoothLeService.getListService(BLEDeviceScanActivity.BLEAdd);

				// Without a bound service this leaves gattService null, so the block below is
				// skipped and sendCommand shows "Service not found."
				gattService = mBluetoothLeService == null ? null : mBluetoothLeService.getService(BLEDeviceScanActivity.BLEAdd, BluetoothLeService.DONGLE_SERVICE);
				if (gattService != null) {
					RX_gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);
					TX_gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_TX_CHARACTERISTIC);
					// Notifications on the TX characteristic are requested before the packet is
					// written, so subscribing comes before sending.
					mBluetoothLeService.setCharacteristicNotification(BLEDeviceScanActivity.BLEAdd, TX_gattCharac, true);
				}
				
				bGetNetworkStatus = CommandPackets.SPIRI1_GetNetworkStatus();	
				sendCommand(gattService, BLEDeviceScanActivity.BLEAdd , bGetNetworkStatus);
			}
		});
		
		NFC_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// This must run before sendMyCommand so that testCommand holds the new state. Each
				// click flips ON, which makes clicks alternate between on and off.
				SetColorCommand();
				gattService = mBluetoothLeService == null ? null : mBluetoothLeService.getService(BLEDeviceScanActivity.BLEAdd, BluetoothLeService.DONGLE_SERVICE);
				sendMyCommand(gattService, BLEDeviceScanActivity.BLEAdd , testCommand);

				
			} 
		});
		
	}
	/**
	 * Builds testCommand as {state, 50}. With ON true the first call gives {0x01, 50} and sets ON
	 * to false; the next call gives {0x00, 50} and sets ON back to true.
	 */
	public void SetColorCommand() 
	{
		testCommand = new byte[2];
		if(ON){
			testCommand[0]= 0x01;
			ON = false;
		}else{
			testCommand[0]= 0x00;
			ON = true;
		}
		testCommand[1]= 50;
	}
		
	/**
	 * Gets the RX characteristic from the service it is passed and writes only if that
	 * characteristic advertises PROPERTY_WRITE. A null service makes it do nothing and show no
	 * message.
	 */
	private void sendMyCommand(BluetoothGattService gattService, String BLEAdd , byte[] command) {
		if (gattService != null ) {
					RX_gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);
					
					// An absent characteristic yields 0, so the mask test below fails and the
					// toast is shown instead of a write. Properties that include PROPERTY_WRITE
					// (0x08) give a nonzero AND.
					final int charaProp = RX_gattCharac != null ? RX_gattCharac.getProperties() : 0;
					if ((RX_gattCharac != null) && 
						(charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
						
						mBluetoothLeService.writeCharacteristic(BLEAdd, RX_gattCharac, command);	
						
					} else {
						Toast.makeText(getApplicationContext(), "USB dongle receive data characteristic not present", Toast.LENGTH_LONG).show();
					}
				}
	}
	
	/**
	 * Relies on the gattService and RX_gattCharac fields set by the click handler, and does not check
	 * PROPERTY_WRITE before writing.
	 */
	private void sendCommand(BluetoothGattService gattService, String BLEAdd , byte[] command) {
		// this.gattService refers to the field, not the parameter of the same name. Here both hold
		// the same value because the click handler passes the field.
		if (this.gattService != null ) {
					if ((RX_gattCharac != null) ) {
						
						mBluetoothLeService.writeCharacteristic(BLEAdd, RX_gattCharac, command);	
						
					} else {
						Toast.makeText(getApplicationContext(), "USB dongle receive data characteristic not present", Toast.LENGTH_LONG).show();
					}
				}else
				{
					Toast.makeText(getApplicationContext(), "Service not found.", Toast.LENGTH_LONG).show();
				}
	}
	
	/**
	 * This handler is given to the service in onServiceConnected, so messages from the service are
	 * delivered here. It reads msg.what and then leaves the message to the default Handler
	 * handling.
	 */
	private final Handler mHandleBLE = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int packet_len = msg.what;			
			
			super.handleMessage(msg);
		}
	};
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			
			// The binder is cast to BluetoothLeService.LocalBinder to get the service instance
			// itself.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// The handler is registered before initialize, so it is already in place when
			// initialization runs.
			mBluetoothLeService.SetHandler(mHandleBLE);
			
			// If initialize fails the activity closes, and onDestroy then unbinds the connection.
			if (!mBluetoothLeService.initialize()) {
				finish();
			}
			
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBluetoothLeService = null;
		}
	};
	
	/* Handles events broadcast by BluetoothLeService. */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The action strings compared here must match those added in
			// makeGattUpdateIntentFilter. CONNECTED and SERVICES_DISCOVERED are registered but
			// fall through every branch.
			if ("com.st.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
          		Toast.makeText(getApplication(), "Disconnected.", Toast.LENGTH_SHORT).show();
			} else if ("com.st.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				
          			final String ADD = intent.getStringExtra("ADDRESS");
          			final String ADD_NODE = intent.getStringExtra("com.st.bluetooth.le.ACTION_DATA_AVAILABLE");
          			
					// Data-available broadcasts start the tree view, one screen however many arrive.
					Intent i=new Intent(TempActivity.this,BLE_SensorNode_TreeView.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
			} else if("com.st.bluetooth.le.ACTION_DATA_WRITE".equals(action))
			{
				final String ADD2 = intent.getStringExtra("com.st.bluetooth.le.ACTION_DATA_WRITE");
				
			}
			
		}
	};
    @Override
	protected void onDestroy() {
		// Balances the bindService call in onCreate.
		unbindService(mServiceConnection);
		super.onDestroy();
	}
	
    @Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay matched.
		unregisterReceiver(mGattUpdateReceiver);
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}
    private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.st.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_DATA_WRITE");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_temp, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
