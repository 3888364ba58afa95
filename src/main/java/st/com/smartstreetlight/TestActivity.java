/*
 * Binds to BluetoothLeService, stores the bound instance in
 * BLEDeviceScanActivity.mBluetoothLeService, and shows each byte packet the service hands back as
 * a hex line in tvText1. The send button looks up the dongle service and its RX characteristic,
 * stores them in fields, and writes a network-status packet through sendCommand. The other button
 * only builds that packet. A broadcast receiver, registered between onResume and onPause, reacts
 * to disconnect and data-available broadcasts.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class TestActivity extends Activity {

	TextView tvText1, tvText2;
	Button btnSendCommnad;
	private byte[] bGetNetworkStatus;
	private byte[] testCommand;
	static boolean ON = true;
	Button btntest;
	private BluetoothGattService gattService = null;
	private BluetoothGattCharacteristic RX_gattCharac = null;
	private BluetoothGattCharacteristic TX_gattCharac = null;
	
	List<BluetoothGattService> SERVICES;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_temp);
		// Connecting replaces the static service field in BLEDeviceScanActivity, so after this
		// bind that field refers to the instance bound here.
		bindService(new Intent(getApplicationContext(), BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
		
		btnSendCommnad = (Button)findViewById(R.id.buttonSendCommand);
		btntest = (Button)findViewById(R.id.btnabc);
		tvText1 = (TextView)findViewById(R.id.textView1);
		tvText2 = (TextView)findViewById(R.id.textView2);
		tvText1.setText("");
		tvText2.setText("");
		
		btntest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// This builds the packet into bGetNetworkStatus and sends nothing.
				bGetNetworkStatus = CommandPackets.SPIRI1_GetNetworkStatus();
			}
		});
		
		btnSendCommnad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				bGetNetworkStatus = CommandPackets.SPIRI1_GetNetworkStatus();
				// Precondition: BLEDeviceScanActivity.mBluetoothLeService must be non-null when
				// the button is pressed, either from this activity's bind or from an earlier one.
				gattService = BLEDeviceScanActivity.mBluetoothLeService.getService(BLEDeviceScanActivity.BLEAdd, BluetoothLeService.DONGLE_SERVICE);
				// A null service gives a null RX characteristic, and sendCommand then shows
				// "Service not found." because it checks the service field first.
				RX_gattCharac = gattService == null ? null : gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);
				// sendCommand reads the gattService and RX_gattCharac fields and shows "Service not
				// found." when the service field is null.
				sendCommand(gattService, BLEDeviceScanActivity.BLEAdd , bGetNetworkStatus);
				
			}
		});
	}
	
	private void sendMyCommand(BluetoothGattService gattService, String BLEAdd , byte[] command) {
		if (gattService != null ) {
					RX_gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);
					
					final int charaProp = RX_gattCharac != null ? RX_gattCharac.getProperties() : 0;
					if ((RX_gattCharac != null) && 
						(charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
						
						BLEDeviceScanActivity.mBluetoothLeService.writeCharacteristic(BLEAdd, RX_gattCharac, command);		
					} else {
						Toast.makeText(getApplicationContext(), "USB dongle receive data characteristic not present", Toast.LENGTH_LONG).show();
					}
				}
	}
	
	/**
	 * Reads the gattService and RX_gattCharac fields, not the parameter named gattService. It
	 * writes only when both fields are set, and otherwise shows one of two toasts.
	 */
	private void sendCommand(BluetoothGattService gattService, String BLEAdd , byte[] command) {
		if (this.gattService != null ) {
					if ((RX_gattCharac != null) ) {
						
						BLEDeviceScanActivity.mBluetoothLeService.writeCharacteristic(BLEAdd, RX_gattCharac, command);	
						
					} else {
						Toast.makeText(getApplicationContext(), "USB dongle receive data characteristic not present", Toast.LENGTH_LONG).show();
					}
				}else
				{
					Toast.makeText(getApplicationContext(), "Service not found.", Toast.LENGTH_LONG).show();
				}
	}
	
	/**
	 * The Handler is created as the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread and may append to tvText1 directly.
	 */
	private final Handler mHandleBLE = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Precondition: the service puts a byte[] in msg.obj. Any other type makes this cast
			// throw ClassCastException.
			byte[] packetData = (byte[]) msg.obj;
			
			String STATE = CommonClass.bytArrayToHex(packetData);
			
			// Each packet is appended and followed by a newline, so tvText1 shows one hex packet
			// per line, oldest first.
			tvText1.append(STATE);
			tvText1.append("\n");
		}
	};
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			
			// This overwrites the field in BLEDeviceScanActivity, which is static and so is not
			// owned by this activity.
			BLEDeviceScanActivity.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandleBLE);
			
			if (!BLEDeviceScanActivity.mBluetoothLeService.initialize()) {
				finish();
			}
			
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears the shared field, so the send button's precondition no longer holds until the
			// service reconnects.
			BLEDeviceScanActivity.mBluetoothLeService = null;
		}
	};
	
	/* Handles events broadcast by BluetoothLeService. */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.st.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
          		Toast.makeText(getApplication(), "Disconnected.", Toast.LENGTH_SHORT).show();
			} else if ("com.st.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				
          			final String ADD = intent.getStringExtra("ADDRESS");
          			final String ADD_NODE = intent.getStringExtra("com.st.bluetooth.le.ACTION_DATA_AVAILABLE");
          			
					// Data-available broadcasts start the tree view, one screen however many arrive.
					Intent i=new Intent(TestActivity.this,BLE_SensorNode_TreeView.class);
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
		// Pairs with the registration in onResume, which keeps register and unregister calls
		// matched.
		unregisterReceiver(mGattUpdateReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}
	
	/**
	 * These action strings must stay identical to the ones compared in
	 * mGattUpdateReceiver.onReceive.
	 */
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

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
