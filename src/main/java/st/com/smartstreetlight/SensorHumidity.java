/*
 * Shows and edits the humidity thresholds of the node selected in the shared application object.
 * onCreate registers the handler and requests that node's thresholds. A matching reply is kept
 * whole in bGlobalThresholdvalues, and its low and high values are displayed. The button writes
 * the entered values into that saved frame at bytes 56-59 and sends it back as a set-threshold
 * command, so a reply must have arrived first. The target node's address comes from the list
 * NodesCategory stores in CommonClass.
 */
package st.com.smartstreetlight;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SensorHumidity extends Activity {

	//Definition Handler message
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
  
	CommonClass objCommonClass;
	Button btnHumidityThreshold;
	TextView tvHumidityValue;
	TextView tvViewHumidityThresholdH;
	TextView tvViewHumidityThresholdL;
	EditText etSetHighHumidityThreshold;
	EditText etSetLowHumidityThreshold;
	
	/**
	 * Holds the last threshold reply that carried the humidity thresholds. The button patches bytes
	 * 56-59 and sends the whole frame back, so this is null until such a reply arrives.
	 */
	static byte[] bGlobalThresholdvalues;

	/**
	 * Passes every MESSAGE_READ buffer to DecodeMessageHumidity, which keeps only humidity
	 * threshold replies.
	 */
	private final Handler mHandlerHumidity = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				
				break;
			case MESSAGE_WRITE:
				byte[] writeBuffer = (byte[]) msg.obj;
				break;
			case MESSAGE_READ:
				byte[] readBuffer = (byte[]) msg.obj;
				
				DecodeMessageHumidity(readBuffer);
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
		
	    setContentView(R.layout.sensor_humidity);
	    
	    objCommonClass = (CommonClass) getApplication();
	    
	    btnHumidityThreshold = (Button)findViewById(R.id.btnWriteHumidityThreshold);
	    
	    tvViewHumidityThresholdH = (TextView)findViewById(R.id.tvViewHumidityThresholdH);
	    tvViewHumidityThresholdL = (TextView)findViewById(R.id.tvViewHumidityThresholdL);
	    
	    etSetHighHumidityThreshold = (EditText)findViewById(R.id.eTSetHumidityThresholdH);
	    etSetLowHumidityThreshold = (EditText)findViewById(R.id.eTSetHumidityThresholdL);
	    
	    MainActivity.mBluetoothService.SetHandler(mHandlerHumidity);
	    
	    // Requested after the handler is registered, so the reply is routed to this activity.
	    GetThresholdValues();
	    
	    btnHumidityThreshold.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				byte bThreshold[] = new byte[4];   
				   
				// Without a threshold reply there is no frame to patch, so it is asked for again.
				if (bGlobalThresholdvalues == null) {
					GetThresholdValues();
					return;
				}
				// Bytes 56-57 take the low field and bytes 58-59 take the high field.
				// DecodeMessageHumidity reads the same positions as low and high. An empty field
				// or non-numeric text sends nothing.
				int ThresholdH, ThresholdL;
				try {
					ThresholdL = Integer.parseInt(etSetLowHumidityThreshold.getText().toString());
					ThresholdH = Integer.parseInt(etSetHighHumidityThreshold.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(SensorHumidity.this, "Enter both thresholds", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Each int is cut to its low 16 bits, low byte first: 300 gives 2C 01, -1 gives FF
				// FF, and values above 65535 wrap.
				bThreshold[0] = (byte)ThresholdL;  
				bThreshold[1] = (byte)(ThresholdL>>8);
				bThreshold[2] = (byte)ThresholdH;  
				bThreshold[3] = (byte)(ThresholdH>>8);
			
				//To update the Threshold values
				byte SensorByte = objCommonClass.GetSelectedNode();
				String[] strNetworkAddress = objCommonClass.GetIPNodes();
				// These writes change the saved reply itself, so the patched values carry over to
				// later clicks until the next threshold reply replaces the array.
				bGlobalThresholdvalues[56] = bThreshold[0];
				bGlobalThresholdvalues[57] = bThreshold[1];
				bGlobalThresholdvalues[58] = bThreshold[2];
				bGlobalThresholdvalues[59] = bThreshold[3];
				 
				byte[] bCommandToSend = CommandPackets.SPIRIT1_SetNodeSensorThreshold(SensorByte,strNetworkAddress,bGlobalThresholdvalues);
				sendMessageToBlueTooth(bCommandToSend);
					
			}
		});
	}
	
	
  	/**
  	 * When the service is not connected, shows a toast and sends nothing. Only non-empty packets
  	 * are written.
  	 */
  	private void sendMessageToBlueTooth(byte[] boutData) {
	    		
	    	if(MainActivity.mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) 
	    	{ 
	    		Toast.makeText(this, "Not Connected", Toast.LENGTH_SHORT).show(); 
	    		return; 
	    	}
	    	else 
	    	{ 
	    		if (boutData.length > 0) 
	    	    { 
	    	    	MainActivity.mBluetoothService.write(boutData); 	    		
	    	    } 
	    	}  
	    	
	    }


  	
  	/**
  	 * Sends a get-threshold request for the selected node; the answer arrives later through
  	 * mHandlerHumidity.
  	 */
  	private void GetThresholdValues() { 
  	
  	  	//To get the Threshold values
  		byte SensorByte = objCommonClass.GetSelectedNode();
  		String[] strNetworkAddress = objCommonClass.GetIPNodes();
  		byte[] bCommandToSend = CommandPackets.SPIRIT1_GetNodeSensorThreshold(SensorByte,strNetworkAddress);
  		sendMessageToBlueTooth(bCommandToSend);	
  		 	
  	}
  	
     private void DecodeMessageHumidity(byte[] readBuffer) {
  		
     	if (readBuffer[0] == CommandPackets.SPIRIT1
     			&& (readBuffer[1] == CommandPackets.ANDROID)
     			&& (readBuffer[2] == 52)
     			&& (readBuffer[3] == 0))
     	 {
     		
     		// The high nibble of byte 55 identifies the sensor the reply describes. Only 0x30 is
     		// handled here; any other value leaves the saved frame and the views unchanged.
     		int SensorByteDesc = (byte)(readBuffer[55] & 0xF0);
     		
     		if (SensorByteDesc == 0x30) {
     			// Keeps a reference to this buffer, and the button later edits it in place.
     			bGlobalThresholdvalues = readBuffer;
     			
     			// thresholds are little-endian, bytes read as unsigned
	     		int HighLo = readBuffer[58];
	     		int HighHi = readBuffer[59];
	     		// For a negative byte, 256 - (x * -1) equals x + 256, which gives the unsigned
	     		// value. For example, 0xC8 (-56) becomes 200, and with byte 59 = 0x01 the total is
	     		// 200 + 256 = 456.
	     		int HumidityThresholdH = (HighLo < 0 ? 256 - (HighLo*-1) : HighLo)
	     				+ ((HighHi < 0 ? 256 - (HighHi*-1) : HighHi) << 8);
	     		
	     		int LowLo = readBuffer[56];
	     		int LowHi = readBuffer[57];
	     		// The low threshold is decoded the same way from bytes 56-57; for example, 0x14
	     		// 0x00 gives 20.
	     		int HumidityThresholdL = (LowLo < 0 ? 256 - (LowLo*-1) : LowLo)
	     				+ ((LowHi < 0 ? 256 - (LowHi*-1) : LowHi) << 8);
	     		
	     		tvViewHumidityThresholdH.setText(String.valueOf(HumidityThresholdH) + " %");
	     		tvViewHumidityThresholdL.setText(String.valueOf(HumidityThresholdL) + " %");
     		}
     	 }
     	
        }
    
}
