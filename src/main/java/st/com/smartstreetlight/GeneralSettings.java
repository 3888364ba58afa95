/*
 * Reads and sets the radio channel for the sensor node and the gateway over the classic Bluetooth
 * service. Two spinners share the Channel_arrays list, and each spinner's selected position is
 * kept as a byte. The matching Set button sends that byte inside a command packet, and the Get
 * buttons send read requests. mHandlerSettings, registered in onCreate, matches each reply on
 * fixed header bytes. It shows a toast for the result and, for read replies, moves the matching
 * spinner to the returned channel index.
 */
package st.com.smartstreetlight;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

public class GeneralSettings extends Activity {
    Button btSetNodeChannel;
    Button btSetGatewayChannel;
    Button btnGetGatewayChannel;
    Button btnGetNodeChannel;
    Spinner spNodeChannelName;
    Spinner spGatewayChannelName;
    /**
     * These start at 0, matching the initial setSelection(0), and are then updated by the spinner
     * listeners. The Set buttons send whatever value they hold at the time of the click.
     */
    byte bNodeChannelNumber = 0;
    byte bGatewayChannelNumber = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_setting);
        // This replaces whatever handler the shared service had, so replies go here until another
        // screen, such as CustomListViewAdapter, installs its own.
        MainActivity.mBluetoothService.SetHandler(mHandlerSettings);
        btSetNodeChannel = (Button) findViewById(R.id.btnSetNodeChannel);
        btSetGatewayChannel = (Button) findViewById(R.id.btnSetGatewayChannel);
        btnGetGatewayChannel =(Button) findViewById(R.id.btnGatewayChannelRead);
        btnGetNodeChannel=(Button) findViewById(R.id.btnSensorChannelRead);
        spNodeChannelName = (Spinner) findViewById(R.id.spNodeChannelSelection);
        spGatewayChannelName = (Spinner) findViewById(R.id.spGatewayChannelSelection);
        // Each spinner gets its own adapter over the same string array, so spinner position equals
        // channel index for both.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.Channel_arrays, R.layout.spinner_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spNodeChannelName.setAdapter(adapter);
        spNodeChannelName.setSelection(0);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.Channel_arrays, R.layout.spinner_layout);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGatewayChannelName.setAdapter(adapter1);
        spGatewayChannelName.setSelection(0);
        spNodeChannelName.setOnItemSelectedListener( new OnItemSelected());
        spGatewayChannelName.setOnItemSelectedListener( new OnItemSelectedGateway());
        btSetNodeChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception raised while building or sending the packet is swallowed, and the
                // user gets no feedback.
                try{
                byte[] bScanCommand = CommandPackets.CR95HF_SetChannel_Command(bNodeChannelNumber);
                sendMessageToBlueTooth(bScanCommand);
                }catch (Exception e){}
            }
        });
        btSetGatewayChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    byte[] bScanCommand = CommandPackets.SPIRI1_SetGatewayChannel(bGatewayChannelNumber);
                    sendMessageToBlueTooth(bScanCommand);
                }catch (Exception e){}
            }
        });
        btnGetGatewayChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                byte[] bScanCommand = CommandPackets.SPIRI1_GetGatewayChannel();
                sendMessageToBlueTooth(bScanCommand);
            }
        });
        btnGetNodeChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] bScanCommand = CommandPackets.CR95HF_GetSensorNodeChannel_Command();
                sendMessageToBlueTooth(bScanCommand);
            }
        });



    }

    /**
     * The checks run on readBuf without looking at msg.arg1, so the byte positions tested have to
     * fall within the buffer the service delivers.
     */
    private final Handler mHandlerSettings = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {

                    }
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    String writeMessage = new String(writeBuf);
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    String readMessage = new String(readBuf, 0, msg.arg1);
                   // The two sensor-node write replies differ only in byte 6: 0x00 reports success
                   // and 0xFE reports a failure.
                   if (readBuf[0] == CommandPackets.NFC && readBuf[1] == CommandPackets.ANDROID && readBuf[2] == (byte)0x04 && readBuf[3] == (byte)0x00 && readBuf[4] == (byte)0x08 && readBuf[5] == (byte)0x00 && readBuf[6] == (byte)0x00 && readBuf[7] == (byte)0x00)
                    {
                        Toast.makeText(getApplicationContext(),"Message : Sensor Node channel written",Toast.LENGTH_SHORT).show();

                    }
                   else if (readBuf[0] == CommandPackets.NFC && readBuf[1] == CommandPackets.ANDROID && readBuf[2] == (byte)0x04 && readBuf[3] == (byte)0x00 && readBuf[4] == (byte)0x08 && readBuf[5] == (byte)0x00 && readBuf[6] == (byte)0xFE && readBuf[7] == (byte)0x00)
                    {
                        Toast.makeText(getApplicationContext(),"Message : Tag not detected/Error in Writing",Toast.LENGTH_SHORT).show();

                    }
                   else if (readBuf[0] == CommandPackets.SPIRIT1 && readBuf[1] == CommandPackets.ANDROID && readBuf[2] == (byte)0x39 && readBuf[3] == (byte)0x00 && readBuf[4] == (byte)0x07 && readBuf[5] == (byte)0x00 && readBuf[6] == (byte)0xAA)
                    {
                        // For the gateway, byte 6 works the other way round: 0xAA means written
                        // and 0x00 means not written.
                        Toast.makeText(getApplicationContext(),"Message : Gateway channel written",Toast.LENGTH_SHORT).show();

                    } else if (readBuf[0] == CommandPackets.SPIRIT1 && readBuf[1] == CommandPackets.ANDROID && readBuf[2] == (byte)0x39 && readBuf[3] == (byte)0x00 && readBuf[4] == (byte)0x07 && readBuf[5] == (byte)0x00 && readBuf[6] == (byte)0x00)
                   {
                    Toast.makeText(getApplicationContext(),"Message : Gateway channel not written",Toast.LENGTH_SHORT).show();

                   }
                    else  if (readBuf[0] == CommandPackets.SPIRIT1 && readBuf[1] == CommandPackets.ANDROID && readBuf[2] == (byte)0x40 && readBuf[3] == (byte)0x00)
                    {
                        Toast.makeText(getApplicationContext(),"Message : Bluetooth name updated",Toast.LENGTH_SHORT).show();
                    }

                    else if (readBuf[0] == CommandPackets.NFC && readBuf[1] == CommandPackets.ANDROID && readBuf[2] == (byte)0x05 && readBuf[3] == (byte)0x00 && readBuf[4] == (byte)0x09 && readBuf[5] == (byte)0x00 && readBuf[6] == (byte)0x00 )
                    {
                        // Byte 8 of the reply is used directly as the spinner position. For
                        // example, 0x03 selects the fourth channel entry, and OnItemSelected then
                        // sets bNodeChannelNumber to 3.
                        byte bData = readBuf[8];
                        spNodeChannelName.setSelection(bData);
                        Toast.makeText(getApplicationContext(),"Message : Sensor node channel read",Toast.LENGTH_SHORT).show();
                    }
                   else if (readBuf[0] == CommandPackets.NFC && readBuf[1] == CommandPackets.ANDROID && readBuf[2] == (byte)0x05 && readBuf[3] == (byte)0x00 && readBuf[4] == (byte)0x08 && readBuf[5] == (byte)0x00 && readBuf[6] == (byte)0xFE )
                   {
                    Toast.makeText(getApplicationContext(),"Message : Tag not detected/Error in Reading",Toast.LENGTH_SHORT).show();

                   }
                    else if (readBuf[0] == CommandPackets.SPIRIT1 && readBuf[1] == CommandPackets.ANDROID && readBuf[2] == (byte)0x42 && readBuf[3] == (byte)0x00 && readBuf[4] == (byte)0x08 && readBuf[5] == (byte)0x00 && readBuf[6] == (byte)0xAA )
                    {
                        // The gateway read reply carries the channel in byte 7, one position
                        // earlier than the sensor-node read reply.
                        byte bData = readBuf[7];
                        spGatewayChannelName.setSelection(bData);
                        Toast.makeText(getApplicationContext(),"Message : Gateway channel read",Toast.LENGTH_SHORT).show();

                    }

                    else
                     {
                         // Any MESSAGE_READ that matches none of the headers above falls through
                         // to this toast, including replies meant for other screens.
                         Toast.makeText(getApplicationContext(),"Message : Unknown error",Toast.LENGTH_SHORT).show();
                    }
                     break;
            }
        }
    };

    /**
     * Unlike the list adapters, this shows a "Not Connected" toast before returning. Exceptions
     * are swallowed, so a failed write gives no feedback.
     */
    private void sendMessageToBlueTooth(byte [ ] bCommandPackets)
    {
        try{
            if(MainActivity.mBluetoothService.getState() != BluetoothService.STATE_CONNECTED)
            {
                Toast.makeText(this,"Not Connected",Toast.LENGTH_SHORT).show();
                return;
            }
            if(bCommandPackets.length > 0)
            {
                MainActivity.mBluetoothService.write(bCommandPackets);
            }

        }catch (Exception e){}
    }

    public class OnItemSelected implements AdapterView.OnItemSelectedListener
    {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id)
        {
            // The position is read from the spinner instead of the pos argument, and the two hold
            // the same value here. For example, selecting the third entry gives position 2, so
            // bNodeChannelNumber becomes 2.
            bNodeChannelNumber = (byte)spNodeChannelName.getSelectedItemPosition();
            spNodeChannelName.setSelection(bNodeChannelNumber);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0)
        {

        }

    }

    public class OnItemSelectedGateway implements AdapterView.OnItemSelectedListener
    {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id)
        {
            // This stores the gateway spinner's position the same way. A read reply that moves the
            // spinner also updates this value, so a later Set sends the channel that was read.
            bGatewayChannelNumber = (byte)spGatewayChannelName.getSelectedItemPosition();
            spGatewayChannelName.setSelection(bGatewayChannelNumber);

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0)
        {

        }

    }
    /**
     * These mirror the message codes of the Bluetooth service, and mHandlerSettings matches on
     * them.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
}
