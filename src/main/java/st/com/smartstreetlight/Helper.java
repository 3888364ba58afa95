package st.com.smartstreetlight;

/**
 * Conversions used by CommandPackets when it packs node addresses into frames.
 */
public class Helper {

	/*
	 * Description: Converts a string of hex digits, two per byte, to bytes.
	 * Example: "fe80" gives {0xFE, 0x80}. Text that is not hex throws
	 * NumberFormatException, which the frame builders turn into a null frame.
	 */
	public static byte[] ConvertStringToHexBytes(String strHex) {
		byte[] bResult = new byte[strHex.length() / 2];
		for (int i = 0; i < bResult.length; i++) {
			bResult[i] = (byte) Integer.parseInt(strHex.substring(2 * i, 2 * i + 2), 16);
		}
		return bResult;
	}
}
