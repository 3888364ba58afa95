/*
 * Shows a settings menu whose buttons open the calibration, Wi-Fi settings and Wi-Fi station list
 * screens, or start the channel settings flow over the classic Bluetooth service held by
 * MainActivity. The channel button sends an ISO 15693 protocol select command and waits for the
 * answer. mHandlerSettingsView receives it, and when the reply matches the expected eight leading
 * bytes it opens GeneralSettings or nfcview depending on boolSelectedNFCView. The message
 * constants are the msg.what codes that the handler switches on.
 */
package st.com.smartstreetlight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class SettingsView extends Activity {
    /**
     * Turns on the state-change logging in the handler.
     */
    private static final boolean D = true;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    private static final String TAG = "IoT";
    Button btnCalibration;
    Button btnWiFiSettings;
    Button btnChannelSetting;
    Button btnWiFiStationList;
    CommonClass objCommon;
    byte[] bNFCDataFromTag = null;
    /**
     * Chooses the screen opened after a matching protocol select reply: nfcview when true,
     * GeneralSettings when false.
     */
    boolean boolSelectedNFCView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingsview);
        btnCalibration = (Button) findViewById(R.id.btnCalibration);
        btnWiFiSettings = (Button) findViewById(R.id.btnWiFiSettings);
        btnChannelSetting = (Button) findViewById(R.id.btnChannelSettings);
        btnWiFiStationList = (Button) findViewById(R.id.btnWiFiStationList);
        // The handler is registered here and again before each channel request, since Calibration
        // and Wi-Fi settings register their own.
        MainActivity.mBluetoothService.SetHandler(mHandlerSettingsView);
        objCommon = (CommonClass) getApplication();
        btnCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nodesList = new Intent(SettingsView.this, SensorCalibration.class);
                startActivity(nodesList);
            }
        });
        btnWiFiSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nodesList = new Intent(SettingsView.this, WiFiListView.class);
                startActivity(nodesList);
            }
        });
        btnWiFiStationList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nodesList = new Intent(SettingsView.this, WiFiStationListView.class);
                startActivity(nodesList);
            }
        });
        btnChannelSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag routes the coming reply to GeneralSettings.
                boolSelectedNFCView = false;
                byte[] readCmdByteBuffer = null;
                readCmdByteBuffer = CommandPackets.CR95HF_ProtocolSelectCommand_ISO15693();
                MainActivity.mBluetoothService.SetHandler(mHandlerSettingsView);
                sendMessageToBlueTooth(readCmdByteBuffer);
            }
        });
    }

    /**
     * Writes a command only while the service reports STATE_CONNECTED and the buffer is non-empty;
     * otherwise nothing is sent and no error is shown. Any exception, such as one from a null
     * buffer, is caught and dropped.
     */
    private void sendMessageToBlueTooth(byte[] cmdByteBuffer) {
        try {
            // Only send while connected
            if (MainActivity.mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
                return;
            }
            // Check that there's actually something to send
            if (cmdByteBuffer.length > 0) {
                // Get the message bytes and tell the BluetoothService to write
                MainActivity.mBluetoothService.write(cmdByteBuffer);
            }
        } catch (Exception e) {
        }
    }

    private final Handler mHandlerSettingsView = new Handler() {
        String[] strNetworkInformation = null;
        String[] strNetworkInformationAlias = null;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    String writeMessage = new String(writeBuf);
                    break;

                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    // Only this exact pattern in bytes 0 to 7 opens a screen; any other reply read
                    // while this handler is registered is ignored.
                    if (readBuf[0] == CommandPackets.NFC
                            && readBuf[1] == CommandPackets.ANDROID
                            && readBuf[2] == 0x02
                            && readBuf[3] == 0x00
                            && readBuf[4] == 0x08
                            && readBuf[5] == 0x00
                            && readBuf[6] == 0x00
                            && readBuf[7] == 0x00) {
                        if (boolSelectedNFCView == true) {
                            Intent objNFCView = new Intent(SettingsView.this, nfcview.class);
                            startActivity(objNFCView);
                        } else if (boolSelectedNFCView == false) {
                            Intent objGeneralSettings = new Intent(SettingsView.this, GeneralSettings.class);
                            startActivity(objGeneralSettings);
                        }
                    }
                    break;
            }

        }

    };

}
