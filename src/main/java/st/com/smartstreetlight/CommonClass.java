package st.com.smartstreetlight;

import android.app.Application;
import android.view.View;
import android.widget.ListView;

/**
 * Android creates one instance of this Application subclass per process, so its fields act as
 * state shared by every activity. Nothing here is saved, so the state is lost when the process
 * ends. The setters keep the caller's arrays and views, not copies.
 */
public class CommonClass extends Application {

	// Shared information about the BLE device and the nodes
	
	private String[] strIPNodes = null, strIPAliasName = null;;
	/**
	 * Null until SetNFCData is called.
	 */
	private byte[] m_bNFCData = null;
	private String[] RSSI = null, SSID = null, WifiNode = null;
	/**
	 * Node counts and indexes are signed bytes, so values above 127 read back as negative.
	 */
	private byte bNumberofNodes = 0, bSelectedNode = 0, bSelectedWiFiNode = 0,
			fixIP = 0;
	private View myView = null;
	private ListView objListView;
	private int iCurrentListViewLocation;
	private int iPreviousLocation;
	private String mBLEAddress;
	/**
	 * false until SetBleConnected(true) is called.
	 */
	private boolean bBleConnected;

	public CommonClass() {
		super();
	}
	
	public ListView GetListViewObject()
	{
		return objListView;
	}

	/*
	 * Description: Stores the list view object.
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetListView(ListView objlistView)
	{
		this.objListView=objlistView;
	}
	
	/*
	 * Description: Sets the selected List view position.
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetCurrentSelectedLocation(int iLocation_listView)
	{
		this.iCurrentListViewLocation=iLocation_listView;
	}
	
	/*
	 * Description: Gets the selected List view position. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public int GetCurrentSelectedLocation()
	{
		return iCurrentListViewLocation;
	}
	
	/*
	 * Description: Sets the previously selected List view position.
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetPreviousSelectedLocation(int iLocation_listView)
	{
		this.iPreviousLocation=iLocation_listView;
	}
	
	/*
	 * Description: Gets the previously selected List view position. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public int GetPreviousSelectedLocation()
	{
		return this.iPreviousLocation;
	}
	
	
	/*
	 * Description: Sets the Byte array
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetNFCData(byte[] data) {
		// Keeps the caller's array itself, so later writes to it show through GetNFCData. A null
		// argument throws NullPointerException here.
		m_bNFCData = new byte[data.length];
		m_bNFCData = data;
	}

	/*
	 * Description: Gets the Byte array
	 * Access: It can be accessible in whole project(application). 
	 */
	public byte[] GetNFCData() {
		return m_bNFCData;
	}
	/*
	 * Description: Sets the IP Alias array
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetIPNodesAlias(String[] nodes) {
		strIPAliasName = nodes;
	}

	/*
	 * Description: Sets the IP array
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetIPNodes(String[] nodes) {
		// Stores the reference that GetIndividualIP indexes.
		strIPNodes = nodes;
	}

	/*
	 * Description: Gets the IP array
	 * Access: It can be accessible in whole project(application). 
	 */
	public String[] GetIPNodes() {
		return strIPNodes;
	}

	/*
	 * Description: Gets the IP alias array
	 * Access: It can be accessible in whole project(application). 
	 */
	public String[] GetIPAliasNodes() {
		return strIPAliasName;
	}

	/*
	 * Description: Sets the RSSI array 
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetRSSI(String[] rssi) {
		RSSI = rssi;
	}
	
	/*
	 * Description: Sets the SSID array
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetSSIDName(String[] ssid) {
		SSID = ssid;
	}
	
	/*
	 * Description: Sets the wifi node array 
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetWifiNode(String[] wifiName) {
		WifiNode = wifiName;
	}
	
	/*
	 * Description: Gets the RSSI array
	 * Access: It can be accessible in whole project(application). 
	 */
	public String[] GetRSSI() {
		return RSSI;
	}

	/*
	 * Description: Gets the SSID array
	 * Access: It can be accessible in whole project(application). 
	 */
	public String[] GetSSID() {
		return SSID;
	}

	/*
	 * Description: Gets individual SSID(only 1) at a time
	 * Access: It can be accessible in whole project(application). 
	 */
	public String GetIndividualSSID(byte node) {
		// Throws NullPointerException before SetSSIDName has been called. Throws
		// ArrayIndexOutOfBoundsException for an index out of range, including negative bytes.
		return SSID[node];
	}

	/*
	 * Description: Gets the wifi node name array. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public String[] GetWiFiNodes() {
		return WifiNode;
	}

	/*
	 * Description: Gets the Individual IP address based on node index
	 * Access: It can be accessible in whole project(application). 
	 */
	public String GetIndividualIP(byte index) {
		// Same rules as GetIndividualSSID, applied to the array from SetIPNodes.
		return strIPNodes[index];
	}

	/*
	 * Description: Sets the no of Nodes. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetNodeNumber(byte nodeNumber) {
		bNumberofNodes = nodeNumber;
	}
	
	/*
	 * Description: Gets the no of nodes. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public byte GetNodeNumber() {
		return bNumberofNodes;
	}

	/*
	 * Description: Sets the selected node. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetSelectedNode(byte bSelectedIPNode) {
		this.bSelectedNode = bSelectedIPNode;
	}
	
	/*
	 * Description: Sets the Wi-Fi Selected node 
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetSelectionWiFiNode(byte bSelectedWiFiNode) {
		this.bSelectedWiFiNode = bSelectedWiFiNode;
	}

	/*
	 * Description: Retrieves the Wi-Fi Selected node
	 * Access: It can be accessible in whole project(application). 
	 */
	public byte GetSelectionWiFiNode() {
		return bSelectedWiFiNode;
	}

	/*
	 * Description: Retrieves the selected node
	 * Access: It can be accessible in whole project(application). 
	 */
	public byte GetSelectedNode() {
		return bSelectedNode;
	}

	/*
	 * Description: Sets the fix IP number. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetFixIPNumber(byte ipNumber) {
		fixIP = ipNumber;
	}

	/*
	 * Description: Retrieves fixed IP value. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public byte GetFixIP() {
		return fixIP;
	}

	/*
	 * Description: Stores a view. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetView(View v) {
		myView = v;
	}

	/*
	 * Description: Gets the stored view.
	 * Access: It can be accessible in whole project(application). 
	 */
	public View getView() {
		return myView;
	}

	/*
	 * Description: Byte array to space separated hex string. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public static String bytArrayToHex(byte[] barray) {
		// Example: {0x06, (byte) 0xFF} gives "06 FF". An empty array gives "", and null throws
		// NullPointerException.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < barray.length; i++) {
			// Masking with 0xff maps the byte to 0 to 255, printed as two upper-case hex digits.
			sb.append(String.format("%02X", barray[i] & 0xff));
			if (i < barray.length - 1) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/*
	 * Description: Sets the bluetooth device address. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public void setBluetoothAddress(String mBluetoothDeviceAddress) {
		this.mBLEAddress = mBluetoothDeviceAddress;
	}

	/*
	 * Description: Gets the bluetooth device address. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public String getBluetoothAddress() {
		return this.mBLEAddress;
	}

	/*
	 * Description: Gets the BLE connected/Disconnected. 
	 * Access: It can be accessible in whole project(application). 
	 */
	public boolean isBLEConnected() {		
		return this.bBleConnected;		
	}
	
	/*
	 * Description:Sets the Bluetooth connected/Disconnected . 
	 * Access: It can be accessible in whole project(application). 
	 */
	public void SetBleConnected(boolean bBleConnection) {
		this.bBleConnected=bBleConnection;
	}
}
