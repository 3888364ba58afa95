/*
 * Shows the sensor nodes held by the shared application object in a list, lets the user pick one
 * by tap or name it by long press, and refreshes the list over Bluetooth. A refresh sends a
 * network status request, and the handler registered with the Bluetooth service parses the reply
 * into colon-separated hex addresses. Those addresses are stored in the application object and the
 * list adapter is rebuilt. A long press records the node's address and opens an alias dialog. Its
 * submit callback inserts or updates the name in the IoT table, then copies stored names into the
 * alias array for matching addresses.
 */
package st.com.smartstreetlight;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

public class SensorNodeListView extends Activity implements
		WiFiConnectDialog.onSubmitListener {

	ImageButton imgTarget;
	ListView lv;
	String strSelectedNode;
	static boolean blongClick;
	CommonClass objCommonSensorNode;

	// Message types sent by the Bluetooth service handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * The handler below switches on these codes; MESSAGE_DEVICE_NAME and MESSAGE_TOAST have no
	 * case there, so such messages fall through without effect.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nodelist);
		// Get Global class object
		objCommonSensorNode = (CommonClass) getApplication();

		lv = (ListView) findViewById(R.id.lvWiFiAccessPoint);

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Returning true consumes the long press, so the plain item click listener does
				// not also fire for the same touch.
				blongClick = onLongListItemClick(lv, v, position, id);
				return blongClick;
			}

		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				onListItemClick(lv, v, position, id);

			}

		});

		// The alias array is passed first, as in the alias view chosen from the menu; the IP-only
		// view passes the same two arrays in the opposite order.
		CustomListViewAdapter objAdapter = new CustomListViewAdapter(this,
				objCommonSensorNode.GetIPAliasNodes(), objCommonSensorNode.GetIPNodes());

		lv.setAdapter(objAdapter);
		// Registered here and again before each refresh request, so network status replies are
		// delivered to this activity's handler.
		MainActivity.mBluetoothService.SetHandler(mHandlerRefreshSensorList);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {

		// click event: remember the selected node

		String item = (String) l.getAdapter().getItem(position);

		// The list position is narrowed to a byte, so positions above 127 wrap, for example 130
		// becomes -126.
		objCommonSensorNode.SetSelectedNode((byte) position);

	}

	protected boolean onLongListItemClick(ListView l, View v, int position,
			long id) {

		// long click event
		SetAliasNameforIP();
		// The address is looked up by list position, which relies on rows being in the same order
		// as the GetIPNodes array.
		strSelectedNode=objCommonSensorNode.GetIPNodes()[position];
		return true;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.refresh, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.RefreshList: {
			RefreshSensorNodeList();
			break;
		}

		case R.id.ViewAlias: {
			PopulateListViewAliasName();
			break;

		}
		case R.id.ViewIPOnly: {
			PopulateListView();
			break;

		}
		case R.id.HumidityThresholds: {
			startActivity(new Intent(SensorNodeListView.this, SensorHumidity.class));
			break;

		}
		case R.id.HomeAutomation: {
			startActivity(new Intent(SensorNodeListView.this, HomeAutomation.class));
			break;

		}
		}

		return false;

	}

	private void AllOnNode() {
		// Get the message bytes and tell the Bluetooth service to write
		byte[] message;

		// Addressed to the first stored node with a zero first argument; an empty node array
		// raises ArrayIndexOutOfBoundsException here.
		message = CommandPackets.All_Node_On((byte) 00,objCommonSensorNode.GetIPNodes()[0]);
		sendMessageToBlueTooth(message);

	}

	private void AllOffNode() {
		byte[] message;

		message = CommandPackets.All_Node_Off((byte) 00,objCommonSensorNode.GetIPNodes()[0]);
		sendMessageToBlueTooth(message);

	}

	private void RefreshSensorNodeList() {

		// Get the message bytes and tell the Bluetooth service to write
		byte[] send;
		send = CommandPackets.SPIRI1_GetNetworkStatus();
		MainActivity.mBluetoothService.SetHandler(mHandlerRefreshSensorList);
		sendMessageToBlueTooth(send);

	}

	private void SetAliasNameforIP() {
		
		AliasName dialog_alias = new AliasName();
		dialog_alias.mListener = this;
		 dialog_alias.show(getFragmentManager(), "");

	}

	private void sendMessageToBlueTooth(byte[] message) {
		// Check that we're actually connected before trying anything
		if (MainActivity.mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, "Not Connected", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Check that there's actually something to send
		if (message.length > 0) {
			MainActivity.mBluetoothService.write(message);
		}
	}

 
 	private final Handler mHandlerRefreshSensorList = new Handler() {
		// Kept on the handler instance and replaced on each valid network status reply.
		private String[] strNetworkInformation=null;
		private String[] strNetworkInformationAlias=null;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED:
					Toast.makeText(getApplicationContext(),
							"State Connected", Toast.LENGTH_SHORT).show();
					break;
				case BluetoothService.STATE_CONNECTING:
					Toast.makeText(getApplicationContext(),
							"State Connecting", Toast.LENGTH_SHORT).show();
					break;
				case BluetoothService.STATE_LISTEN:
				// Listening and idle states are both reported as "State None".
				case BluetoothService.STATE_NONE:
					Toast.makeText(getApplicationContext(), "State None",
							Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);
				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// msg.arg1 is taken as the count of valid bytes in readBuf.
				String readMessage = new String(readBuf, 0, msg.arg1);
				// Network status response header
				if (readBuf[0] == CommandPackets.SPIRIT1
						&& readBuf[1] == CommandPackets.ANDROID
						&& readBuf[2] == CommandPackets.NETWORKSTATUS
						&& readBuf[3] == 0) {
					
					// Bytes 4 and 5 form a little-endian 16-bit length, less 6; for example 0x16,
					// 0x00 gives 22 - 6 = 16, and 0x00, 0x01 gives 256 - 6 = 250.
					int device_id_len = ((readBuf[4] & 0xFF) + ((readBuf[5] & 0xFF) << 8))-6;
					if (device_id_len > 0) {

						// Parsed twice so that the alias array is a separate array object that
						// starts out holding the addresses; alias names are later written into it
						// without touching the IP array.
						strNetworkInformation = ParseNetworkStatus(readBuf);
						strNetworkInformationAlias=ParseNetworkStatus(readBuf);
						int noofdevice = strNetworkInformation.length;

						// The parsed count can be zero even when byte 6 is non-zero, if the buffer
						// is too short for one full address; then neither the list nor a toast
						// changes.
						if (noofdevice != 0) {
							
							if (readBuf[6] != 0) { // There is at least one slave.
							
							objCommonSensorNode.SetIPNodes(strNetworkInformation);
							objCommonSensorNode.SetIPNodesAlias(strNetworkInformationAlias);
							// Node counts above 127 become negative once cast to byte.
							objCommonSensorNode.SetNodeNumber((byte) noofdevice);
							
							UpdateListView();

						} else { // Zero Slaves connected
							Toast.makeText(getApplicationContext(),
									"No Nodes Found", Toast.LENGTH_SHORT)
									.show();
						}
							
							

						}
					}
				} else {
					// Shown for any read that lacks the network status header or has a non-zero
					// byte 3.
					Toast.makeText(getApplicationContext(),
							"No Nodes Found", Toast.LENGTH_SHORT)
							.show();
				}

				break;

			}
		}
	};

	private void UpdateListView() {
		
		CustomListViewAdapter objAdapter = new CustomListViewAdapter(this,
				objCommonSensorNode.GetIPAliasNodes(), objCommonSensorNode.GetIPNodes());

		lv.setAdapter(objAdapter);
		
	}

	private String[] ParseNetworkStatus(byte[] readBuf) {
		// Stays empty when the buffer is 6 bytes or shorter or the header does not match.
		String[] strSlaveAddresses = {};
		if (readBuf.length > 6
				&& readBuf[0] == CommandPackets.SPIRIT1
				&& readBuf[1] == CommandPackets.ANDROID
				&& readBuf[2] == CommandPackets.NETWORKSTATUS) {
			int NoOfSlaves = readBuf[6] & 0xFF;
			// Only as many addresses as the buffer actually holds
			int available = (readBuf.length - 7) / 8;
			if (NoOfSlaves > available) {
				NoOfSlaves = available;
			}
			strSlaveAddresses = new String[NoOfSlaves];
			int startindex = 7;
			for (int i = 0; i < NoOfSlaves; i++) {
				String strSlaveAddress = "";
				String str = "";
				for (int j = 0; j < 8; j++) {
					// For a negative byte, %02X prints the unsigned value, so -85 becomes "AB";
					// each address comes out as 8 upper-case pairs joined by colons, 23
					// characters.
					str = String.format("%02X", readBuf[startindex++]);
					strSlaveAddress += str;
					// Append colon after each byte except last
					if (j !=7) {
						strSlaveAddress += ":";
					}
				}
				strSlaveAddresses[i] = strSlaveAddress;
			}

		}
		return strSlaveAddresses;
	}
	
	private void PopulateListView() {
		objCommonSensorNode = (CommonClass) getApplication();
		CustomListViewAdapter objAdapter = new CustomListViewAdapter(this,
				objCommonSensorNode.GetIPNodes(), objCommonSensorNode.GetIPAliasNodes());

		lv.setAdapter(objAdapter);
		
	}

	private void PopulateListViewAliasName() {
		objCommonSensorNode = (CommonClass) getApplication();
		CustomListViewAdapter objAdapter = new CustomListViewAdapter(this,
				objCommonSensorNode.GetIPAliasNodes(),objCommonSensorNode.GetIPNodes());

		lv.setAdapter(objAdapter);
		
	}
	
	@Override
	public void setOnSubmitListener(String arg) {
		   // Checks whether the selected address already has a row, then inserts or updates;
		   // values are bound through placeholders rather than joined into the SQL.
		   String query="SELECT _id, IPAddress FROM IoT where  IPAddress=?";
		   Cursor found=MainActivity.IoTDatabase.rawQuery(query,new String[] { strSelectedNode });
		   int count=found.getCount();
		   found.close();
		   
		   try{   
		   if(count==0){
			   MainActivity.IoTDatabase.execSQL("INSERT INTO IoT(IPAddress,Name)VALUES(?,?)", new Object[] { strSelectedNode, arg });
		   }else{
			   
			   MainActivity.IoTDatabase.execSQL("UPDATE IoT SET Name=? where IPAddress=?", new Object[] { arg, strSelectedNode });
			   
		   }
		   }catch(Exception e)
		   {
			   
		   }  
		   
		UpdateAliasName();   
		   
		   
	}

	private void UpdateAliasName() {

		  Cursor cursor;
		   String queryAllMktDetails="SELECT * from  IoT";
		  // Columns are read by index 0, 1 and 2, which relies on the IoT table's column order
		  // being _id, IPAddress, Name.
		  cursor = MainActivity.IoTDatabase.rawQuery(queryAllMktDetails, null);
		  int cur_size=cursor.getCount();
		  
		  String[] ip=objCommonSensorNode.GetIPNodes();
		  String[] alias=objCommonSensorNode.GetIPAliasNodes();
		  byte noofdevice=objCommonSensorNode.GetNodeNumber();
		  
		  cursor.moveToFirst();
		  do{
			  
			 String strId=cursor.getString(0);
			 String strSenNodeAddrVal=cursor.getString(1);
			 String strName=cursor.getString(2);
			
			 // A negative byte count from more than 127 nodes makes this loop run zero times.
			 for(int i=0;i<noofdevice;i++){
				 
				 // Matching ignores case, so a stored lower-case address still matches the
				 // upper-case hex produced by ParseNetworkStatus.
				 if(ip[i].equalsIgnoreCase(strSenNodeAddrVal)){
					 
					 alias[i]=strName;
				 }
				 
				 
				 
			 } 
			 
		  }while(cursor.moveToNext());
		  cursor.close();
		  
		  // The alias array, with names written in for matching addresses, is handed back to the
		  // application object; the list on screen is not rebuilt here.
		  objCommonSensorNode.SetIPNodesAlias(alias);
		   
		  
	}
	
}
