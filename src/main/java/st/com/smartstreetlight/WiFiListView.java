/*
 * Lists the Wi-Fi networks a node reports over Bluetooth and lets the user pick one to join.
 * Opening the screen installs mHandlerWiFi on the shared Bluetooth service and sends a scan
 * command; the Scan button resends it, and the two mode buttons send station and access-point
 * commands. A reply with the matching header is decoded into RSSI and SSID string arrays stored in
 * CommonClass, and the adapter is rebuilt from those stored arrays. Tapping a row records
 * positions in CommonClass and opens WiFiConnectDialog, which holds the Bluetooth handler until it
 * calls setOnSubmitListener to give it back.
 */
package st.com.smartstreetlight;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

public class WiFiListView extends Activity implements WiFiConnectDialog.onSubmitListener{

    //objects and variables
    ListView lvWiFiListView;
    Button btnScan,btnStation,btnAccessPoint;
    CommonClass objCommonClass;
    int iCurrentPosition = 0;

    /**
     * Rebuilt on each decode and sized by how many markers of each kind the reply holds.
     */
    String[] strTotalRSSI = null;
    String[] strTotalSSID = null;
    byte[] bGlobalData = new byte[500];
    int iLocationRSSI;
    int iLocationSSID;

    /**
     * Offsets of up to 20 markers per reply. A 21st marker makes the store throw, and the
     * decoder's catch turns that into the retry toast.
     */
    int[] RSSILocation = new int[20];
    int[] SSIDLocation = new int[20];
    int iDifference = 0;
    byte bSSIDName[];

    //message flag
    boolean bExceptionOccured = false;

    //message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    //dummy scan data
    String[] strSSIDDummy = {"aaaaaaaa","jjj","ccccc","ddddd","fffff","gggggg","hhhhhh","dddddd","ppppp","mmmm"};
    String[] strRSSIDummy = {"1","2","3","4","5","6","7","8","9","10"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Route Bluetooth messages to this activity's handler
        MainActivity.mBluetoothService.SetHandler(mHandlerWiFi);

        // Get a reference to the global application context
        objCommonClass = (CommonClass)getApplication();

        setContentView(R.layout.wifi_list_led);

        //Initialize objects
        lvWiFiListView = (ListView)findViewById(R.id.lvWiFiAccessPoint);
        btnScan = (Button)findViewById(R.id.btnScan);
        // btnStation is bound to the view btnWiFiMode and sends the station-mode command.
        // btnAccessPoint is bound to the view btnStation and sends the access-point command.
        btnStation = (Button)findViewById(R.id.btnWiFiMode);
        btnAccessPoint = (Button)findViewById(R.id.btnStation);

        SendWiFiScanMode();

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendWiFiScanMode();
            }
        });

        btnStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] bSendData = CommandPackets.Set_WIFI_StationMode();
                sendMessageToBlueTooth(bSendData);
            }
        });

        btnAccessPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] bSendData = CommandPackets.Set_WIFI_APMode();
                sendMessageToBlueTooth(bSendData);
            }
        });

        lvWiFiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This line only requests the dialog, which reads the list view and positions
                // stored below when Connect is pressed, so they are set by then. Example: tapping
                // row 2 and then row 5 leaves previous at 2 and current at 5.
                onListItemClick(lvWiFiListView,view,position, id);
                iCurrentPosition = position;
                objCommonClass.SetListView(lvWiFiListView);
                objCommonClass.SetPreviousSelectedLocation(objCommonClass.GetCurrentSelectedLocation());

                objCommonClass.SetCurrentSelectedLocation(position);
            }
        });
    }

    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        objCommonClass.SetSelectionWiFiNode((byte)position);
        SubmitPassword();
    }

    private void SubmitPassword()
    {
        WiFiConnectDialog objWiFiConnectDialog = new WiFiConnectDialog();
        // Set directly so that the dialog hands the handler back to this activity.
        objWiFiConnectDialog.mListener = this;
        objWiFiConnectDialog.show(getFragmentManager(), "");
    }

    private void SendWiFiScanMode()
    {
        // This toast appears even when Bluetooth is disconnected, followed by the Not Connected
        // toast.
        Toast.makeText(this, "Retrieving Wi-Fi network", Toast.LENGTH_SHORT).show();
        byte[] tempbyte = CommandPackets.Set_WIFI_NetworkScan();
        sendMessageToBlueTooth(tempbyte);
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
                case MESSAGE_STATE_CHANGE:
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    break;

                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    int readLength = msg.arg1;

                    int iStatus = readBuf.length > 4 ? (int)readBuf[4] : 0;
                    // The length check guards the three header bytes being compared, and other
                    // replies are ignored. Decoding must come before UpdateListView, which reads
                    // the exception flag and the arrays the decode stores.
                    if((readBuf.length>2)&&(readBuf[0]==CommandPackets.WIFI)&&(readBuf[1]==CommandPackets.ANDROID)&&(readBuf[2]==0X25)){

                        DecodeScanInformation(readBuf,readLength);
                        UpdateListView();

                    }

                    break;
                case MESSAGE_DEVICE_NAME:
                    break;
                case MESSAGE_TOAST:
                    break;}
        }
    };

    /**
     * Each RSSI value is the five bytes starting 5 past its marker. An SSID runs from 5 past its
     * marker to the next RSSI marker, or to readLength for the last one, with two bytes trimmed
     * from each end.
     */
    private void DecodeScanInformation(byte[] readBuf, int readLength){
        // iCount holds the RSSI marker count first, then the SSID marker count, and finally the
        // smaller of the two as the number of pairs.
        int iCount = 0;
        try{
            // Offsets of an earlier, longer reply would bound this reply's last SSID.
            RSSILocation = new int[RSSILocation.length];
            for(int i = 0;i<readLength;i++){
                if(readBuf[i]==(byte)0x52&&readBuf[i+1]==(byte)0x53&&readBuf[i+2]==(byte)0x53&&readBuf[i+3]==(byte)0x49){
                    RSSILocation[iCount] = i;
                    iCount++;
                }
            }
            strTotalRSSI =  new String[iCount];

            iCount = 0;
            for(int i = 0;i<readLength;i++){
                if(readBuf[i]==(byte)0x53&&readBuf[i+1]==(byte)0x53&&readBuf[i+2]==(byte)0x49&&readBuf[i+3]==(byte)0x44){
                    SSIDLocation[iCount] = i;
                    iCount++;
                }
            }
            strTotalSSID =  new String[iCount];

            // With 4 RSSI markers and 3 SSID markers, the pair count is 3. When the counts are
            // equal, both tests pass and give the same value.
            if(strTotalRSSI.length<=strTotalSSID.length)
                iCount = strTotalRSSI.length;

            if(strTotalSSID.length<=strTotalRSSI.length)
                iCount = strTotalSSID.length;

            // Example: a marker at offset 10 yields bytes 15 to 19. The setter stores the same
            // array on each pass. With no pairs, neither setter runs and CommonClass keeps the
            // previous scan's arrays.
            for(int i = 0;i<iCount;i++){
                //RSSI
                iLocationRSSI = RSSILocation[i];
                iLocationRSSI = iLocationRSSI + 5;
                byte[] bRSSI = {readBuf[iLocationRSSI],readBuf[iLocationRSSI+1],readBuf[iLocationRSSI+2],readBuf[iLocationRSSI+3],readBuf[iLocationRSSI+4]};
                String strRSSI = new String(bRSSI);
                strTotalRSSI[i] = strRSSI;
                objCommonClass.SetRSSI(strTotalRSSI);
            }

            for(int i = 0;i<iCount;i++){

                //Get SSID
                iLocationRSSI = RSSILocation[i+1];
                if(iLocationRSSI<=0)
                    iLocationRSSI = readLength;
                iLocationSSID = SSIDLocation[i];

                iLocationSSID = iLocationSSID + 5;
                iDifference = iLocationRSSI-iLocationSSID;
                bSSIDName = new byte[iDifference];

                int iCount1 = 0;
                for(int j = iLocationSSID;j<iLocationRSSI;j++){
                    bSSIDName[iCount1] = readBuf[j];
                    iCount1++;
                }

                int iNameSize = bSSIDName.length;
                String strSSID = new String(bSSIDName);
                // Trimming uses the byte count as a character index. A span shorter than four
                // bytes makes substring throw into the catch.
                strSSID = strSSID.substring(2,iNameSize-2);

                strTotalSSID[i] = strSSID;
                objCommonClass.SetSSIDName(strTotalSSID);
            }
        }
        catch(Exception e){
            // Any exception, from indexing or from trimming, ends decoding with the arrays partly
            // filled, and only the flag and the toast mark it.
            bExceptionOccured = true;
            Toast.makeText(this, "Try once more ", Toast.LENGTH_SHORT).show();
        }
    }

    private void UpdateListView(){
        if(bExceptionOccured==true){
            bExceptionOccured = false;
        }

        else{
            // Reads the arrays stored in CommonClass, not this activity's fields.
            CustomWiFiListViewAdapter obj = new CustomWiFiListViewAdapter(this,objCommonClass.GetRSSI(),objCommonClass.GetSSID());
            lvWiFiListView.setAdapter(obj);
        }
    }

    @Override
    public void setOnSubmitListener(String strData) {
        // The dialog calls this on Connect and again on dismiss, to put this activity's handler
        // back on the Bluetooth service.
        MainActivity.mBluetoothService.SetHandler(mHandlerWiFi);
    }

    /**
     * Sends the status query. Any reply goes through mHandlerWiFi, which acts only on replies
     * matching the header checked there.
     */
    public void GetNetworkStatus()
    {
        byte[] tempbyte = CommandPackets.Get_WIFI_NetworkStatus();
        sendMessageToBlueTooth(tempbyte);
    }
}
