/*
 * Lets the user choose NFC nodes, radio network nodes or general settings. It sends a request over
 * the shared Bluetooth service and opens the next screen from the reply. Button clicks write
 * command packets through sendMessageToBlueTooth, and replies come back as MESSAGE_READ to
 * mHandlerNodesCategory, which is registered with the service in onCreate and again in onRestart.
 * A network-status reply is parsed into node addresses, which are stored with their count and
 * aliases in the shared application object; aliases are then filled in from the local IoT table
 * before SensorNodeListView or SettingsView opens. A reply to the NFC request opens nfcview when
 * it matches a fixed header.
 */
package st.com.smartstreetlight;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class NodesCategory extends Activity {

	Button btnNFCNodes;
	Button btnSPIRITNodes;
	Button btnGeneralSettings;

	boolean boolSelectedNFCView = false;
	/**
	 * Chooses where a network-status reply leads: true opens SettingsView and false opens
	 * SensorNodeListView. It starts true, and only the radio-node button changes it, to false;
	 * nothing in this class sets it back to true.
	 */
	boolean boolGeneralViewSelection = true;

	byte[] bNFCDataFromTag = null;

	// Debugging
	private static final String TAG = "IoT";
	private static final boolean D = true;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	/**
	 * Handles messages posted by the Bluetooth service. Only MESSAGE_READ does anything: it
	 * compares the leading bytes of the reply against known headers, and any other reply is
	 * ignored.
	 */
	private final Handler mHandlerNodesCategory = new Handler() {
		// These are two separately parsed arrays, so writing aliases into one leaves the addresses
		// in the other unchanged.
		String strNetworkInformation[] = null;
		String strNetworkInformationAlias[] = null;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				if (D)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				break;
			case MESSAGE_WRITE:
				byte[] writeBuffer = (byte[]) msg.obj;
				String writeMessage = new String(writeBuffer);
				break;
			case MESSAGE_READ:
				byte[] readBuffer = (byte[]) msg.obj;
				String readMessage = new String(readBuffer, 0, msg.arg1);

				// Opens nfcview only when all eight leading bytes equal this fixed pattern.
				if (readBuffer[0] == CommandPackets.NFC
						&& (readBuffer[1] == CommandPackets.ANDROID)
						&& (readBuffer[2] == 2)
						&& (readBuffer[3] == 0)
						&& (readBuffer[4] == 8)
						&& (readBuffer[5] == 0)
						&& (readBuffer[6] == 0x00)
						&& (readBuffer[7] == 0x00)) {
					Intent intent = new Intent(NodesCategory.this,
							nfcview.class);
					startActivity(intent);
				}
				else if (readBuffer[0] == CommandPackets.SPIRIT1
						   && readBuffer[1] == CommandPackets.ANDROID
						   && readBuffer[2] == CommandPackets.NETWORKSTATUS
						   && readBuffer[3] == 0) {
					// Bytes 4-5 hold a little-endian total length, and subtracting 6 for bytes 0-5
					// gives the payload size; for example, 0x16 0x00 gives 22 - 6 = 16.
					int intLenPayLoad = (int) ((readBuffer[4] & 0xFF) + ((readBuffer[5] & 0xFF) << 8)) - 6;
					
					
					if (intLenPayLoad > 0) {
						strNetworkInformation = ParseNetworkStatus(readBuffer);
						strNetworkInformationAlias = ParseNetworkStatus(readBuffer);
						
						// A reply that fails to parse is passed over like an empty node list.
						int Length = strNetworkInformation == null ? 0 : strNetworkInformation.length;

						// When parsing yields no entries, because the count byte is zero or
						// parsing failed, nothing opens and no toast is shown.
						if (Length != 0) {
							
							if (readBuffer[6] != 0) {
								
								//store IP Nodes
								objCommon.SetIPNodes(strNetworkInformation);
								//Store Alias Node
								objCommon.SetIPNodesAlias(strNetworkInformationAlias);
								//Store number of nodes
								objCommon.SetNodeNumber((byte)Length);
								
								// Runs after the addresses and count are stored, because
								// ViewAliasName reads them back from objCommon.
								ViewAliasName();
								
								if (!boolGeneralViewSelection) {
									Intent intent = new Intent(NodesCategory.this, SensorNodeListView.class);
									startActivity(intent);
								}
								else {
									Intent intent = new Intent(NodesCategory.this, SettingsView.class);
									startActivity(intent);
								}
							
							}
							else {
								Toast.makeText(getApplicationContext(),
										"No Nodes Found", Toast.LENGTH_SHORT).show();
							}
						} 
					
					}
					else {
						Toast.makeText(getApplicationContext(),
								"No Nodes Found", Toast.LENGTH_SHORT).show();
					}
				

				}
				break;
			case MESSAGE_DEVICE_NAME:
				break;
			case MESSAGE_TOAST:
				break;
			}
		}
	};

	/**
	 * Shared application object, assigned in onCreate, so it is null until this activity has been
	 * created once.
	 */
	public static CommonClass objCommon;

	@Override
	protected void onCreate(Bundle arg0) {

		super.onCreate(arg0);

		setContentView(R.layout.nodes_category);

		// Registers this handler, so replies on the classic Bluetooth link are delivered to this
		// activity.
		MainActivity.mBluetoothService.SetHandler(mHandlerNodesCategory);
		
		btnNFCNodes = (Button) findViewById(R.id.btnBLE_nodenfc);
		btnSPIRITNodes = (Button) findViewById(R.id.btnBLE_nodespirit);
		btnGeneralSettings = (Button) findViewById(R.id.btngeneralsetting);

		objCommon = (CommonClass) getApplication();

		btnNFCNodes.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				byte[] bCommand = CommandPackets
						.CR95HF_ProtocolSelectCommand_ISO15693();

				sendMessageToBlueTooth(bCommand);

			}
		});

		btnSPIRITNodes.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Set before sending, so the reply handled later opens the node list rather than
				// settings.
				boolGeneralViewSelection = false;
				
				byte[] bCommandNetworkStatus = CommandPackets
						.SPIRI1_GetNetworkStatus();

				sendMessageToBlueTooth(bCommandNetworkStatus);

			}
		});

		btnGeneralSettings.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// General settings opens directly, without a network request.
				Intent intent = new Intent(NodesCategory.this,
						SettingsView.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Writes only when the service reports STATE_CONNECTED and the packet is non-empty. Otherwise,
	 * or on any exception such as a null packet, the request is dropped with no feedback to the
	 * user.
	 */
	private void sendMessageToBlueTooth(byte[] boutData) {

		try {
			if (MainActivity.mBluetoothService.getState() != BluetoothService.STATE_CONNECTED)
				return;
			else {
				if (boutData.length > 0) {
					MainActivity.mBluetoothService.write(boutData);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Returns one string per node, using the count in byte 6 and 8-byte addresses starting at byte
	 * 7. Each byte becomes two uppercase hex digits joined by colons, so bytes 01 02 03 04 05 06
	 * 07 08 give "01:02:03:04:05:06:07:08". A non-matching header gives an empty array. A short
	 * buffer, or a count above 127 (negative as a Java byte), throws inside and returns null.
	 */
	public String[] ParseNetworkStatus(byte[] Network) {

		String strNetworkAddress[] = null;
		
		try {

			int Index = 0, i = 0, z = 0;
			strNetworkAddress = new String[0];

			if (Network[0] == CommandPackets.SPIRIT1
					&& Network[1] == CommandPackets.ANDROID
					&& Network[2] == CommandPackets.NETWORKSTATUS) {
				byte bNumberOfNodes = Network[6];

				strNetworkAddress = new String[bNumberOfNodes];
				Index = 7;
				
				for (int k = 0; k < bNumberOfNodes; k++) {

					String strIPAddress = "";
					String strMACAddress = "";
					for (i = 0; i < 8; i++) {

						strIPAddress += String.format("%02X", Network[Index]);
						strMACAddress += String.format("%02X", Network[Index]);
						z = i + 1;
						if (z != 8) {
							strIPAddress += ":";
						}

						Index++;
					}

					strNetworkAddress[k] = strIPAddress;
				}
			}
			
		} catch (Exception e) {
			strNetworkAddress = null;
		}
		
		return strNetworkAddress;
		
	}
	
	/**
	 * Replaces a node's alias with the name stored in the IoT table when column 1 matches the
	 * node's address, ignoring case; nodes without a matching row keep their address as the alias.
	 * Columns are read by position, so the table's column order matters. Any exception ends the
	 * lookup silently and skips the final store.
	 */
	private void ViewAliasName() {

		final int In_IPAddress = 1;
		final int In_IPAlias = 2;
		
		try {
			
			Cursor Irdr = MainActivity.IoTDatabase
					.rawQuery("SELECT * from  IoT", null);
			int rowcount = Irdr.getCount();

			String strIPNodes[] = objCommon.GetIPNodes();
			String strIPNodesAlias[] = objCommon.GetIPAliasNodes();

			byte bNode = objCommon.GetNodeNumber();

			// With zero rows the do-while is skipped entirely; otherwise it starts on the first
			// row.
			Irdr.moveToFirst();

			if (rowcount > 0) {

				do {
					
					String strID = Irdr.getString(0);
					String strMACAddress = Irdr.getString(In_IPAddress);
					String strNodeAlias = Irdr.getString(In_IPAlias);

					// bNode bounds the loop, so it must not exceed the length of the stored
					// address array.
					for (int i = 0; i < bNode; i++) {
						if (strIPNodes[i].equalsIgnoreCase(strMACAddress)) {
							strIPNodesAlias[i] = strNodeAlias;
						}
					}

				} while (Irdr.moveToNext());

			}
			Irdr.close();

			objCommon.SetIPNodesAlias(strIPNodesAlias);
			
		} catch (Exception e) {

		}
		
	}

	/**
	 * The other screens replace the service's handler with their own, so this one is registered
	 * again before replies reach this activity.
	 */
	@Override
	protected void onRestart() {
		
		MainActivity.mBluetoothService.SetHandler(mHandlerNodesCategory);
		
		super.onRestart();
	}
	
	
}
