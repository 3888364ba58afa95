/*
 * Collects five calibration values from text fields and sends them to the connected device as one
 * calibration command. On click, the values are decoded as bytes, packed into an 18-byte block and
 * wrapped by CommandPackets.Set_Calibration, then written by sendMessageToBlueTooth. onCreate
 * registers the handler with the shared Bluetooth service; it checks the header of each reply but
 * updates no view.
 */
package st.com.smartstreetlight;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SensorCalibration extends Activity {

	//Definition Handler message
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	Button btnCalibration;
	EditText etTemperature;
	EditText etPressure;
	EditText etHumidity;
	EditText etLight;
	EditText etNoise;

	String strTemperature;
	String strPressure;
	String strHumidity;
	String strLight;
	String strNoise;

	/**
	 * Looks only at MESSAGE_READ replies whose first four bytes match a fixed header; the user
	 * sees nothing for them.
	 */
	private final Handler mHandlerSensorCalibration = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				break;
			case MESSAGE_WRITE:
				byte[] writeBuffer = (byte[]) msg.obj;
				break;
			case MESSAGE_READ:
				byte[] readBuffer = (byte[]) msg.obj;

				if (readBuffer[0] == 8
						&& readBuffer[1] == CommandPackets.ANDROID
						&& readBuffer[2] == 50
						&& readBuffer[3] == 0) {

					byte bDeviceType = readBuffer[14];

				}

				break;
			case MESSAGE_DEVICE_NAME:
				break;
			case MESSAGE_TOAST:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.sensor_calibration);

		btnCalibration = (Button) findViewById(R.id.btnWriteCalibration);

		etTemperature = (EditText) findViewById(R.id.etTempCalibration);
		etPressure = (EditText) findViewById(R.id.etPressureCalibration);
		etHumidity = (EditText) findViewById(R.id.etHumidityCalibration);
		etLight = (EditText) findViewById(R.id.etLightCalibration);
		etNoise = (EditText) findViewById(R.id.etNoiseCalibration);

		MainActivity.mBluetoothService.SetHandler(mHandlerSensorCalibration);

		btnCalibration.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				strTemperature = etTemperature.getText().toString();
				strPressure = etPressure.getText().toString();
				strHumidity = etHumidity.getText().toString();
				strLight = etLight.getText().toString();
				strNoise = etNoise.getText().toString();

				// Byte.decode accepts decimal, 0x or # hex, or leading-0 octal within -128..127.
				// Empty or out-of-range text sends nothing.
				byte bTemp, bPressure, bHumidity, bLight, bNoise;
				try {
					bTemp = Byte.decode(strTemperature);
					bPressure = Byte.decode(strPressure);
					bHumidity = Byte.decode(strHumidity);
					bLight = Byte.decode(strLight);
					bNoise = Byte.decode(strNoise);
				} catch (NumberFormatException e) {
					Toast.makeText(SensorCalibration.this, "Enter five values from -128 to 127", Toast.LENGTH_SHORT).show();
					return;
				}

				// Block layout: an 0xAA 0xBB marker, then temperature, pressure, four zero bytes,
				// a fixed 0x62 0x00 pair, noise, light and humidity. Each value takes two bytes,
				// low byte first.
				byte[] bCalibrationSend = new byte[18];
				bCalibrationSend[0] = (byte) 0xAA;
				bCalibrationSend[1] = (byte) 0xBB;
				bCalibrationSend[2] = bTemp;
				// Shifting a byte sign-extends it, so the high byte is 0x00 for values 0..127 and
				// 0xFF for negative values: 5 gives 05 00 and -5 gives FB FF.
				bCalibrationSend[3] = (byte) (bTemp >> 8);
				bCalibrationSend[4] = bPressure;
				bCalibrationSend[5] = (byte) (bPressure >> 8);
				bCalibrationSend[6] = 0;
				bCalibrationSend[7] = 0;
				bCalibrationSend[8] = 0;
				bCalibrationSend[9] = 0;
				bCalibrationSend[10] = 0x62;
				bCalibrationSend[11] = 0x00;
				bCalibrationSend[12] = bNoise;
				bCalibrationSend[13] = (byte) (bNoise >> 8);
				bCalibrationSend[14] = bLight;
				bCalibrationSend[15] = (byte) (bLight >> 8);
				bCalibrationSend[16] = bHumidity;
				bCalibrationSend[17] = (byte) (bHumidity >> 8);

				// Send data to bluetooth
				byte[] bCommandToSend = CommandPackets
						.Set_Calibration(bCalibrationSend);

				sendMessageToBlueTooth(bCommandToSend);

			}
		});

	}

	/**
	 * When the service is not connected, shows a toast and sends nothing. Empty packets are
	 * skipped, and exceptions from write are not caught here.
	 */
	private void sendMessageToBlueTooth(byte[] boutData) {

		if (MainActivity.mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, "Not Connected", Toast.LENGTH_SHORT).show();
			return;
		} else {
			if (boutData.length > 0) {
				MainActivity.mBluetoothService.write(boutData);
			}
		}

	}

	
}
