/*
 * A screen with one switch button that turns a street-light node's LED on or off over the shared
 * Bluetooth link owned by MainActivity. Each tap builds a command packet through CommandPackets,
 * addressed to the node id from CommonClass.GetFixIP() together with the node list from
 * GetIPNodes(), and hands it to the service. The tap also swaps the bulb and button images and
 * flips the toggle flag. On creation the screen registers its own Handler with the service, so
 * replies and write echoes arrive here from then on.
 */
package st.com.smartstreetlight;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

public class HomeAutomation extends Activity {

    ImageButton imgbtnSwitch;
    ImageView imgBulb;
    /**
     * True means the next tap sends ON; it starts true, so the first tap turns the bulb on.
     */
    boolean bSwitchOn = true;
    CommonClass objCommonClass;
    byte bRequestedNodeId;
    Spinner spinNode;

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    private final Handler mHandlerHomeAutomation = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {


                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // A reply counts as the node acknowledgement only when its first four bytes
                    // match SPIRIT1, ANDROID, 0x32 and 0x00; the buffer must hold at least 15
                    // bytes for index 14 to be read.
                    if(readBuf[0] ==CommandPackets.SPIRIT1&&readBuf[1]==CommandPackets.ANDROID&&readBuf[2]==0x32&&readBuf[3]==0x00)
                    {
                         byte bNodeId = readBuf[14];  // Node id reported in the acknowledgement

                    }

                    break;

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homeautomation);


        imgbtnSwitch = (ImageButton) findViewById(R.id.imgswitch);
        imgBulb = (ImageView) findViewById(R.id.imgbulb);
        objCommonClass = (CommonClass) getApplication();                      // Object of CommonClass

        MainActivity.mBluetoothService.SetHandler(mHandlerHomeAutomation);   // If HomeAutomation Activity is Created other screen handler shouldn't be used


        imgbtnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The images and the flag change even when the send is skipped because the service
                // is not connected, since sendMessageToBlueTooth only shows a Toast in that case.
                if (bSwitchOn) {

                    SendLEDCommandON(objCommonClass.GetFixIP());
                    imgBulb.setImageResource(R.drawable.bulbon);
                    imgbtnSwitch.setImageResource(R.drawable.powerbulbon);
                    bSwitchOn = false;
                } else if (!bSwitchOn) {
                    SendLEDCommandOff(objCommonClass.GetFixIP());             // Prepare & send command packet
                    imgBulb.setImageResource(R.drawable.bulboff);
                    imgbtnSwitch.setImageResource(R.drawable.powerbulboff);
                    bSwitchOn = true;
                }

            }
        });
    }


    private void SendLEDCommandON(byte bRequestedNodeId) {

        byte[] bSetLedGlow = CommandPackets.SPIRIT1_SetLEDGlow(bRequestedNodeId, objCommonClass.GetIPNodes());
        // The node id is kept in the field so later code in this class can match it against a
        // reply.
        this.bRequestedNodeId = bRequestedNodeId;
        sendMessageToBlueTooth(bSetLedGlow);
    }

    private void SendLEDCommandOff(byte bRequestedNodeId) {
        byte[] bSetLedOff = CommandPackets.SPIRIT1_SetLEDOff(bRequestedNodeId, objCommonClass.GetIPNodes());
        this.bRequestedNodeId = bRequestedNodeId;
        sendMessageToBlueTooth(bSetLedOff);
    }

    /**
     * Sends only when the service reports it is connected; an empty packet is dropped without any message.
     */
    private void sendMessageToBlueTooth(byte[] message) {

        // Connection is checked before length, so the Toast appears whenever the service is
        // disconnected, even for an empty packet.
        if (MainActivity.mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, "Not Connected", Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length > 0) {
            // Tell the BluetoothService to write the bytes
            MainActivity.mBluetoothService.write(message);
        }
    }
}
