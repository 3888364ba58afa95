/*
 * Shows the same sensor-node rows as the classic adapter, but sends switch-on and switch-off
 * packets as a BLE characteristic write through the static service and characteristic held by
 * BLEDeviceScanActivity. Its row state, clicked view and position are static. The static ChangeLED
 * can therefore be called from elsewhere to flip and repaint the last clicked button once a
 * confirmation arrives. A click sets SensorNodeListViewBLE.param to 1, picks on or off from
 * NodeArray, and writes the packet.
 */
package st.com.smartstreetlight;

import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * BLE variant of CustomListViewAdapter. Its NodeArray, iPosition and clickedView are static and
 * separate from that class's fields, so ChangeLED can run without an instance.
 */
public class CustomListViewAdapterBLE extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;
    /**
     * Holds on/off state per row, shared by every instance of this class and kept apart from
     * CustomListViewAdapter.NodeArray. Positions of 20 or more overflow it.
     */
    static byte[] NodeArray = new byte[20];
    /**
     * Set on each click and read by ChangeLED. Because it is static, it keeps a reference to the
     * last clicked button, and so to that button's context.
     */
    public static View clickedView = null;
    static public int iPosition;
    ImageButton imgTarget;
    String[] strIPNodes;
    private BluetoothGattService gattService = null;
    public CustomListViewAdapterBLE(Context context, String[] values,String[] stripnodes)
    {
        super(context, R.layout.sensornodelistview, values);
        this.context = context;
        this.values = values;

        strIPNodes = stripnodes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call builds a new row with a new listener.
        View rowView = inflater.inflate(R.layout.sensornodelistview, parent, false);
        // Overwritten for each row drawn and each click; ChangeLED takes the clicked row's
        // position from clickedView's tag.
        iPosition = position;
        TextView txtStatusString = (TextView) rowView.findViewById(R.id.txtViewIpAddress);
        ImageView imgNodeView = (ImageView) rowView.findViewById(R.id.imgNode);
        imgTarget = (ImageButton) rowView.findViewById(R.id.imgTargetNode);
        txtStatusString.setText(values[position]);
        imgTarget.setTag(position);
        if( NodeArray[position]==0)
        {

            imgTarget.setImageResource(R.drawable.target_off_50);
        }
        else if(NodeArray[position]==1)
        {

            imgTarget.setImageResource(R.drawable.target_50);
        }
        imgTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedView =v;

                Object tag = v.getTag();
                // Set to 1 before the packet is built and sent, on every click.
                SensorNodeListViewBLE.param=1;
                if (tag instanceof Integer) {
                    iPosition = (int) tag;
            }
                // The state is not changed here. ChangeLED flips it and repaints clickedView.
                if(NodeArray[iPosition]==0)
                {
                    String strIp =  strIPNodes[iPosition];
                    byte[] data = CommandPackets.Set_Node_On((byte) iPosition,strIp);
                    // gattService is passed in, but sendCommand decides by
                    // BLEDeviceScanActivity.gattService and BLEDeviceScanActivity.RX_gattCharac
                    // and writes to BLEDeviceScanActivity.BLEAdd.
                    sendCommand(gattService, BLEDeviceScanActivity.BLEAdd, data);
                }
                else if(NodeArray[iPosition]==1)
                {
                    String strIp =  strIPNodes[iPosition];
                    byte[] data = CommandPackets.Set_Node_Off((byte) iPosition,strIp);
                    sendCommand(gattService, BLEDeviceScanActivity.BLEAdd, data);

                }
            }

        });
        return rowView;
    }

    //-------------------------------For BLE support----------------------------------------------------------
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BLEDeviceScanActivity.mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandlerSensorIoTBLE_Lights);
            BLEDeviceScanActivity.mBluetoothLeService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BLEDeviceScanActivity.mBluetoothLeService = null;
        }
    };
    private final Handler mHandlerSensorIoTBLE_Lights = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] readBuf = (byte[]) msg.obj;

        }
    };


    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * The characteristic is written only when BLEDeviceScanActivity has both a service and an RX
     * characteristic. Otherwise a long toast names what is absent and the command is not sent.
     * mBluetoothLeService is not checked for null here.
     */
    private void sendCommand(BluetoothGattService gattService, String BLEAdd, byte[] CR95HFCommand) {

        if (BLEDeviceScanActivity.gattService != null) {
            if (BLEDeviceScanActivity.RX_gattCharac != null) {
                BLEDeviceScanActivity.mBluetoothLeService.writeCharacteristic(BLEAdd, BLEDeviceScanActivity.RX_gattCharac, CR95HFCommand);
            } else {
                Toast.makeText(getContext(), "USB dongle receive data characteristic not present",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), "Service not found.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Flips the state of clickedView's row, the last clicked button's, between 0 and 1 and repaints
     * clickedView. Throws NullPointerException if no button has been clicked yet.
     */
    public static void ChangeLED()
    {
        // The position comes from the clicked view's tag, not from iPosition, which getView
        // overwrites whenever rows are drawn.
        iPosition = (int) clickedView.getTag();
        if( NodeArray[iPosition]==0)
        {
            NodeArray[iPosition]= 1;
            ImageButton changeBulb = (ImageButton) clickedView;
            changeBulb.setImageResource(R.drawable.target_50);
        }
        else
        if( NodeArray[iPosition]==1)
        {
            NodeArray[iPosition]= 0;
            ImageButton changeBulb = (ImageButton) clickedView;
            changeBulb.setImageResource(R.drawable.target_off_50);
        }
    }
}
