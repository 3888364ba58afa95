package st.com.smartstreetlight;

/**
 * Builds the byte packets sent to the modules. Every packet starts with a six-byte header: source
 * module, destination module, command code, 0x00, a length byte and 0x00. Each builder returns a
 * new array on every call, so callers may change it freely. In most builders the length byte
 * equals the total packet length, for example 0x06 for a bare header.
 */
public class CommandPackets {

	/*
	 * Source and destination module identifiers used in the first two bytes
	 * of each packet
	 */
	public static byte BT = 0x01, WIFI = 0x02, SPIRIT1 = 0x03, NFC = 0x04,
			MICRO = 0x05, ANDROID = 0x06;

	private static byte SET_BLUETOOTH_NAME = 0x40;

	private static byte SET_LED_GLOW = 0x51;

	/**
	 * SPIRI1_GetNetworkStatus sends NETWORKSTATUS (0x30) to SPIRIT1, while Get_WIFI_NetworkStatus
	 * sends GET_NETWORK_STATUS (0x29) to WIFI.
	 */
	public static byte NETWORKSTATUS = 0x30;
	private static byte GET_BLUETOOTH_NAME = 0x41;
	public static byte GET_MESH_NETWORK_STATUS = 0x70;
	private static byte GET_NETWORK_STATUS = 0x29;
	public static byte GET_PIR_DATA = 0x60;
	private static byte GET_NODE_STATUS = 0x32, GET_NODE_THRESHOLD = 0x34;
	private static byte SET_NODE_THRESHOLD = 0x35;
	private static byte SET_CALIBRATION = 0x54;
	private static byte SET_SSID_PASSWORD = 0x21, SET_WIFI_AP_MODE = 0x26,
			SET_WIFI_STATION_MODE = 0x27, SET_WIFI_SCAN = 0x25;
	private static byte SET_NODE_OFF = 0x56, SET_NODE_ON = 0x55;
	private static byte SET_GATEWAY_CHANNEL = 0x39;

	CommonClass objCommonSensorNodeIoT;

	public CommandPackets() {

	}

	/*
	 * Description : CR95HF tag hunting command. Input: No input require
	 * Output: Command as byte Array
	 */
	public static byte[] CR95HF_TagHuntingCommand() {
		// Seven bytes, matching the length byte 0x07. Byte 6 holds the payload and is filled in
		// below. The destination here is MICRO, not NFC.
		byte CR95HF_TagHuntingCommand[] = { ANDROID, MICRO,
				(byte) 0x02, (byte) 0x00, (byte) 0x07, (byte) 0x00, 0x00 };

		CR95HF_TagHuntingCommand[6] = (byte) 0xC4;

		return CR95HF_TagHuntingCommand;
	}

	/*
	 * Description : function which builds the ISO15693 Protocol Select Command
	 * Input: No input Output: byte Array named ProtocolSelect_Commands which
	 * contains bytes/data to send
	 */
	public static byte[] CR95HF_ProtocolSelectCommand_ISO15693() {
		// Ten bytes, matching the length byte 0x0A.
		byte ProtocolSelect_Commands[] = { ANDROID, NFC,
				(byte) 0x02, (byte) 0x00, (byte) 0x0A, (byte) 0x00, (byte) 0x02,
				(byte) 0x02, (byte) 0x01, (byte) 0x0D };
		return ProtocolSelect_Commands;
	}

	/*
	 * Description : function which builds the ISO14443A Protocol Select Command
	 * Input: No input Output: byte Array named ProtocolSelect_Commands which
	 * contains bytes/data to send
	 */
	public static byte[] CR95HF_ProtocolSelectCommand_ISO14443A() {
		// Differs from the ISO14443B command only in byte 8 (0x02 here, 0x03 there). Twelve bytes,
		// matching the length byte 0x0C.
		byte ProtocolSelect_Commands[] = { ANDROID, NFC,
				(byte) 0x01, (byte) 0x00, (byte) 0x0C, (byte) 0x00, (byte) 0x02,
				(byte) 0x04, (byte) 0x02, (byte) 0x00, (byte) 0x01, (byte) 0x80 };
		return ProtocolSelect_Commands;
	}

	/*
	 * Description : function which builds the ISO14443B Protocol Select Command
	 * Input: No input Output: byte Array named ProtocolSelect_Commands which
	 * contains bytes/data to send
	 */
	public static byte[] CR95HF_ProtocolSelectCommand_ISO14443B() {
		byte ProtocolSelect_Commands[] = { ANDROID, NFC,
				(byte) 0x01, (byte) 0x00, (byte) 0x0C, (byte) 0x00, (byte) 0x02,
				(byte) 0x04, (byte) 0x03, (byte) 0x00, (byte) 0x01, (byte) 0x80 };
		return ProtocolSelect_Commands;
	}

	/*
	 * Description : CR95HF IDN Command. Input: No input require Output:
	 * Command to byte Array: CR95HF_IDN_Command
	 */
	public static byte[] CR95HF_IDN_Command() {
		byte CR95HF_IDN_Command[] = { ANDROID, NFC, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x01, (byte) 0x01,
				(byte) 0x00 };
		return CR95HF_IDN_Command;
	}

	/*
	 * Description : function which builds the command to read data from a tag.
	 * Input: address which we want to read Output: byte Array named
	 * Read_Command which contains bytes/data to send
	 */
	public static byte[] CR95HF_Read_Command(byte Address[], byte EndAddress) {
		// Address must hold at least two bytes, which go to bytes 6 and 7. A shorter array throws
		// ArrayIndexOutOfBoundsException to the caller.
		byte Read_Command[] = { ANDROID, NFC, (byte) 0x03,
				(byte) 0x00, (byte) 0x0A, (byte) 0x00, Address[0],
				Address[1], EndAddress,
				(byte) (EndAddress << 8) };
		return Read_Command;
	}

	/*
	 * Description : function which builds the command to write channel data to
	 * a tag. Input: channel which we want to write Output: byte Array named
	 * CR95HF_Write_Command which contains bytes/data to send
	 */
	public static byte[] CR95HF_SetChannel_Command(byte channel) {
		// Twelve bytes, matching the length byte 0x0C. The channel sits at byte 8 and the last
		// three bytes stay zero.
		byte CR95HF_Write_Command[] = { ANDROID, NFC,
				(byte) 0x04, (byte) 0x00, (byte) 0x0C, (byte) 0x00, (byte) 0x24,
				(byte) 0x00, channel, 0x00, 0x00, 0x00 };
		return CR95HF_Write_Command;
	}

	/*
	 * Description : function which builds the command to read the sensor node
	 * channel. Output: byte Array named CR95HF_GetSensorNodeChannel_Command
	 * which contains bytes/data to send
	 */
	public static byte[] CR95HF_GetSensorNodeChannel_Command() {
		// Only the header is set here. Java zero-fills bytes 6 to 11.
		byte CR95HF_GetSensorNodeChannel_Command[] = new byte[12];
		CR95HF_GetSensorNodeChannel_Command[0] = ANDROID;
		CR95HF_GetSensorNodeChannel_Command[1] = NFC;
		CR95HF_GetSensorNodeChannel_Command[2] = (byte) 0x05;
		CR95HF_GetSensorNodeChannel_Command[3] = (byte) 0x00;
		CR95HF_GetSensorNodeChannel_Command[4] = (byte) 0x06;
		CR95HF_GetSensorNodeChannel_Command[5] = (byte) 0x00;
		return CR95HF_GetSensorNodeChannel_Command;
	}

	/*
	 * Description: function which builds the command to set the Bluetooth
	 * name. Input: byte Array of bluetooth name. Output: byte Array which
	 * contains bluetooth name.
	 */
	public static byte[] SPIRI1_SetBluetoothName(byte[] data) {
		// Because the size goes through a byte cast, data may hold at most 121 bytes (6 + 121 =
		// 127). A longer name wraps the size, so array creation or the copy loop throws, and
		// nothing here catches it.
		int iLength = 0;
		// packet size is kept in one byte
		byte btTemp[] = new byte[(byte) (6 + data.length)];
		iLength = 6;
		btTemp[0] = ANDROID;
		btTemp[1] = SPIRIT1;
		btTemp[2] = SET_BLUETOOTH_NAME;
		btTemp[3] = (byte) 0x00;
		// The length byte is the total size with the header included: a 10-byte name gives 16.
		btTemp[4] = (byte) (btTemp.length);
		btTemp[5] = (byte) 0x00;

		for (int i = 0; i < data.length; i++) {
			btTemp[iLength + i] = data[i];
		}
		return btTemp;
	}

	/*
	 * Description: function which builds the command to get the Bluetooth
	 * name.
	 */
	public static byte[] SPIRI1_GetBluetoothName() {
		byte btTemp[] = { ANDROID, SPIRIT1,
				GET_BLUETOOTH_NAME, (byte) 0x00, (byte) 0x06,
				(byte) 0x00 };
		return btTemp;

	}

	/*
	 * Description: function to get the network status.
	 */
	public static byte[] SPIRI1_GetNetworkStatus() {
		byte btTemp[] = { ANDROID, SPIRIT1,
				NETWORKSTATUS, (byte) 0x00, (byte) 0x06, (byte) 0x00 };
		return btTemp;

	}

	/*
	 * Description: function to get the mesh network status.
	 */
	public static byte[] SPIRI1_GetMeshNetworkStatus() {
		// Unlike the other builders, the source byte here is MICRO rather than ANDROID.
		byte btTemp[] = { MICRO, SPIRIT1,
				GET_MESH_NETWORK_STATUS, (byte) 0x00, (byte) 0x06,
				(byte) 0x00 };
		return btTemp;
	}

	/*
	 * Description: Reset PIR status for all Nodes.
	 */
	public static byte[] SPIRIT1_PIRReset() {
		// Uses the literal 0x40, which equals SET_BLUETOOTH_NAME, so changing that constant does
		// not change this packet.
		byte btTemp[] = { ANDROID, SPIRIT1,
				(byte) 0x40, (byte) 0x00, (byte) 0x06, (byte) 0x00 };
		return btTemp;
	}

	/*
	 * Description : function which builds the command to get the gateway
	 * channel.
	 */
	public static byte[] SPIRI1_GetGatewayChannel() {
		byte btTemp[] = { ANDROID, SPIRIT1,
				(byte) 0x42, (byte) 0x00, (byte) 0x06,
				(byte) 0x00 };
		return btTemp;

	}

	/*
	 * Description: function which builds the command to set the gateway
	 * channel. Input: channel number.
	 */
	public static byte[] SPIRI1_SetGatewayChannel(byte channel) {
		// Seven bytes with the channel as the single payload byte, matching the length byte 0x07.
		byte btTemp[] = { ANDROID, SPIRIT1,
				SET_GATEWAY_CHANNEL, (byte) 0x00, (byte) 0x07,
				(byte) 0x00, channel };
		return btTemp;
	}

	/*
	 * Description : function which builds the command to switch on the LED of
	 * a node. Input : node index and the node IP list. Output : byte Array
	 * which contains bytes/data to send, or null on error
	 */
	public static byte[] SPIRIT1_SetLEDGlow(byte node, String nodeIP[]) {
		// nodeIP[node] must have at least 23 characters, laid out as eight two-digit hex groups
		// separated by one character each. A null list, an index out of range, a short string or
		// bad hex all return null instead of throwing.
		try {
			byte command[] = new byte[15];
			// node is a signed byte, so indexes above 127 come out negative and end in the null
			// return.
			String strIP = nodeIP[node];
			command[0] = ANDROID;
			command[1] = SPIRIT1;
			command[2] = SET_LED_GLOW;
			command[3] = (byte) 0x00;
			command[4] = (byte) 15;
			command[5] = (byte) 0x00;

			// Two groups are joined into four hex digits and converted, and the first two result
			// bytes fill the next two packet positions. Example: groups "fe" and "80" are joined
			// as "fe80".
			byte temp[] = Helper.ConvertStringToHexBytes(strIP.substring(0, 2)
					+ strIP.substring(3, 5));

			// The mask and cast leave the byte value unchanged.
			command[6] = (byte) (0xFF & temp[0]);
			command[7] = (byte) (0xFF & temp[1]);

			temp = Helper.ConvertStringToHexBytes(strIP.substring(6, 8)
					+ strIP.substring(9, 11));

			command[8] = (byte) (0xFF & temp[0]);
			command[9] = (byte) (0xFF & temp[1]);

			temp = Helper.ConvertStringToHexBytes(strIP.substring(12, 14)
					+ strIP.substring(15, 17));

			command[10] = (byte) (0xFF & temp[0]);
			command[11] = (byte) (0xFF & temp[1]);

			temp = Helper.ConvertStringToHexBytes(strIP.substring(18, 20)
					+ strIP.substring(21, 23));

			command[12] = (byte) (0xFF & temp[0]);
			command[13] = (byte) (0xFF & temp[1]);
			// Uses the same command code as SPIRIT1_SetLEDOff, and only this last byte differs
			// (0x81 here, 0x80 there).
			command[14] = (byte) 0x81;
			return command;
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * Description : function which builds the command to switch off the LED
	 * of a node. Input : node index and the node IP list. Output : byte Array
	 * which contains bytes/data to send, or null on error
	 */
	public static byte[] SPIRIT1_SetLEDOff(byte node, String nodeIP[]) {
		try {

			byte command[] = new byte[15];
			String strIP = nodeIP[node];
			command[0] = ANDROID;
			command[1] = SPIRIT1;
			command[2] = SET_LED_GLOW;
			command[3] = (byte) 0x00;
			command[4] = (byte) 15;
			command[5] = (byte) 0x00;

			byte temp[] = Helper.ConvertStringToHexBytes(strIP.substring(0, 2)
					+ strIP.substring(3, 5));

			command[6] = (byte) (0xFF & temp[0]);
			command[7] = (byte) (0xFF & temp[1]);

			temp = Helper.ConvertStringToHexBytes(strIP.substring(6, 8)
					+ strIP.substring(9, 11));

			command[8] = (byte) (0xFF & temp[0]);
			command[9] = (byte) (0xFF & temp[1]);

			temp = Helper.ConvertStringToHexBytes(strIP.substring(12, 14)
					+ strIP.substring(15, 17));

			command[10] = (byte) (0xFF & temp[0]);
			command[11] = (byte) (0xFF & temp[1]);

			temp = Helper.ConvertStringToHexBytes(strIP.substring(18, 20)
					+ strIP.substring(21, 23));

			command[12] = (byte) (0xFF & temp[0]);
			command[13] = (byte) (0xFF & temp[1]);
			command[14] = (byte) 0x80;

			return command;
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * Description : Builds the command to get a node's network status.
	 * Output : byte Array, or null on error
	 */
	public static byte[] SPIRI1_GetNodeStatus(byte node, String nodeIP[]) {
		try {

			// Fourteen bytes: the header plus eight address bytes, with no trailing flag byte.
			byte command[] = new byte[14];
			String strIP = nodeIP[node];
			command[0] = ANDROID;
			command[1] = SPIRIT1;
			command[2] = GET_NODE_STATUS;
			command[3] = (byte) 0x00;
			command[4] = (byte) 14;
			command[5] = (byte) 0x00;

			byte temp[] = Helper.ConvertStringToHexBytes(strIP.substring(0, 2)
					+ strIP.substring(3, 5));

			command[6] = (byte) (0xFF & temp[0]);
			command[7] = (byte) (0xFF & temp[1]);

			temp = Helper.ConvertStringToHexBytes(strIP.substring(6, 8)
					+ strIP.substring(9, 11));

			command[8] = (byte) (0xFF & temp[0]);
			command[9] = (byte) (0xFF & temp[1]);

			temp = Helper.ConvertStringToHexBytes(strIP.substring(12, 14)
					+ strIP.substring(15, 17));

			command[10] = (byte) (0xFF & temp[0]);
			command[11] = (byte) (0xFF & temp[1]);

			temp = Helper.ConvertStringToHexBytes(strIP.substring(18, 20)
					+ strIP.substring(21, 23));

			command[12] = (byte) (0xFF & temp[0]);
			command[13] = (byte) (0xFF & temp[1]);

			return command;
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * Description : Builds the command to get a node's sensor threshold.
	 * Output : byte Array, or null on error
	 */
	public static byte[] SPIRIT1_GetNodeSensorThreshold(byte node,
			String nodeIP[]) {
		try {

			byte command[] = new byte[15];
			String strIP = nodeIP[node];
			command[0] = ANDROID;
			command[1] = SPIRIT1;
			command[2] = GET_NODE_THRESHOLD;
			command[3] = (byte) 0x00;
			command[4] = (byte) 13;
			command[5] = (byte) 0x00;

			// Each group is parsed by myDecode. Non-hex text throws NumberFormatException and ends
			// in the null return.
			command[6] = myDecode("0x" + strIP.substring(0, 2));
			command[7] = myDecode("0x" + strIP.substring(3, 5));

			command[8] = myDecode("0x" + strIP.substring(6, 8));
			command[9] = myDecode("0x" + strIP.substring(9, 11));

			command[10] = myDecode("0x" + strIP.substring(12, 14));
			command[11] = myDecode("0x" + strIP.substring(15, 17));

			command[12] = myDecode("0x" + strIP.substring(18, 20));
			command[13] = myDecode("0x" + strIP.substring(21, 23));

			return command;
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * Description : Builds the command to set a node's sensor threshold.
	 * Output : byte Array, or null on error
	 */
	public static byte[] SPIRIT1_SetNodeSensorThreshold(byte index,
			String nodeIP[], byte btData[]) {
		try {

			// btData must hold at least 60 bytes, or the copy below throws and the method returns
			// null.
			byte command[] = new byte[60];
			String strIP = nodeIP[index];

			command[0] = ANDROID;
			command[1] = SPIRIT1;
			command[2] = SET_NODE_THRESHOLD;
			command[3] = (byte) 0x00;
			// The length bytes are taken from btData rather than computed here.
			command[4] = btData[4];
			command[5] = btData[5];

			command[6] = myDecode("0x" + strIP.substring(0, 2));
			command[7] = myDecode("0x" + strIP.substring(3, 5));

			command[8] = myDecode("0x" + strIP.substring(6, 8));
			command[9] = myDecode("0x" + strIP.substring(9, 11));

			command[10] = myDecode("0x" + strIP.substring(12, 14));
			command[11] = myDecode("0x" + strIP.substring(15, 17));

			command[12] = myDecode("0x" + strIP.substring(18, 20));
			command[13] = myDecode("0x" + strIP.substring(21, 23));

			// Copies btData[15..59] into command[14..58], shifting each byte down by one, so
			// command[59] stays zero.
			for (int i = 15; i < 60; i++) {
				command[i - 1] = btData[i];
			}

			return command;
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * Description : Builds the command to scan for wifi networks
	 */
	public static byte[] Set_WIFI_NetworkScan() {
		byte btTemp[] = { ANDROID, WIFI, SET_WIFI_SCAN,
				(byte) 0x00, (byte) 0x06, (byte) 0x00 };
		return btTemp;

	}

	/*
	 * Description : Builds the command to get the wifi network status
	 */
	public static byte[] Get_WIFI_NetworkStatus() {
		byte btTemp[] = { ANDROID, WIFI,
				GET_NETWORK_STATUS, (byte) 0x00, (byte) 0x06, (byte) 0x00 };
		return btTemp;

	}

	/*
	 * Description : Builds the command to get the PIR data
	 */
	public static byte[] GetPIRData() {
		byte btTemp[] = { ANDROID, MICRO, GET_PIR_DATA,
				(byte) 0x00, (byte) 0x06, (byte) 0x00 };
		return btTemp;

	}

	/*
	 * Description : function which builds the command to set wifi on AP mode.
	 */
	public static byte[] Set_WIFI_APMode() {
		byte txKeyCommand[] = { ANDROID, WIFI,
				SET_WIFI_AP_MODE, (byte) 0x00, (byte) 0x06, (byte) 0x00 };
		return txKeyCommand;
	}

	/*
	 * Description : function which builds the command to set wifi on station
	 * mode.
	 */
	public static byte[] Set_WIFI_StationMode() {
		byte txKeyCommand[] = { ANDROID, WIFI,
				SET_WIFI_STATION_MODE, (byte) 0x00, (byte) 0x06,
				(byte) 0x00 };
		return txKeyCommand;
	}

	/*
	 * Description : Set Node Calibration; byte 4 holds the final packet length
	 */
	public static byte[] Set_Calibration(byte[] data) {
		int iLength = 1;
		// Fixed 40-byte buffer, so data may hold at most 34 bytes. More throws
		// ArrayIndexOutOfBoundsException, which is not caught. The returned array is always 40
		// bytes long and zero past the used part.
		byte temp_command[] = new byte[40];
		temp_command[0] = ANDROID;
		temp_command[iLength++] = NFC;
		temp_command[iLength++] = SET_CALIBRATION;
		temp_command[iLength++] = (byte) 0x00;
		temp_command[iLength++] = (byte) 0x0C;
		temp_command[iLength++] = (byte) 0x00;
		// iLength is 6 at this point, so data starts right after the header.
		for (int i = 0; i < data.length; i++, iLength++) {
			temp_command[iLength] = data[i];
		}
		// Replaces the placeholder 0x0C with the used length, 6 plus data.length: six data bytes
		// give 12.
		temp_command[4] = (byte) iLength;
		return temp_command;
	}

	/*
	 * Description : function which builds the command to set ssid and
	 * password in the wifi module. The ssid starts at byte 6, the password at
	 * byte 38.
	 */
	public static byte[] Set_SSID_Password(byte[] ssid, byte[] password_wpa) {
		// Because of the byte cast, lengths from 128 to 255 turn negative and the loop copies
		// nothing. Lengths of 256 and more wrap to their low byte.
		int dataLength = (byte) ssid.length;
		int WPALength = (byte) password_wpa.length;
		int CommandLength = 101;
		byte txKeyCommand[] = new byte[CommandLength];

		txKeyCommand[0] = ANDROID;
		txKeyCommand[1] = WIFI;
		txKeyCommand[2] = SET_SSID_PASSWORD;
		txKeyCommand[3] = (byte) 0x00;
		// The length byte is fixed at 70 whatever the ssid and password lengths, while the buffer
		// is 101 bytes.
		txKeyCommand[4] = (byte) 70;
		txKeyCommand[5] = (byte) 0x00;

		// The ssid field spans bytes 6 to 37 (32 bytes). A longer ssid runs into the password
		// field, which is written afterwards and overwrites it.
		int location = 6;
		for (int i = 0; i < dataLength; i++, location++) {
			txKeyCommand[location] = ssid[i];
		}
		// The password fits up to 63 bytes, the longest WPA passphrase, in the 101-byte buffer. A
		// longer one throws ArrayIndexOutOfBoundsException.
		location = 38;
		for (int i = 0; i < WPALength; i++, location++) {
			txKeyCommand[location] = password_wpa[i];
		}
		return txKeyCommand;
	}

	/*
	 * Description : function which builds the command to set all NODE on
	 */
	public static byte[] All_Node_On(byte index, String strIP) {
		try {

			// 18 bytes: the header, eight address bytes parsed from strIP (at least 23
			// characters), then 0x10, an LED command byte, a target byte and a value byte. The LED
			// builders below differ only in the last three bytes. They are 0x01/0x01/0xFF here,
			// 0x01/0x00/0xFF for Set_Node_On, 0x01/0x00/0xBB for Set_Node_Off and 0x01/0x01/0xBB
			// for All_Node_Off. The dim builders use 0x02, then 0x01 or 0x00, then the level. Any
			// parse failure returns null.
			return new byte[] {
					ANDROID,
					SPIRIT1,
					SET_LED_GLOW,
					(byte) 0x00,
					(byte) 18, 
					(byte) 0x00, // Std
									// Fixed
									// Length
					myDecode("0x" + strIP.substring(0, 2)),
					myDecode("0x" + strIP.substring(3, 5)),
					myDecode("0x" + strIP.substring(6, 8)),
					myDecode("0x" + strIP.substring(9, 11)),
					myDecode("0x" + strIP.substring(12, 14)),
					myDecode("0x" + strIP.substring(15, 17)),
					myDecode("0x" + strIP.substring(18, 20)),
					myDecode("0x" + strIP.substring(21, 23)),
					(byte) 0x10, 
					(byte) 0x01, // LED
									// Exclusive
									// Command
					(byte) 0x01, (byte) 0xFF
			};
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * Description : function which builds the command to set NODE on
	 */
	public static byte[] Set_Node_On(byte index, String strIP) {
		try {

			return new byte[] {
					ANDROID,
					SPIRIT1,
					SET_LED_GLOW,
					(byte) 0x00,
					(byte) 18, 
					(byte) 0x00, // Std
									// Fixed
									// Length
					myDecode("0x" + strIP.substring(0, 2)),
					myDecode("0x" + strIP.substring(3, 5)),
					myDecode("0x" + strIP.substring(6, 8)),
					myDecode("0x" + strIP.substring(9, 11)),
					myDecode("0x" + strIP.substring(12, 14)),
					myDecode("0x" + strIP.substring(15, 17)),
					myDecode("0x" + strIP.substring(18, 20)),
					myDecode("0x" + strIP.substring(21, 23)),
					(byte) 0x10, 
					(byte) 0x01, // LED
									// Exclusive
									// Command
					(byte) 0x00, (byte) 0xFF
			};
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * Description : function which builds the command to set NODE off
	 */
	public static byte[] Set_Node_Off(byte index, String strIP) {
		try {

			return new byte[] {
					ANDROID,
					SPIRIT1,
					SET_LED_GLOW,
					(byte) 0x00,
					(byte) 18, 
					(byte) 0x00, // Std
									// Fixed
									// Length
					myDecode("0x" + strIP.substring(0, 2)),
					myDecode("0x" + strIP.substring(3, 5)),
					myDecode("0x" + strIP.substring(6, 8)),
					myDecode("0x" + strIP.substring(9, 11)),
					myDecode("0x" + strIP.substring(12, 14)),
					myDecode("0x" + strIP.substring(15, 17)),
					myDecode("0x" + strIP.substring(18, 20)),
					myDecode("0x" + strIP.substring(21, 23)),
					(byte) 0x10, 
					(byte) 0x01, // LED
									// Exclusive
									// Command
					(byte) 0x00, (byte) 0xBB
			};
		} catch (Exception e) {
			return null;
		}
	}
	
	/*
	 * Description : function which builds the command to dim all NODE to the
	 * given level
	 */
	public static byte[] Set_All_Node_Dim(byte index, String strIP,byte level) {
		try {

			// The level byte is sent as given, with no range check.
			return new byte[] {
					ANDROID,
					SPIRIT1,
					SET_LED_GLOW,
					(byte) 0x00,
					(byte) 18, 
					(byte) 0x00, // Std
									// Fixed
									// Length
					myDecode("0x" + strIP.substring(0, 2)),
					myDecode("0x" + strIP.substring(3, 5)),
					myDecode("0x" + strIP.substring(6, 8)),
					myDecode("0x" + strIP.substring(9, 11)),
					myDecode("0x" + strIP.substring(12, 14)),
					myDecode("0x" + strIP.substring(15, 17)),
					myDecode("0x" + strIP.substring(18, 20)),
					myDecode("0x" + strIP.substring(21, 23)),
					(byte) 0x10, 
					(byte) 0x02, // LED
									// Exclusive
									// Command
					(byte) 0x01, (level)
			};
		} catch (Exception e) {
			return null;
		}
	}
	
	/*
	 * Description : function which builds the command to dim a NODE to the
	 * given level
	 */
	public static byte[] Set_Node_Dim(byte index, String strIP,byte level) {
		try {

			return new byte[] {
					ANDROID,
					SPIRIT1,
					SET_LED_GLOW,
					(byte) 0x00,
					(byte) 18, 
					(byte) 0x00, // Std
									// Fixed
									// Length
					myDecode("0x" + strIP.substring(0, 2)),
					myDecode("0x" + strIP.substring(3, 5)),
					myDecode("0x" + strIP.substring(6, 8)),
					myDecode("0x" + strIP.substring(9, 11)),
					myDecode("0x" + strIP.substring(12, 14)),
					myDecode("0x" + strIP.substring(15, 17)),
					myDecode("0x" + strIP.substring(18, 20)),
					myDecode("0x" + strIP.substring(21, 23)),
					(byte) 0x10, 
					(byte) 0x02, // LED
									// Exclusive
									// Command
					(byte) 0x00, (level)
			};
		} catch (Exception e) {
			return null;
		}
	}
	
	
	
	
	/*
	 * Description : function which builds the command to set All NODE off
	 */
	public static byte[] All_Node_Off(byte index, String strIP) {
		try {

			return new byte[] {
					ANDROID,
					SPIRIT1,
					SET_LED_GLOW,
					(byte) 0x00, 
					(byte) 18, 
					(byte) 0x00, // Std
									// Fixed
									// Length
					myDecode("0x" + strIP.substring(0, 2)),
					myDecode("0x" + strIP.substring(3, 5)),
					myDecode("0x" + strIP.substring(6, 8)),
					myDecode("0x" + strIP.substring(9, 11)),
					myDecode("0x" + strIP.substring(12, 14)),
					myDecode("0x" + strIP.substring(15, 17)),
					myDecode("0x" + strIP.substring(18, 20)),
					myDecode("0x" + strIP.substring(21, 23)),
					(byte) 0x10, 
					(byte) 0x01, // LED
									// Exclusive
									// Command
					(byte) 0x01, (byte) 0xBB
			};
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * Description: Conversion from hex string to signed byte
	 */
	public static Byte myDecode(String strIP) {
		// Integer.decode accepts the "0x" prefix the callers add. Non-hex text throws
		// NumberFormatException to the caller.
		int temp = Integer.decode(strIP);
		// Maps 128 to 255 onto -128 to -1, so "0xC8" (200) becomes -56. The byte cast alone gives
		// the same result.
		if (temp > 127) {
			temp = temp - 256;
			return (byte) temp;
		} else {
			return (byte) temp;
		}
	}

}
