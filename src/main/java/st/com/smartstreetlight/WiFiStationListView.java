/*
 * Lists Wi-Fi networks reported over Bluetooth in a ListActivity, with scan, station-mode and
 * access-point-mode commands on the options menu. mHandlerWiFi is installed on the shared
 * Bluetooth service before the first scan. A reply with the matching header is decoded into RSSI
 * and SSID arrays stored in CommonClass, and the adapter is then rebuilt from them. Decoding
 * bounds each read by the buffer and caps markers at ten, stopping early instead of throwing.
 * Tapping a row stores its position as the selected node and opens WiFiConnectDialog, which
 * returns the handler through setOnSubmitListener.
 */
package st.com.smartstreetlight;

import android.app.ListActivity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

public class WiFiStationListView extends ListActivity implements WiFiConnectDialog.onSubmitListener{
	
	ListView lvWiFiList;
	CommonClass objCommonClass;
	
	String[] strTotalRSSI = null;
	String[] strTotalSSID = null;
	
	/**
	 * Offsets of at most 10 markers per reply; any further markers are ignored.
	 */
	int[] RSSILocation = new int[10];
	int[] SSIDLocation = new int[10];
	
	 public static final int MESSAGE_STATE_CHANGE = 1;
	    public static final int MESSAGE_READ = 2;
	    public static final int MESSAGE_WRITE = 3;
	    public static final int MESSAGE_DEVICE_NAME = 4;
	    public static final int MESSAGE_TOAST = 5;
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MainActivity.mBluetoothService.SetHandler(mHandlerWiFi);
		// Get a reference to the global application context
		objCommonClass = (CommonClass)getApplication();
		
		 //Initialize the listView
		 lvWiFiList = getListView();
		 lvWiFiList.setDivider(new ColorDrawable(0xffd4007a));
		 lvWiFiList.setDividerHeight(4);
		 
		 Toast.makeText(this, "Retrieving Wi-Fi network", Toast.LENGTH_SHORT).show();
		 SendWiFiScanMode();
		 lvWiFiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(lvWiFiList,view,position, id);
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		/*Invoke the Wi-Fi connect dialog*/
		Toast.makeText(this, (String) getListAdapter().getItem(position) + " selected", Toast.LENGTH_LONG).show();
		// The position is stored as a byte, and the dialog reads it back to pick the SSID.
		objCommonClass.SetSelectionWiFiNode((byte)position);
		SubmitPassword();
		
	}
	
	private void SubmitPassword()
	{
		WiFiConnectDialog objWiFiConnectDialog = new WiFiConnectDialog();
		objWiFiConnectDialog.mListener = this;
		objWiFiConnectDialog.show(getFragmentManager(), "");
	}
	
	private void SendWiFiScanMode()
	{
		Toast.makeText(this, "Retrieving Wi-Fi network", Toast.LENGTH_SHORT).show();
		byte[] tempbyte = CommandPackets.Set_WIFI_NetworkScan();
		sendMessageToBlueTooth(tempbyte);
		lvWiFiList = getListView();
	}
	
	private void SetWiFiStationMode()
	{
		byte[] tempbyte = CommandPackets.Set_WIFI_StationMode();
		sendMessageToBlueTooth(tempbyte);
	}
	
	private void SetAPMode()
	{
		byte[] tempbyte = CommandPackets.Set_WIFI_APMode();
		sendMessageToBlueTooth(tempbyte);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wifimode, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.WiFiAPMode:	        	
	        	SetAPMode();
	            break;
	        case R.id.WiFiScan:	            
	        	SendWiFiScanMode();
	        	break;
	        case R.id.WiFiStationMode:
	        	SetWiFiStationMode();	        	
	            break;
	    }
	    // Returning false lets the platform's normal menu handling continue after the command is
	    // sent.
	    return false;
	}
	
	private void sendMessageToBlueTooth(byte[] Command) {

		// Check that we're actually connected before trying anything
		if (MainActivity.mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {

			Toast.makeText(this, "Not Connected", Toast.LENGTH_SHORT).show();
			return;
		}
		// Check that there's actually something to send
		if (Command.length > 0) {
			MainActivity.mBluetoothService.write(Command);
		}
	}
	
	private final Handler mHandlerWiFi = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
            case MESSAGE_WRITE:
            	
            	byte[] writeBuf = (byte[]) msg.obj;
            	
            	break;
            case MESSAGE_READ:
            	
            	byte[] readBuf = (byte[]) msg.obj;
                int readLength = msg.arg1;
            	// The header bytes are checked after a length guard, and other replies are
            	// dropped.
            	if((readBuf.length>2)&&(readBuf[0]==CommandPackets.WIFI)&&(readBuf[1]==CommandPackets.ANDROID)&&(readBuf[2]==0X25)){
            		DecodeScanInformation(readBuf,readLength);
            		UpdateListView();           		
            	}
            	 
            	break;
            default:
                break;
            }
        }
    };
    
    private void DecodeScanInformation(byte[] readBuf, int readLength){
    	int iCount = 0;
    	// This keeps i+3 inside readBuf. Example: readLength 100 and length 90 give 87 start
    	// positions, and the last read is index 89.
    	int iScanLength = Math.min(readLength, readBuf.length - 3);
    	
    	for(int i = 0;i<iScanLength;i++){
            if(readBuf[i]==(byte)0x52&&readBuf[i+1]==(byte)0x53&&readBuf[i+2]==(byte)0x53&&readBuf[i+3]==(byte)0x49){
            	if(iCount >= RSSILocation.length)
            		break;
            	RSSILocation[iCount] = i;
            	iCount++;
            }
        }
    	int iRSSICount = iCount;
    	// Both arrays get the RSSI count, which caps the pair count below, so every pair has a
    	// slot.
    	strTotalRSSI =  new String[iCount];
    	strTotalSSID =  new String[iCount];
        
        iCount = 0;
        for(int i = 0;i<iScanLength;i++){
            if(readBuf[i]==(byte)0x53&&readBuf[i+1]==(byte)0x53&&readBuf[i+2]==(byte)0x49&&readBuf[i+3]==(byte)0x44){
            	if(iCount >= SSIDLocation.length)
            		break;
            	SSIDLocation[iCount] = i;
            	iCount++;
            }
        }
        // The number of pairs is the smaller of the two marker counts.
        if(iCount > iRSSICount)
        	iCount = iRSSICount;
            
        for(int i = 0;i<iCount;i++){
        	//RSSI
        	int iLocationRSSI = RSSILocation[i];
        	iLocationRSSI = iLocationRSSI + 5;
        	// Example: a buffer of length 40 and a marker at 33 give 38 + 4 = 42, which is past
        	// the end, so filling stops and the later entries stay null.
        	if(iLocationRSSI + 4 >= readBuf.length)
        		break;
        	byte[] bRSSI = {readBuf[iLocationRSSI],readBuf[iLocationRSSI+1],readBuf[iLocationRSSI+2],readBuf[iLocationRSSI+3],readBuf[iLocationRSSI+4]};
        	String strRSSI = new String(bRSSI);
        	strTotalRSSI[i] = strRSSI;
        	objCommonClass.SetRSSI(strTotalRSSI);
        }   
        
        for(int i = 0;i<iCount;i++){
        	//Get SSID
        	int iLocationRSSI = (i+1 < iRSSICount) ? RSSILocation[i+1] : 0;
        	if(iLocationRSSI<=0)
        		iLocationRSSI = readLength;
        	int iLocationSSID = SSIDLocation[i];
        	
        	iLocationSSID = iLocationSSID + 5;
        	int iDifference = iLocationRSSI-iLocationSSID;
        	// A span shorter than four bytes cannot lose two bytes from each end in the substring
        	// below, and the second test keeps the copy inside readBuf. Either case stops all
        	// remaining pairs.
        	if(iDifference < 4 || iLocationRSSI > readBuf.length)
        		break;
        	byte bSSIDName[] = new byte[iDifference];
        	
        	int iCount1 = 0;
        	for(int j = iLocationSSID;j<iLocationRSSI;j++){
        		bSSIDName[iCount1] = readBuf[j];
        		iCount1++;
        	}
        	
        	int iNameSize = bSSIDName.length;
        	String strSSID = new String(bSSIDName);
        	// Example: 15 bytes running from 35 to 49 trim to 11 characters.
        	strSSID = strSSID.substring(2,iNameSize-2);
        	
        	strTotalSSID[i] = strSSID;
        	// With no pairs neither setter runs, so CommonClass keeps the previous scan's arrays
        	// and UpdateListView shows them again.
        	objCommonClass.SetSSIDName(strTotalSSID);
        }    	
    }
    
    private void UpdateListView(){
    	CustomWiFiListViewAdapter obj = new CustomWiFiListViewAdapter(this,objCommonClass.GetRSSI(),objCommonClass.GetSSID());
		setListAdapter(obj);
    }

	@Override
	public void setOnSubmitListener(String strData) {
		// The dialog calls this on Connect and on dismiss to give the Bluetooth handler back to
		// this activity.
		MainActivity.mBluetoothService.SetHandler(mHandlerWiFi);
	}
	
}
