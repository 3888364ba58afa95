package st.com.smartstreetlight;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Reads the NFC tag through the gateway's CR95HF reader once ISO15693 is selected, and shows the
 * bytes read as hex.
 */
public class nfcview extends Activity {

	// First address and last address of the tag memory read
	static final byte[] TAG_START_ADDRESS = { 0x00, 0x00 };
	static final byte TAG_END_ADDRESS = 0x0F;

	TextView tvNFCData;
	CommonClass objCommonClass;

	private final Handler mHandlerNFC = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != BluetoothService.MESSAGE_READ) {
				return;
			}
			byte[] readBuf = (byte[]) msg.obj;
			// Read reply: header, result code (0 = ok) at 6, data length at 7, the data from 8.
			if (readBuf.length > 8 && readBuf[0] == CommandPackets.NFC && readBuf[1] == CommandPackets.ANDROID
					&& readBuf[2] == 0x03 && readBuf[6] == 0x00) {
				objCommonClass.SetNFCData(Arrays.copyOfRange(readBuf, 8, msg.arg1));
				tvNFCData.setText(CommonClass.bytArrayToHex(objCommonClass.GetNFCData()));
			} else if (readBuf.length > 6 && readBuf[0] == CommandPackets.NFC && readBuf[2] == 0x03) {
				Toast.makeText(getApplicationContext(), "Tag not detected/Error in Reading", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfcview);
		tvNFCData = (TextView) findViewById(R.id.tvNFCData);
		objCommonClass = (CommonClass) getApplication();

		MainActivity.mBluetoothService.SetHandler(mHandlerNFC);
		if (MainActivity.mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, "Not Connected", Toast.LENGTH_SHORT).show();
			return;
		}
		MainActivity.mBluetoothService.write(CommandPackets.CR95HF_Read_Command(TAG_START_ADDRESS, TAG_END_ADDRESS));
	}
}
