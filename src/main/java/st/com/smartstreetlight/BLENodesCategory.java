/*
 * Drives a BLE dongle from one screen: it binds the BLE service, routes incoming packets to its
 * own handler, and sends command packets by writing to the dongle's RX characteristic. A delayed
 * runnable looks up the dongle service and characteristics into static fields of
 * BLEDeviceScanActivity 3 s after creation, and every send depends on those fields. A timer polls
 * PIR data and swaps an image when the reading changes. Network-status and mesh-status replies are
 * parsed into the application object and into static tree arrays, then another screen is opened.
 */
package st.com.smartstreetlight;

import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class BLENodesCategory extends AppCompatActivity {
	Button btnBLE_SPIRITNodes;
	public static String[][] nodearr= new String[30][30];
	/**
	 * Rows of [parent address, child address, depth as text], filled by SetTreeData; row 0 is the
	 * border node with an empty parent and depth "0".
	 */
	public static String[][] tree;
	public static String[][] key_value;
	public static CommonClass objCommon;
	public static ArrayList<String> leaf;
	public static TreeMap<Integer, String> tree1;
	/**
	 * Entry count of the last mesh-status reply after clamping, and the deepest depth found in it.
	 */
	public static int nodes, keymax;
	public static int networkcomm = 0x00;
	/**
	 * Static, so the change check in SetPIRData compares against the last reading even across new
	 * instances of this activity.
	 */
	static int iLastPIRValue = 0;
	public static String border_mac;
	ImageView imgPIRImage;
	int iTimeInterval;

	Timer defaultTimer;
	TimerTask tmDefaultTimerTask;
	/**
	 * Chooses which of the two images means "changed" in SetPIRData; the ToggleImage menu item
	 * flips it.
	 */
	boolean bRedTrue = true;
	int [] imgArrary = new int[] {R.drawable.lopan_150_0, R.drawable.lopan_150_1,R.drawable.lopan_150_2,R.drawable.lopan_150_3};
	int [] imgPeople = new int[] {R.drawable.people, R.drawable.peoplered}; 
	/**
	 * Created with the activity on the main thread, so the runnables posted here touch views on
	 * that thread.
	 */
	final Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nodelist_ble);
		btnBLE_SPIRITNodes= (Button) findViewById(R.id.btnBLE_nodespirit);
		imgPIRImage= (ImageView) findViewById(R.id.imgPIRNumber);
		
		Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
		// When the binding completes, onServiceConnected attaches mHandleBLE and initializes the
		// service, finishing the activity if that fails.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		objCommon = (CommonClass)getApplication();
		
		// Default poll period in ms, the same value the ThreeSecondPIR menu item sets.
		iTimeInterval = 3000;

		objCommon.SetBleConnected(true);

		try{
			if(objCommon.isBLEConnected()){
				Toast.makeText(this, "BLE device Connected.", Toast.LENGTH_LONG).show();
				// Replies the service receives are delivered to mHandleBLE from here on.
				BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandleBLE);
			}

			// Runs 3 s after creation. It looks up the dongle service and characteristics and
			// enables notifications on the TX characteristic. sendCommand checks the service and
			// RX characteristic for null, so pressing earlier, or without the dongle service, only
			// shows a toast.
			Runnable runnable = new Runnable() {
				public void run() {
					if(objCommon.isBLEConnected()){
						BLEDeviceScanActivity.gattService = BLEDeviceScanActivity.mBluetoothLeService.getService(BLEDeviceScanActivity.BLEAdd, BluetoothLeService.DONGLE_SERVICE);
						if (BLEDeviceScanActivity.gattService != null) {
							BLEDeviceScanActivity.RX_gattCharac = BLEDeviceScanActivity.gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);
							BLEDeviceScanActivity.TX_gattCharac = BLEDeviceScanActivity.gattService.getCharacteristic(BluetoothLeService.STDONGLE_TX_CHARACTERISTIC);
							BLEDeviceScanActivity.mBluetoothLeService.setCharacteristicNotification(BLEDeviceScanActivity.BLEAdd, BLEDeviceScanActivity.TX_gattCharac, true);
						}
					}
				}
			};
			handler.postDelayed(runnable, 3000);
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), "Issue in connection.. Try to relaunch and connect.", Toast.LENGTH_SHORT).show();
		}
		
		btnBLE_SPIRITNodes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reply is handled by the NETWORKSTATUS branch of mHandleBLE, which stores
				// node addresses and opens the node list.
				byte[] commandPacket=CommandPackets.SPIRI1_GetNetworkStatus();
				sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, commandPacket);
			}
		});
		
		
		// Cycles the button background through the four frames once a second. It reposts itself,
		// so it keeps running until onDestroy removes the handler's callbacks.
		Runnable runnableSwitch = new Runnable() {
			// Frame index; it runs 0,1,2,3 and then wraps back to 0.
			int i = 0;

			public void run() {
				btnBLE_SPIRITNodes.setBackgroundResource(imgArrary[i]); /* Background  */
				i++;
				if (i > imgArrary.length - 1) {
					i = 0;
				}
				handler.postDelayed(this, 1000);
			}
		};
		handler.postDelayed(runnableSwitch, 1000);
		// Starts PIR polling with the default 3000 ms interval.
		StartDefaultTimerToReadSensorValue();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_temp, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each interval item restarts the polling started in onCreate with the new interval.
            // A cancelled Timer cannot be reused, so StartDefaultTimerToReadSensorValue builds a
            // new one.
            case R.id.OneSecondPIR:
            	iTimeInterval = 1000;
            	if( null != defaultTimer){
            		defaultTimer.cancel();
            		defaultTimer.purge();
            		tmDefaultTimerTask.cancel();
            		StartDefaultTimerToReadSensorValue();
            	}
                break;
            case R.id.TwoSecondPIR:
                iTimeInterval = 2000;
                if( null != defaultTimer){
            		defaultTimer.cancel();
            		defaultTimer.purge();
            		tmDefaultTimerTask.cancel();
            		StartDefaultTimerToReadSensorValue();
            	}
                break;
            case R.id.ThreeSecondPIR:
            	iTimeInterval = 3000;
            	if( null != defaultTimer){
            		defaultTimer.cancel();
            		defaultTimer.purge();
            		tmDefaultTimerTask.cancel();
            		StartDefaultTimerToReadSensorValue();
            	}
                break;
            case R.id.FourSecondPIR:
            	iTimeInterval = 4000;
            	if( null != defaultTimer){
            		defaultTimer.cancel();
            		defaultTimer.purge();
            		tmDefaultTimerTask.cancel();
            		StartDefaultTimerToReadSensorValue();
            	}
                break;
            case R.id.FiveSecondPIR:
            	iTimeInterval = 5000;
            	if( null != defaultTimer){
            		defaultTimer.cancel();
            		defaultTimer.purge();
            		tmDefaultTimerTask.cancel();
            		StartDefaultTimerToReadSensorValue();
            	}
                break;
            case R.id.ToggleImage:
            	// Only later readings are affected; the image currently shown stays until the next
            	// SetPIRData call.
            	if(true == bRedTrue){
            		bRedTrue = false;
            	}else if(!bRedTrue){
            		bRedTrue = true;
            	}
                break;
            case R.id.TempScreen:
                startActivity(new Intent(BLENodesCategory.this, TempActivity.class));
                break;
            case R.id.TestScreen:
                startActivity(new Intent(BLENodesCategory.this, TestActivity.class));
                break;
            default:
                break;
        }
        // Returns false even for items handled above.
        return false;
    }
	
	
	/**
	 * This function would start Default Timer that we would keep for the APP
	 */
	private void StartDefaultTimerToReadSensorValue() {


		// A fresh Timer is built on each call; callers cancel the previous one first so that only
		// one poll loop runs.
		defaultTimer = new Timer();
		tmDefaultTimerTask = new TimerTask() {
			public void run() {

				runOnUiThread(new Runnable() {
					public void run() {
						ReadPIRData();
					}
				});
			}
		};
		// First read after 5 s, then every iTimeInterval ms. The task is timed on the Timer's own
		// thread and sends from the main thread, where sendCommand may show its toasts.
		defaultTimer.scheduleAtFixedRate(tmDefaultTimerTask,5000,iTimeInterval);
	}


	/**
	 * The reply is handled by the mesh-status branch of mHandleBLE, which fills the tree and opens
	 * SliderActivity.
	 */
	private void Read_SPIRI1_GetMeshNetworkStatus() {
		byte[] commandPacket=CommandPackets.SPIRI1_GetMeshNetworkStatus();
		sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, commandPacket);
	}

	/**
	 * Called on the main thread at each timer tick; the reply is decoded by SetPIRData.
	 */
	private void ReadPIRData() {
		byte[] commandPacket=CommandPackets.GetPIRData();
		sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, commandPacket);
	}

	@Override
	protected void onDestroy() {
		// Drops the frame animation and, if still pending, the delayed characteristic lookup;
		// cancelling the timer stops polling writes after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		if (defaultTimer != null)
			defaultTimer.cancel();
		unbindService(mServiceConnection);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Stops polling before the screen is left by the back key.
		if( null != defaultTimer){
    		defaultTimer.cancel();
    		defaultTimer.purge();
    		tmDefaultTimerTask.cancel();
    	}
		super.onBackPressed();
	}
	
	/**
	 * Re-attaches the BLE handler when the activity comes back to the foreground
	 */
	@Override
	protected void onRestart() {
		BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandleBLE);
		super.onRestart();
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		// Paired with onResume, so disconnect toasts appear only while this screen is in front.
		unregisterReceiver(mGattUpdateReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}


	/**
	 * Checks the static service and RX characteristic that the delayed lookup in onCreate sets,
	 * then writes the packet to bLEAdd; when either is null it shows a toast and nothing is
	 * written.
	 */
	private void sendCommand (BluetoothGattService gattService, String bLEAdd, byte[] commandPacket){
		if(BLEDeviceScanActivity.gattService != null){
		if (BLEDeviceScanActivity.RX_gattCharac != null){
			BLEDeviceScanActivity.mBluetoothLeService.writeCharacteristic(bLEAdd, BLEDeviceScanActivity.RX_gattCharac, commandPacket);
		}else{
			Toast.makeText(getApplicationContext(), "USB dongle receive data characteristic not present", Toast.LENGTH_LONG).show();
		}
	}else{
		Toast.makeText(getApplicationContext(), "Service not found.", Toast.LENGTH_LONG).show();
	}
	}
	
	
	/**
	 * Handler to handle the incoming data from BLE Device
	 */
	private final Handler mHandleBLE = new Handler() {

		@Override
		public void handleMessage(Message message) {

			// Replies carry a seven-byte header: bytes 0 to 2 pick the reply kind, byte 3 must be
			// zero, bytes 4 and 5 form a 16-bit value low byte first, and byte 6 is a node count.
			// Shorter packets are rejected before any byte is indexed.
			byte[] Rxd_packet = (byte[]) message.obj;
			if (Rxd_packet == null || Rxd_packet.length < 7) {
				Toast.makeText(BLENodesCategory.this.getApplication(), "Corrupt Response", Toast.LENGTH_SHORT).show();
				return;
			}
			CommonClass.bytArrayToHex(Rxd_packet);

			if(Rxd_packet[0]==CommandPackets.SPIRIT1 && Rxd_packet[1]==CommandPackets.ANDROID &&
					Rxd_packet[2]==CommandPackets.NETWORKSTATUS && Rxd_packet[3]==0x00)
			{
				// Example: bytes 4 and 5 of 0x0E and 0x00 give 14; after subtracting 6 that leaves
				// 8, which is above zero, so the address list is parsed.
				int temp=(Rxd_packet[4] & 0xFF)+((Rxd_packet[5] & 0xFF)<<0x08);

				temp=temp-6;

				if(temp>0)
				{
					// Parsed twice so that the alias array is a separate array; ViewAliasName
					// overwrites entries in it with database aliases while strIP keeps the raw
					// addresses.
					String[] strIP = ParseNetworkStatus(Rxd_packet);
					String[] strIPAlias = ParseNetworkStatus(Rxd_packet);
					int size=strIP.length;
					if(size!=0)
					{
						if(Rxd_packet[6]==0)
							Toast.makeText(BLENodesCategory.this.getApplication(), "No Nodes Found", Toast.LENGTH_SHORT).show();
						else
						{
							objCommon.SetIPNodes(strIP);
							objCommon.SetIPNodesAlias(strIPAlias);
							// The count is stored as a byte.
							objCommon.SetNodeNumber((byte)size);
							ViewAliasName();
							CommandPackets.SPIRI1_GetMeshNetworkStatus();
							Intent iCategory = new Intent(BLENodesCategory.this,SensorNodeListViewBLE.class);
							startActivity(iCategory);
						}
					}
					else
					{
						Toast.makeText(BLENodesCategory.this.getApplication(), "No Nodes Found", Toast.LENGTH_SHORT).show();
					}
				}

			}else if(Rxd_packet[0]==CommandPackets.SPIRIT1 && Rxd_packet[1]==CommandPackets.ANDROID &&
					Rxd_packet[2]==CommandPackets.GET_PIR_DATA && Rxd_packet[3]==0x00){

				SetPIRData(Rxd_packet);

			} else if(Rxd_packet[0]==CommandPackets.SPIRIT1 && Rxd_packet[1]==CommandPackets.ANDROID &&
					Rxd_packet[2]==CommandPackets.GET_MESH_NETWORK_STATUS && Rxd_packet[3]==0x00)
			{

				// A zero count in byte 6 means no nodes; otherwise the tree is rebuilt before
				// SliderActivity starts.
				if(Rxd_packet[6]==0)
					Toast.makeText(BLENodesCategory.this.getApplication(), "No Nodes Found", Toast.LENGTH_SHORT).show();
				else
				{
					SetTreeData(Rxd_packet);
					Intent iCategory = new Intent(BLENodesCategory.this,SliderActivity.class);
					startActivity(iCategory);
				}
			} else {
				
				Toast.makeText(BLENodesCategory.this.getApplication(), "Corrupt Response", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Each entry takes 16 bytes from index 7: an 8-byte parent address, then an 8-byte child
	 * address. Entry i is stored in row i+1, and row 0 holds the border node.
	 */
	public void SetTreeData(byte[] tretdata) {
		int x;
		keymax=0;
		// Turns the signed byte into 0 to 255, for example -1 + 256 = 255.
		if (tretdata[6] < 0)
			nodes = Integer.parseInt(String.format("%d", (tretdata[6] + 255 + 1) ));

		else
			nodes = Integer.parseInt(String.format("%d", (tretdata[6]) ));

		// Caps the count at the number of whole entries present, for example a 39-byte packet
		// gives (39-7)/16 = 2 entries at most.
		nodes = Math.min(nodes, Math.max(0, (tretdata.length - 7) / 16));

		// With zero entries the single row stays all null and border_mac keeps its earlier value.
		tree = new String[nodes + 1][3];
		tree1 = new TreeMap<Integer, String>();


		String macp = "";

		for (int i = 0; i < nodes; i++) {
			// Entry i starts at 7 + 16*i; aa runs through the parent bytes and then straight on
			// through the child bytes.
			int aa = (i * 16) + 7;
			macp = "";
			for (int j = 0; j < 8; j++, aa++) {


				if (tretdata[aa] < 0) {
					x = tretdata[aa] + 255 + 1;

				} else {
					x = tretdata[aa];

				}
				// Each byte becomes two upper-case hex digits joined with colons, so 8 bytes give
				// a 23-character text such as 00:80:E1:...
				macp = macp + String.format("%02X", x);
				if (j < 7) {
					macp += ":";
				}
			}
			String mac = macp;
			macp = "";
			for (int k = 0; k < 8; k++, aa++) {
				if (tretdata[aa] < 0) {
					x = tretdata[aa] + 255 + 1;

				} else {
					x = tretdata[aa];
				}
				macp = macp + String.format("%02X", x);
				if (k < 7) {
					macp += ":";
				}
			}
			String mac2 = macp;
			// The first entry's parent becomes the border at depth 0, so entries whose parent is
			// the border get depth 1.
			if (i == 0) {
				border_mac = mac;
				tree[i][0] = "";
				tree[i][1] = mac;
				tree[i][2] = "0";
			}
			tree[i + 1][0] = mac;
			tree[i + 1][1] = mac2;

			// Depth is found by scanning earlier rows for one whose column 1 matches this entry's
			// column 0, then adding one. An entry whose match comes later, or has no depth itself,
			// keeps a null depth. keymax ends as the deepest level seen.
			for (int m = 0; m < i + 1; m++) {
				// Example with border B and entries (B,C) and then (C,D): row 0 is [,B,0]; row 1
				// is [B,C] and matches row 0, giving depth 1; row 2 is [C,D] and matches row 1,
				// giving depth 2; keymax ends at 2.
				if (tree[m][1].equals(mac) && tree[m][2] != null) {
					tree[i + 1][2] = "" + (Integer.parseInt(tree[m][2].trim()) + 1);
					keymax = Math.max(keymax, Integer.parseInt(tree[m][2].trim()) + 1);
					break;
				}
			}
		}

	}

	/**
	 * Reads bytes 6 to 9 as one big-endian 32-bit value with each byte taken unsigned, so 00 00 01
	 * 2C gives 300. A first byte of 0x80 or more overflows to a negative int, which still works
	 * for the equality check below.
	 */
	public void SetPIRData(byte[] bufftrx ){
		
		if (bufftrx == null || bufftrx.length < 10) {
			return;
		}
		int iPIRResult = 0;
		int temp_read = 0;
		temp_read = bufftrx[6];
																		
		if (temp_read < 0) {
			iPIRResult = (temp_read + 255 + 1) << 24;
		} else {
			iPIRResult = temp_read << 24;
		}
		
		temp_read = bufftrx[7];
		
		if (temp_read < 0) {
			iPIRResult = iPIRResult + ((temp_read + 255 + 1) << 16);
		} else {
			iPIRResult = iPIRResult + (temp_read << 16);
		}
		temp_read = bufftrx[8];
		
		if (temp_read < 0) {
			iPIRResult = iPIRResult + ((temp_read + 255 + 1) << 8);
		} else {
			iPIRResult = iPIRResult + (temp_read << 8);
		}
		temp_read = bufftrx[9];
		
		if (temp_read < 0) {
			iPIRResult = iPIRResult + (temp_read + 255 + 1);
		} else {
			iPIRResult = iPIRResult + (temp_read);
		}
		
		// A changed reading shows red when bRedTrue is set and green otherwise; an unchanged
		// reading shows the other image.
		if (iLastPIRValue != iPIRResult) {
			if(bRedTrue){
				imgPIRImage.setImageResource(R.drawable.peoplered);
			}else{
				imgPIRImage.setImageResource(R.drawable.peoplegreen);
			}
			iLastPIRValue = iPIRResult;
		} else {
			if(bRedTrue){
				imgPIRImage.setImageResource(R.drawable.peoplegreen);
			}else{
				imgPIRImage.setImageResource(R.drawable.peoplered);
			}
		}
	}

	
	/**
	 * Creates ServiceConnection (mServiceConnection) 
	 * and provides call back when the bluetooth service is binded and unbinded
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {

			// Attaches the handler again once the binding is live, so replies reach this screen.
			BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandleBLE);
			if (!BLEDeviceScanActivity.mBluetoothLeService.initialize()) {
				finish();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clears the shared service reference that every send and handler call goes through.
			BLEDeviceScanActivity.mBluetoothLeService = null;
		}

	};
	/**
	 * This broadcast receiver is responsible to listen to events of Bluetooth Service
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Only the disconnect action leads to a visible result; the extras read here are not
			// stored.
			if ("com.st.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				intent.getStringExtra("ADDRESS");
				intent.getStringExtra("com.st.bluetooth.le.ACTION_DATA_AVAILABLE");
			}
			if ("com.st.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				Toast.makeText(getApplication(),"Disconnected.",Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Intent Filtres send by, Bluetooth service
	 * 
	 * @return IntentFilter specifying different actions of event.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Lists five service actions; the receiver acts only on data-available and disconnected.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.st.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_DATA_WRITE");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
	

	/**
	 * Entries are 8 bytes each from index 7. A packet whose header does not match gives an empty
	 * array, and an exception gives null.
	 */
	public String[] ParseNetworkStatus(byte[] rxdpackt)
	{
		try
		{
			String addr="";
			String[] strIP=new String[0];
			if(rxdpackt[0]==CommandPackets.SPIRIT1 && rxdpackt[1]==CommandPackets.ANDROID &&
					rxdpackt[2]==CommandPackets.NETWORKSTATUS)
			{

				// Byte 6 is read signed here, so counts of 128 to 255 clamp to zero entries; the
				// count is also capped at the whole 8-byte entries present.
				int nodes = rxdpackt[6];
				nodes = Math.max(0, Math.min(nodes, (rxdpackt.length - 7) / 8));

				strIP=new String[nodes];
				int icount = 0;
				int idx = 7;
				for(int i = 0; i < nodes; i++)
				{
					String res = "";
					addr = "";
					for(int j = 0; j < 8; j++, idx++)
					{
						// Formatting a Byte with %X adds 256 to negative values, so -1 prints as
						// FF without an explicit conversion.
						res = String.format("%02X", rxdpackt[idx]);
						addr += res;
						if (j != 7)
						{
							addr+=":";
						}
					}
					strIP[icount] = addr;
					icount++;
				}
			}
			return strIP;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Walks every row of the IoT table, taking column 1 as an address and column 2 as an alias;
	 * any node whose address matches, ignoring case, takes that alias, and a later row wins over
	 * an earlier one. Any exception is swallowed, which leaves the stored aliases as they were.
	 */
	private void ViewAliasName() {
		try
		{
			Cursor IoTCursor = MainActivity.IoTDatabase.rawQuery("SELECT * from  IoT", null);
			int  count= IoTCursor.getCount();
			String strdbIP="";
			String strdbAlias="";
			String[] strIP = objCommon.GetIPNodes();
			String[] strAlias = objCommon.GetIPAliasNodes();
			byte totalnodes = objCommon.GetNodeNumber();
			// Called before the count check so that the cursor is on the first row when the loop
			// starts.
			IoTCursor.moveToFirst();
			if(count>0)
			{
				do
				{
					IoTCursor.getString(0);
					strdbIP= IoTCursor.getString(1);
					strdbAlias= IoTCursor.getString(2);
					for (int i = 0; i<totalnodes; i++)
					{
						if(strIP[i].equalsIgnoreCase(strdbIP))
						{
							strAlias[i] = strdbAlias;
						}
					}
				} while(IoTCursor.moveToNext());
			}
			IoTCursor.close();
			// Stores the updated alias array back in the application object, where the node list
			// screen can read it.
			objCommon.SetIPNodesAlias(strAlias);
		}
		catch(Exception e)
		{
			
		}
	}
	
}
