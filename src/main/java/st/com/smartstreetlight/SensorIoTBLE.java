/*
 * Shows live sensor readings from one street-light node over a BLE link and keeps asking that node
 * for its status. On create it binds the views and registers mHandlerSensorIoTBLE with the shared
 * BLE service in BLEDeviceScanActivity. It then fills a disabled node spinner and starts a default
 * timer. Each timer tick or spinner selection builds a status-request packet through
 * CommandPackets and writes it to the RX characteristic. Reply byte arrays reach the handler,
 * which passes packets with a valid header to DecodeMessageFromBLE; that walks the sensor records,
 * turns each value into text with a per-sensor conversion method, and updates the matching view
 * and icon. The options menu swaps the default poller for a chosen interval, a name callback
 * stores an alias for the selected address in the IoT table, and both timers are cancelled on back
 * and on destroy.
 */
package st.com.smartstreetlight;

import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives two dialog callbacks. setOnSubmitListener brings a name to save for the selected
 * address, and setOnSubmitListenerTime brings the index of a polling interval.
 */
public class SensorIoTBLE extends AppCompatActivity implements
        WiFiConnectDialog.onSubmitListener, IntervalDialog.onSubmitListnerTime {

    Spinner spinNode;
    /**
     * tvNoise and tvLight show more than their names say: DecodeMessageFromBLE also writes
     * gyroscope readings into tvNoise and magnetometer readings into tvLight, and tvMEMS holds
     * accelerometer readings.
     */
    TextView tvTemperature, tvPressure, tvNoise, tvMEMS, tvLight,
            tvHumidity, tvTime, tvPIR;
    Switch swLightControl;

    /**
     * Node id of the most recent command built on this screen, set just before each send.
     */
    byte bRequestedNodeId;
    /**
     * Application object shared with other screens; it supplies the node list and the index of the
     * selected node.
     */
    CommonClass objCommonClass;

    /**
     * Message type codes. The handler on this screen reads only msg.obj and never branches on
     * these.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * Sensor ids live in the high nibble of each record's first byte. DecodeMessageFromBLE masks
     * that byte with 0xF0 before comparing, so the low nibble never affects the match.
     * NO_SENSOR_DETECTED, PIR and BATTERY_ID have no branch in the decoder, so their records are
     * passed over.
     */
    public static int NO_SENSOR_DETECTED = 0xFF;
    public static int TEMPERATURE_SENSOR_ID = 0x10;
    public static int PRESSURE_SENSOR_ID = 0x20;
    public static int HUMIDITY_SENSOR_ID = 0x30;
    public static int MICROPHONE_ID = 0x50;
    public static int PHOTO_SENSOR_ID = 0x60;
    public static int ACCELEROMETER_ID = 0x40;
    public static int GYROMETER_ID = 0x80;
    public static int MAGNETOMETER_ID = 0x90;
    public static int PIR = 0xA0;
    public static int BATTERY_ID = 0x70;

    /**
     * defaultTimer runs the startup poller and IoTTimer runs the one picked in the interval
     * dialog. A cancelled java.util.Timer cannot take new tasks, so every restart creates a new
     * Timer.
     */
    Timer IoTTimer, defaultTimer;
    TimerTask doThis, tmDefaultTimerTask;

    /**
     * sendCommand receives this as an argument, but its checks read the static fields of
     * BLEDeviceScanActivity.
     */
    private BluetoothGattService gattService = null;
    String strRequestedIP;

    ImageView imgTemperature, imgPressure, imgNoise, imgLight, imgMEMS,
              imgHumidity,imgPIR;

    /**
     * Binding callbacks for the BLE service. On connect they route replies to this screen's
     * handler and initialise the service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandlerSensorIoTBLE);
            // If initialisation fails the screen closes, because no command could be written
            // without the service.
            if (!BLEDeviceScanActivity.mBluetoothLeService.initialize()) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager_item);

        // The cast requires CommonClass to be this app's Application type.
        objCommonClass = (CommonClass) getApplication();
        spinNode = (Spinner) findViewById(R.id.spdropdown);
        tvTemperature = (TextView) findViewById(R.id.tvTemperature);
        tvPressure = (TextView) findViewById(R.id.tvPressure);
        tvNoise = (TextView) findViewById(R.id.tvAudio);
        tvMEMS = (TextView) findViewById(R.id.tvAccelrometer);
        tvLight = (TextView) findViewById(R.id.tvLight);
        tvHumidity = (TextView) findViewById(R.id.tvHumidity);
        tvTime = (TextView) findViewById(R.id.tvTimeStamp);
        tvPIR = (TextView) findViewById(R.id.tvPIR);
        swLightControl = (Switch) findViewById(R.id.swLightOnOff);
        imgTemperature = (ImageView) findViewById(R.id.imgTemperature);
        imgPressure = (ImageView) findViewById(R.id.imgPressure);
        imgNoise = (ImageView) findViewById(R.id.imgNoise);
        imgLight = (ImageView) findViewById(R.id.imgLight);
        imgMEMS = (ImageView) findViewById(R.id.imgAcc);
        imgHumidity = (ImageView) findViewById(R.id.imgHumidity);
        imgPIR = (ImageView) findViewById(R.id.imgPIR);

        objCommonClass.GetIPNodes();
        // Registering before the spinner and timer can send anything means status replies already
        // arrive at this screen's handler.
        BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandlerSensorIoTBLE);
        PopulateSpinnerControl();
        spinNode.setOnItemSelectedListener(new OnItemSelected());
        // Started last, so every view the poller's replies update is already bound.
        StartDefaultTimerToReadSensorValue();

    }

    /**
     * Each tick reads the selected node again from objCommonClass when it runs, so the poller
     * follows any change of selection without being restarted.
     */
    private void StartDefaultTimerToReadSensorValue() {

        defaultTimer = new Timer();
        tmDefaultTimerTask  = new TimerTask() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        ReadNodeStatus(objCommonClass.GetSelectedNode());
                    }
                });
            }
        };

        // The Timer runs on its own background thread and hands each request to the UI thread,
        // where sendCommand may show its toasts. The first status request goes out after 5 s,
        // then one every 3 s, until it is cancelled in TimeInterval or when the screen closes.
        defaultTimer.scheduleAtFixedRate(tmDefaultTimerTask, 5000,3000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.datalogging, menu);
        return true;
    }

    /**
     * IoTTimer is created before the dialog opens, so setOnSubmitListenerTime always has a Timer
     * to cancel. Returning false lets normal menu processing continue.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (IoTTimer == null)
            IoTTimer = new Timer();
        if(item.getItemId() == R.id.TimeIntevalR){
            TimeInterval();
        }

        return false;
    }

    /**
     * Looks up the selected node and sends it the LED-on command.
     */
    private void GlowLEDCommunication() {

        byte bNodeID = objCommonClass.GetSelectedNode();
        SendLEDCommandON(bNodeID);

    }

    /**
     * Stops the default poller for good, because a cancelled Timer and TimerTask cannot be
     * scheduled again, and then opens the interval dialog. The user's choice comes back through
     * setOnSubmitListenerTime. From here on, timed polling resumes only if the choice is not 6;
     * spinner selections still send single reads.
     */
    private void TimeInterval()
    {
        IntervalDialog intervalDialog = new IntervalDialog();
        defaultTimer.cancel();
        tmDefaultTimerTask.cancel();

        // The dialog reports its choice to this activity through mListenerSS.
        intervalDialog.mListenerSS = this;
        intervalDialog.show(getFragmentManager(), "");

    }

    /**
     * Maps the dialog index to a period: 0 gives 3 s, 1 gives 5 s, 2 gives 10 s, 3 gives 20 s, 4
     * gives 30 s and 5 gives 60 s, while 6 stops polling. For example, index 3 sends reads at 5 s,
     * 25 s, 45 s and so on after the choice.
     */
    @Override
    public void setOnSubmitListenerTime(int interval){

        // The earlier choice's Timer is cancelled, so one poller runs at a time.
        IoTTimer.cancel();
        // time and IoTTimer name the same new Timer. onBackPressed and onDestroy cancel it through
        // IoTTimer.
        Timer time = IoTTimer = new Timer();

        // Kept as the period when the index falls outside 0 to 6.
        int _time = 10000;

        switch(interval){

            case 0:
                _time = 3000;
                break;

            case 1:
                _time = 5000;
                break;

            case 2:
                _time = 10000;
                break;

            case 3:
                _time = 20000;
                break;

            case 4:
                _time = 30000;
                break;

            case 5:
                _time = 60000;
                break;

            case 6:
                // Cancelling doThis stops the task scheduled by an earlier choice, if there was
                // one. The new Timer is cancelled as well, since nothing will be scheduled on it.
                time.cancel();
                if(doThis!=null){
                    doThis.cancel();
                }
                return;
        }
        // doThis is replaced on each choice, so a later case 6 or onBackPressed cancels the newest
        // task.
        doThis = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ReadNodeStatus(objCommonClass.GetSelectedNode());
                    }
                });

            }
        };

        // The first request goes out 5 s after the choice, then one every _time milliseconds,
        // timed on this Timer's background thread and sent from the UI thread.
        time.scheduleAtFixedRate(doThis, 5000, _time);

    }

    /**
     * Saves Alias as the name of the address shown in the spinner. A count query on IPAddress
     * decides between an INSERT for a new address and an UPDATE for one already stored, so
     * submitting again renames the existing row instead of adding a second one.
     */
    @Override
    public void setOnSubmitListener(String Alias) {

        //-------------- get selected IP--------------------------
        String sIP = (String) spinNode.getSelectedItem();

        //-------------Check in database, if data already exists. ----------------
        Cursor extRec = MainActivity.IoTDatabase.rawQuery("SELECT _id, IPAddress FROM IoT where  IPAddress=?", new String[]{String.valueOf(sIP)});
        // Values are bound as query parameters, and the cursor is closed as soon as the count is
        // read, before any write.
        int count = extRec.getCount();
        extRec.close();

        try {

            if (count == 0) {
                //insert IP address into IoT table
                MainActivity.IoTDatabase.execSQL("INSERT INTO IoT(IPAddress,Name)" + "VALUES(?,?)", new Object[]{String.valueOf(sIP), String.valueOf(Alias)});

            } else {
                //update the name of the IP address in IoT table
                MainActivity.IoTDatabase.execSQL("UPDATE IoT SET Name=? WHERE IPAddress=?", new Object[]{String.valueOf(Alias), String.valueOf(sIP)});
            }
        }
        catch(Exception ex){

        }
    }

    /**
     * Builds the glow packet from the node id and the node list, records the node, and writes the
     * same packet twice in a row.
     */
    private void SendLEDCommandON(byte bNodeID) {

        byte[] dataBuffer = CommandPackets.SPIRIT1_SetLEDGlow(bNodeID, objCommonClass.GetIPNodes());
        bRequestedNodeId = bNodeID;
        sendCommand(gattService, BLEDeviceScanActivity.BLEAdd, dataBuffer);
        sendCommand(gattService, BLEDeviceScanActivity.BLEAdd, dataBuffer);
    }

    /**
     * Same steps as SendLEDCommandON but with the off packet, which is written once.
     */
    private void SendLEDCommandOff(byte bNodeID) {

        byte[] dataBuffer = CommandPackets.SPIRIT1_SetLEDOff(bNodeID, objCommonClass.GetIPNodes());
        bRequestedNodeId = bNodeID;
        sendCommand(gattService, BLEDeviceScanActivity.BLEAdd, dataBuffer);
    }

    /**
     * Builds a status-request packet for bNodeID and writes it. Both pollers and every spinner
     * selection call this.
     */
    private void ReadNodeStatus(byte bNodeID) {
        byte[] dataBuffer = CommandPackets.SPIRI1_GetNodeStatus(bNodeID, objCommonClass.GetIPNodes());
        bRequestedNodeId = bNodeID;
        sendCommand(gattService, BLEDeviceScanActivity.BLEAdd, dataBuffer);
    }

    /**
     * Writes dataBuffer through the shared service to the RX characteristic of the device at
     * BLEAdd. When BLEDeviceScanActivity has no service or no RX characteristic, it shows a long
     * toast instead. Toasts must be created on a Looper thread, which is why both pollers reach
     * this method through runOnUiThread.
     */
    private void sendCommand(BluetoothGattService gattService, String BLEAdd, byte[] dataBuffer) {

        if (BLEDeviceScanActivity.gattService == null) {
            Toast.makeText(getApplicationContext(), "Service not found.", Toast.LENGTH_LONG).show();
        }
        else {

            if (android.os.Build.VERSION.SDK_INT >= 18 && BLEDeviceScanActivity.RX_gattCharac != null) {
                final int charaProp = BLEDeviceScanActivity.RX_gattCharac.getProperties();
            }

            if (BLEDeviceScanActivity.RX_gattCharac != null) {
                BLEDeviceScanActivity.mBluetoothLeService.writeCharacteristic(BLEAdd, BLEDeviceScanActivity.RX_gattCharac, dataBuffer);
            }
            else {
                Toast.makeText(getApplicationContext(), "USB dongle receive data characteristic not present", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Stores the selected list position as the node id, so the third entry addresses node 2. It
     * then requests that node's status at once instead of waiting for the next tick.
     */
    public class OnItemSelected implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long arg3) {

            byte bNode = (byte) spinNode.getSelectedItemPosition();
            objCommonClass.SetSelectedNode(bNode);
            byte bNodeID = objCommonClass.GetSelectedNode();
            ReadNodeStatus(bNodeID);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Fills the spinner from the node list, preselects the node stored in objCommonClass and
     * disables the control, so on this screen the node stays fixed to that stored choice.
     */
    private void PopulateSpinnerControl() {

        String[] IpNodeStringArray = objCommonClass.GetIPNodes();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, IpNodeStringArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_layout);
        spinNode.setAdapter(spinnerArrayAdapter);
        spinNode.setSelection(objCommonClass.GetSelectedNode());
        spinNode.setEnabled(false);

    }

    /**
     * Parses a status reply. Bytes 0 to 3 must be the SPIRIT1, ANDROID, 0x32, 0x00 header, byte 14
     * gives the number of sensor records, and the records start at byte 15. Any exception, such as
     * reading past the end of a short array or a failed number parse, ends decoding with a
     * 'corrupt' toast; views already updated keep their new text and the time stamp is not
     * refreshed.
     */
    private void DecodeMessageFromBLE(byte[] data) {

        try {
            // if packet is corrupted.don't do anything
            if (!(data[0] == CommandPackets.SPIRIT1 && data[1] == CommandPackets.ANDROID && data[2] == 0x32 && data[3] == 0x00)) {
                return;
            }
            byte bSnode = data[4];
            byte bSlevel = data[5];
            byte bSensors = data[14];
            byte bPos = 15;
            //Clear values on text view
            tvMEMS.setText("");
            tvLight.setText("");
            tvNoise.setText("");

            // The handler only passes packets with a count of 12, so bPos runs 15, 19, up to 59,
            // and the last record reads bytes 59 to 61. Arrays shorter than 62 bytes therefore end
            // in the catch, and bPos peaks at 63, inside byte range.
            for (byte bCnt = 0; bCnt < bSensors; bCnt++) {
                int bsensorId = 0;
                // Java bytes are signed, and adding 256 gives the unsigned value. For example,
                // 0xA0 arrives as -96, becomes 160 and masks to 0xA0. Non-negative bytes are below
                // 0x80 and mask directly.
                if (data[bPos] < 0) {

                    int nByteVal=data[bPos];
                    int nConvertedVal=nByteVal+0xFF +1;
                    bsensorId = nConvertedVal & 0xF0;

                }
                else {
                    bsensorId = (byte) (data[bPos] & 0xF0);
                }

                // each sensor record takes 4 bytes: id, then the two value bytes
                byte bVjal = data[bPos + 1];
                byte bValue = data[bPos + 2];

            /*Calculation for Temperature Sensors*/
                if (((bsensorId == TEMPERATURE_SENSOR_ID))) {
                    String szTemp = CalculateTemperatureIoT(bVjal, bValue);
                    NumberFormat format = NumberFormat.getInstance(Locale.US);
                    if (format instanceof DecimalFormat) {
                        ((DecimalFormat) format).setMinimumFractionDigits(2);
                        ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
                    }
                    Number number = format.parse(String.valueOf(szTemp.replace(',', '.')));
                    double ndoubletemp = number.doubleValue();
                    String szValue = format.format(ndoubletemp);
                    tvTemperature.setText(szValue + " \u2103");
                    // The int cast truncates toward zero. So -0.50 becomes 0 and shows the
                    // below-10 icon, while -5.00 becomes -5 and shows the lowest icon.
                    int nTemperature = (int) Float.parseFloat(String.valueOf(szValue.trim()));

                    if (nTemperature < 0) {
                        imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_0));
                    } else if (nTemperature < 10) {
                        imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_25));
                    } else if (nTemperature < 20) {
                        imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_33));
                    } else if (nTemperature < 25) {
                        imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_50));
                    } else if (nTemperature < 30) {
                        imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_66));
                    } else if (nTemperature < 40) {
                        imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_75));
                    } else {
                        imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_100));
                    }

                } else {
                /*Calculation for Pressure Sensors*/
                    if (bsensorId == PRESSURE_SENSOR_ID) {
                        // Example: bytes 0x40 and 0x3F give 16192 / 16 = 1012.00, and the US
                        // format prints '1,012.00 mBar'.
                        String szData = CalculatePressureIoT(bVjal, bValue);

                        if (szData != null) {

                            NumberFormat format = NumberFormat.getInstance(Locale.US);

                            if (format instanceof DecimalFormat) {
                                ((DecimalFormat) format).setMinimumFractionDigits(2);
                                ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
                            }

                            Number number = format.parse(String.valueOf(szData.replace(',', '.')));
                            double ndoubleData = number.doubleValue();
                            String data1 = format.format(ndoubleData);
                            tvPressure.setText(data1 + " " + "mBar");
                            // The grouping comma that the US format adds above 999 is removed
                            // before parseFloat. '1,012.00' thus becomes 1012, which selects
                            // barometer_75 in the band below 1100.
                            int nPressure = (int) Float.parseFloat(String.valueOf(data1.replace(",", "").trim()));

                            if (nPressure < 400) {
                                imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_0));
                            } else if (nPressure < 540) {
                                imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_25));
                            } else if (nPressure < 680) {
                                imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_33));
                            } else if (nPressure < 820) {
                                imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_50));
                            } else if (nPressure < 960) {
                                imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_66));
                            } else if (nPressure < 1100) {
                                imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_75));
                            } else {
                                imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_100));
                            }

                        }
                    }
                    else {
                    /*Calculation for Humidity Sensors*/
                        if (bsensorId == HUMIDITY_SENSOR_ID) {
                            // Humidity is shown unscaled: a raw 50 becomes '50.0' and then '50.00
                            // %'.
                            String szData = CalculateHumidityIoT(bVjal, bValue);

                            if (szData != null) {
                                NumberFormat format = NumberFormat.getInstance(Locale.US);

                                if (format instanceof DecimalFormat) {
                                    ((DecimalFormat) format).setMinimumFractionDigits(2);
                                    ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
                                }

                                Number number = format.parse(String.valueOf(szData.replace(',', '.')));
                                double ndoubleData = number.doubleValue();
                                String data1 = format.format(ndoubleData);
                                tvHumidity.setText(data1 + " %");
                            }
                        }
                        else {

                        /*Calculation for ACC Sensors*/
                            if (bsensorId == ACCELEROMETER_ID) {
                                // Each accelerometer record is appended to tvMEMS in record order.
                                // Three records of 0.01, -0.02 and 1.00 show as '0.01 : -0.02 :
                                // 1.00'.
                                String szData = CalculateMEMSIoT(bVjal, bValue);

                                if (szData != null) {

                                    String sz1 = tvMEMS.getText().toString();
                                    {
                                        if (sz1.equals("")) {
                                            NumberFormat format = NumberFormat.getInstance(Locale.US);
                                            if (format instanceof DecimalFormat) {
                                                ((DecimalFormat) format).setMinimumFractionDigits(2);
                                                ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
                                            }

                                            Number number = format.parse(String.valueOf(szData.replace(',', '.')));
                                            double ndoubleData = number.doubleValue();
                                            String data1 = format.format(ndoubleData);
                                            tvMEMS.setText(String.valueOf(data1));
                                        } else {

                                            NumberFormat format = NumberFormat.getInstance(Locale.US);
                                            if (format instanceof DecimalFormat) {
                                                ((DecimalFormat) format).setMinimumFractionDigits(2);
                                                ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
                                            }

                                            Number number = format.parse(String.valueOf(szData.replace(',', '.')));
                                            double ndoubleData = number.doubleValue();
                                            String data1 = format.format(ndoubleData);
                                            tvMEMS.setText(sz1 + " " + ":" + " " + data1);
                                        }

                                    }
                                }

                            }
                            else {
                                if (bsensorId == GYROMETER_ID)
                                {
                                    // Gyroscope readings take the noise view and icon and are
                                    // appended the same way as accelerometer ones. A microphone
                                    // record overwrites tvNoise, so the view's final text depends
                                    // on the order of records in the packet.
                                    imgNoise.setImageResource(R.drawable.mems_brown);
                                    String szData = CalculateGyroIoT(bVjal, bValue);

                                    if (szData != null) {
                                        String sz1 = tvNoise.getText().toString();
                                        {
                                            if (sz1.equals("")) {
                                                NumberFormat format = NumberFormat.getInstance(Locale.US);
                                                if (format instanceof DecimalFormat) {
                                                    ((DecimalFormat) format).setMinimumFractionDigits(2);
                                                    ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
                                                }
                                                Number number = format.parse(String.valueOf(szData.replace(',', '.')));
                                                double ndoubleData = number.doubleValue();
                                                String data1 = format.format(ndoubleData);
                                                tvNoise.setText(String.valueOf(data1));
                                            } else {

                                                NumberFormat format = NumberFormat.getInstance(Locale.US);
                                                if (format instanceof DecimalFormat) {
                                                    ((DecimalFormat) format).setMinimumFractionDigits(2);
                                                    ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
                                                }

                                                Number number = format.parse(String.valueOf(szData.replace(',', '.')));
                                                double ndoubleData = number.doubleValue();
                                                String data1 = format.format(ndoubleData);
                                                tvNoise.setText(sz1 + " " + ":" + " " + data1);
                                            }

                                        }
                                    }

                                }
                                else {
                                    if (bsensorId == MAGNETOMETER_ID) {
                                        // Magnetometer readings take the light view with a magnet
                                        // icon and are appended the same way.
                                        imgLight.setImageResource(R.drawable.tools_magnet_512);
                                        String szData = CalculateMagnetoIoT(bVjal, bValue);

                                        if (szData != null) {
                                            String sz1 = tvLight.getText().toString();
                                            {
                                                if (sz1.equals("")) {
                                                    NumberFormat format = NumberFormat.getInstance(Locale.US);
                                                    if (format instanceof DecimalFormat) {
                                                        ((DecimalFormat) format).setMinimumFractionDigits(2);
                                                        ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
                                                    }
                                                    Number number = format.parse(String.valueOf(szData.replace(',', '.')));
                                                    double ndoubleData = number.doubleValue();
                                                    String data1 = format.format(ndoubleData);
                                                    tvLight.setText(String.valueOf(data1));
                                                } else {

                                                    NumberFormat format = NumberFormat.getInstance(Locale.US);

                                                    if (format instanceof DecimalFormat) {
                                                        ((DecimalFormat) format).setMinimumFractionDigits(2);
                                                        ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
                                                    }

                                                    Number number = format.parse(String.valueOf(szData.replace(',', '.')));
                                                    double ndoubleData = number.doubleValue();
                                                    String data1 = format.format(ndoubleData);
                                                    tvLight.setText(sz1 + " " + ":" + " " + data1);
                                                }

                                            }
                                        }

                                    }
                                    else {
                                    /*Calculation for Audio Sensors*/
                                        if (bsensorId == MICROPHONE_ID) {
                                            // Overwrites tvNoise rather than appending, replacing
                                            // any gyroscope text written earlier in this packet.
                                            String szData = CalculateNoiseIoT(bVjal, bValue);
                                            if (szData != null) {
                                                NumberFormat format = NumberFormat.getInstance(Locale.US);
                                                if (format instanceof DecimalFormat) {
                                                    ((DecimalFormat) format).setMinimumFractionDigits(2);
                                                    ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
                                                }

                                                Number number = format.parse(String.valueOf(szData.replace(',', '.')));
                                                double ndoubleData = number.doubleValue();
                                                String data1 = format.format(ndoubleData);
                                                tvNoise.setText(String.valueOf(data1));
                                            }
                                        }
                                        else {
                                        /*Calculation for Light Sensors*/
                                            if (bsensorId == PHOTO_SENSOR_ID) {
                                                // Clearing first drops any magnetometer text already
                                                // appended in this packet, so if the photo record
                                                // comes later the view shows only the lux value.
                                                tvLight.setText("");
                                                String szData = CalculateLightIoT(bVjal, bValue);
                                                if (szData != null) {
                                                    NumberFormat format = NumberFormat.getInstance(Locale.US);

                                                    if (format instanceof DecimalFormat) {
                                                        ((DecimalFormat) format).setMinimumFractionDigits(2);
                                                        ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
                                                    }

                                                    Number number = format.parse(String.valueOf(szData.replace(',', '.')));
                                                    double ndoubleData = number.doubleValue();
                                                    String data1 = format.format(ndoubleData);
                                                    tvLight.setText(data1 + " " + "Lux");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Advances one 4-byte record whether or not the id matched a branch, which keeps
                // later records aligned after an unknown id.
                bPos += 4;
            }

            // The time stamp comes from the phone's clock when decoding finishes, formatted for
            // the default locale.
            Date currentTime = Calendar.getInstance().getTime();
            String szTime = DateFormat.getTimeInstance().format(currentTime);
            tvTime.setText(szTime);
        }
        catch (Exception ex) {
            Toast dataCorrupt = Toast.makeText(getApplicationContext(), "Data seems to be corrupt", Toast.LENGTH_SHORT);
            dataCorrupt.show();
        }
    }

    /**
     * Joins the two bytes as an unsigned 16-bit value, low byte first, and divides by 16, so
     * results range from 0.00 to 4095.94. The text uses the default locale's decimal mark.
     */
    private String CalculatePressureIoT(byte bVjal, byte bValue) {
        int nScrach = 0;

        if (bVjal < 0) {
            // Negating and subtracting from 256 gives b + 256, the unsigned value; for example,
            // -16 becomes 240, which is 0xF0.
            int nbvjal = bVjal;
            nbvjal *=-1;
            int nVjal = 256 - nbvjal;
            nScrach = nScrach | nVjal;
        }
        else {
            nScrach = nScrach | bVjal;
        }

        if (bValue < 0) {
            int nbvalue = bValue;
            nbvalue *=-1;
            int nValue = 256 - nbvalue;
            // Shift binds tighter than |, so this ORs in nValue times 256.
            nScrach = nScrach | nValue << 8;
        }
        else {
            nScrach = nScrach | bValue << 8;
        }

        //Calculate payload for pressure
        /*	(VJAL+(VALUE*256))/16 */
        Double dVal = Double.valueOf(nScrach);
        dVal /= 16.00;
        try {
            return (String.format("%.2f", dVal));
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Reads the bytes as a signed 16-bit two's-complement value and divides by 1671.8. Bytes 0x10,
     * 0x0D give 3344, which shows as '2.00'. Bytes 0xF0, 0xF2 give 0xF2F0, which is -3344 and
     * shows as '-2.00'.
     */
    private String CalculateMagnetoIoT(byte bVjal, byte bValue) {
        int nScrach = 0;

        if (bVjal < 0) {
            int nbvjal = bVjal;
            nbvjal *=-1;
            int nVjal = 256 - nbvjal;
            nScrach = nScrach | nVjal;
        }
        else {
            nScrach = nScrach | bVjal;
        }

        if (bValue < 0) {
            int nbvalue = bValue;
            nbvalue *=-1;
            int nValue = 256 - nbvalue;
            nValue = nValue << 8;
            nScrach = nScrach + nValue;
        }
        else {
            nScrach = nScrach + (bValue << 8);
        }
        //detect if value is +ve or -ve by checking the very MSD.
        Double dValu = 0.0;
        int nSR = nScrach;
        // When bit 15 is set, (~n + 1) & 0xFFFF gives the magnitude 65536 - n, and that is then
        // negated. For example, 0xFFFF gives 1 and then -1.
        if (0x8000 == (nSR & 0x8000)) {
            //Calculate -ve value
            //Mask all other bits that is beside MSD. get the number by applying 2s complement.
            nScrach = (~nScrach + 1) & 0xFFFF;
            dValu = Double.valueOf(nScrach);
            dValu *= -1;
        }
        else {
            dValu = Double.valueOf(nScrach);
        }
        //	(VJAL+(VALUE*256))/1671.8
        dValu /= 1671.8;

        try {
            return (String.format("%.2f", dValu));
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Same signed decoding and 1671.8 divisor as CalculateMagnetoIoT, so results range from about
     * -19.60 to 19.60.
     */
    private String CalculateGyroIoT(byte bVjal, byte bValue) {
        int nScrach = 0;

        if (bVjal < 0) {
            int nbvjal = bVjal;
            nbvjal *=-1;
            int nVjal = 256 - nbvjal;
            nScrach = nScrach | nVjal;
        }
        else {
            nScrach = nScrach | bVjal;
        }

        if (bValue < 0) {
            int nbvalue = bValue;
            nbvalue *=-1;
            int nValue = 256 - nbvalue;
            nValue = nValue << 8;
            nScrach = nScrach + nValue;
        }
        else {
            nScrach = nScrach + (bValue << 8);
        }
        //detect if value is +ve or -ve by checking the very MSD.
        Double dValu = 0.0;
        int nSR = nScrach;
        if (0x8000 == (nSR & 0x8000)) {
            //Calculate -ve value
            //Mask all other bits that is beside MSD. get the number by applying 2s complement.
            nScrach = (~nScrach + 1) & 0xFFFF;
            dValu = Double.valueOf(nScrach);
            dValu *= -1;
        }
        else {
            dValu = Double.valueOf(nScrach);
        }
        //	(VJAL+(VALUE*256))/1671.8
        dValu /= 1671.8;

        try {
            return (String.format("%.2f", dValu));
        } catch (Exception ex) {

        }
        return null;
    }


    /**
     * Takes the unsigned 16-bit value and divides by 10 with integer division, so the fraction is
     * dropped. A raw 1234 gives '123', which the decoder shows as '123.00 Lux'.
     */
    private String CalculateLightIoT(byte bVjal, byte bValue) {
        int nScrach = 0;

        if (bVjal < 0) {
            int nbvjal = bVjal;
            nbvjal *=-1;
            int nVjal = 256 - nbvjal;
            nScrach = nScrach | nVjal;
        }
        else {
            nScrach = nScrach | bVjal;
        }

        if (bValue < 0)
        {
            int nbvalue = bValue;
            nbvalue *=-1;
            int nValue = 256 - nbvalue;
            nScrach = nScrach | nValue << 8;
        }
        else {nScrach = nScrach | bValue << 8;}

        try {
            int nTemp =  nScrach / 10;
            return String.valueOf(nTemp);
        } catch (Exception ex) {}
        return null;
    }

    /**
     * Returns the unsigned 16-bit value as a plain integer string with no scaling. Bytes 0x2C,
     * 0x01 give 300.
     */
    private String CalculateNoiseIoT(byte bVjal, byte bValue) {
        int nSrcach = 0;

        if (bVjal < 0){
            int nbvjal = bVjal;
            nbvjal *=-1;
            int nVjal = 256 - nbvjal;
            nSrcach = nSrcach | nVjal;
        }
        else {
            nSrcach  = nSrcach  | bVjal ;
        }

        if (bValue < 0) {
            int nbvalue = bValue;
            nbvalue *=-1;
            int nValue = 256 - nbvalue;
            nSrcach = nSrcach | nValue << 8;
        }
        else{
            nSrcach = nSrcach | bValue << 8;
        }

        try {
            return (String.format("%d", nSrcach));
        } catch (Exception ex) {

        }
        return null;
    }


    /**
     * Signed 16-bit value in tenths of a degree. Bytes 0xFA, 0x00 give 250, which is '25.00'.
     * Bytes 0xCE, 0xFF give 0xFFCE, whose two's complement is 50, so the result is '-5.00'.
     */
    private String CalculateTemperatureIoT(byte bVjal, byte bValue){
        int nScrach = 0;

        if (bVjal < 0){
            int nbvjal = bVjal;
            nbvjal *=-1;
            int nVjal = 256 - nbvjal;
            // Adding here gives the same result as the OR used in the other conversions, because
            // the low byte is below 256 and the high byte is shifted clear of it.
            nScrach += nVjal;
        }
        else {
            nScrach  += bVjal;
        }

        if (bValue < 0) {
            int nbvalue = bValue;
            nbvalue *=-1;
            int nValue = 256 - nbvalue;
            nValue = nValue << 8;
            nScrach += nValue;
        }

        else{
            nScrach += (bValue << 8);
        }
        //detect if temperature is +ve or -ve by checking the very MSD.
        Double dValueTemp = 0.00 ;
        int nScratchTem = nScrach;
        if (0x8000 == (nScratchTem & 0x8000)) {
            //Calculate -ve temperature
            //Mask all other bits that is beside MSD. get the number by applying 2s complement.
            nScrach =  (~nScrach+1) & 0xFFFF;
            dValueTemp = Double.valueOf(nScrach);
            dValueTemp *= -1;
        }
        else {
            dValueTemp = Double.valueOf(nScrach);
        }
        //Calculate payload to temperature
        //	(VJAL+(VALUE*256))/10
        dValueTemp /= 10.0;

        try {
            return ( String.format( "%.2f", dValueTemp ) );
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Returns the unsigned value as a double string, so 50 becomes '50.0'; no scaling is applied.
     */
    private String CalculateHumidityIoT(byte bVjal, byte bValue){
        int nSrcach = 0;

        if (bVjal < 0){
            int nbvjal = bVjal;
            nbvjal *=-1;
            int nVjal = 256 - nbvjal;
            nSrcach = nSrcach | nVjal;
        }
        else{
            nSrcach = nSrcach | bVjal;
        }

        if (bValue < 0) {
            int nbvalue = bValue;
            nbvalue *=-1;
            int nValue = 256 - nbvalue;
            nSrcach = nSrcach | nValue << 8;
        }
        else {
            nSrcach = nSrcach | bValue << 8;
        }

        Double nVal = Double.valueOf(nSrcach);
        try {
            return (String.valueOf(nVal)) ;
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Same signed decoding as CalculateMagnetoIoT, divided by 1671.8. 0x0000 gives '0.00' and
     * 0x7FFF gives '19.60'.
     */
    private String CalculateMEMSIoT(byte bVjal, byte bValue){
        int nScrach = 0;

        if (bVjal < 0) {
            int nbvjal = bVjal;
            nbvjal *=-1;
            int nVjal = 256 - nbvjal;
            nScrach = nScrach | nVjal;
        }
        else {
            nScrach += bVjal;
        }
        if (bValue < 0) {
            int nbvalue = bValue;
            nbvalue *=-1;
            int nValue = 256 - nbvalue;
            nValue = nValue << 8;
            nScrach = nScrach + nValue;
        }
        else {
            nScrach += (bValue << 8);
        }
        //detect if value is +ve or -ve by checking the very MSD.
        Double dValuACC = 0.0;
        int nSR = nScrach;
        if (0x8000 == (nSR & 0x8000)) {
            //Calculate -ve value
            //Mask all other bits that is beside MSD. get the number by applying 2s complement.
            nScrach = (~nScrach + 1) & 0xFFFF;
            dValuACC = Double.valueOf(nScrach);
            dValuACC *= -1;
        }
        else {
            dValuACC = Double.valueOf(nScrach);
        }
        //	(VJAL+(VALUE*256))/1671.8
        dValuACC /= 1671.8;

        try {

            return (String.format("%.2f", dValuACC));
        } catch (Exception ex) {

        }
        return null;
    }

    @Override
    protected void onRestart() {

        // Registers this screen's handler again as it returns to the front, so replies from the
        // shared static service reach this screen's decoder again.
        BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandlerSensorIoTBLE);
        super.onRestart();
    }

    /**
     * Stops both pollers and their tasks before leaving. Each timer is checked for null first,
     * because IoTTimer exists only after the options menu has been used.
     */
    @Override
    public void onBackPressed() {

        if(IoTTimer != null)
        {
            IoTTimer.cancel();
            // purge removes the cancelled tasks from the timer's queue.
            IoTTimer.purge();

            if(doThis!=null){
                doThis.cancel();

            }
        }
        if(defaultTimer != null)
        {
            defaultTimer.cancel();
            defaultTimer.purge();
            if(tmDefaultTimerTask!=null){
                tmDefaultTimerTask.cancel();

            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // However the screen closes, its pollers stop with it.
        defaultTimer.cancel();
        // IoTTimer exists only after the options menu was used, hence the null check.
        if (IoTTimer != null)
            IoTTimer.cancel();
        super.onDestroy();
    }

    /**
     * Receives reply packets from the BLE service. Built with no Looper argument, it is tied to
     * the thread that creates the activity, the UI thread, so DecodeMessageFromBLE can touch views
     * directly. Only msg.obj is read, whatever msg.what holds.
     */
    private final Handler mHandlerSensorIoTBLE = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final byte[] data = (byte[]) msg.obj;
            // if packet is corrupted.don't do anything
            if (data[0] == CommandPackets.SPIRIT1 && data[1] == CommandPackets.ANDROID && data[2] == 0x32 && data[3] == 0x00 && data[14] == 0x0C) {
                DecodeMessageFromBLE(data);
            }
        }
    };
}
