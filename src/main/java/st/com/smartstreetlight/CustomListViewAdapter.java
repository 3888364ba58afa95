/*
 * Shows one row per sensor node, with a target button that sends a switch-on or switch-off packet
 * to that node over the classic Bluetooth service. Each button's image comes from the shared
 * static NodeArray, where 0 means off and 1 means on. A click sends a command but leaves the state
 * as it is. The state flips in ChangeLED only when mHandlerBlinker receives a matching reply.
 * mHandlerBlinker is registered on MainActivity.mBluetoothService at construction and again on
 * every click, so replies come back to this adapter.
 */
package st.com.smartstreetlight;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomListViewAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;
    /**
     * Holds on/off state per row position and is static, so it outlives this adapter instance. It
     * has 20 slots, and a row position of 20 or more makes getView and onClick throw
     * ArrayIndexOutOfBoundsException.
     */
    static byte[] NodeArray = new byte[20];
    int iPosition;
    ImageButton imgTarget;
    CommonClass objCommonClass;
    View clickedView = null;
    Boolean clicked = false;

    String[] strAliasName;
    String[] strIPNodes;

    /**
     * strIPNodes must be index-aligned with values, because a click at position p sends
     * strIPNodes[p] along with p.
     */
    public CustomListViewAdapter(Context context, String[] values,String[] stripnodes) {
        super(context, R.layout.sensornodelistview, values);
        this.context = context;
        this.values = values;
        MainActivity.mBluetoothService.SetHandler(mHandlerBlinker);
        strIPNodes = stripnodes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never reused, so each button gets
        // a fresh listener and tag.
        View rowView = inflater.inflate(R.layout.sensornodelistview, parent, false);
            // iPosition is overwritten for every row drawn and every click; ChangeLED takes the
            // clicked row's position from clickedView's tag.
            iPosition = position;
        TextView txtStatusString = (TextView) rowView.findViewById(R.id.txtViewIpAddress);
        ImageView imgNodeView = (ImageView) rowView.findViewById(R.id.imgNode);
        imgTarget = (ImageButton) rowView.findViewById(R.id.imgTargetNode);
        txtStatusString.setText(values[position]);
        imgTarget.setTag(position);
        // Only 0 and 1 choose an image. Any other value leaves the image the layout gives the
        // button.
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
                // The Bluetooth service holds a single handler, and GeneralSettings installs its
                // own. Registering again here makes sure the reply to this click reaches
                // mHandlerBlinker.
                MainActivity.mBluetoothService.SetHandler(mHandlerBlinker);
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    iPosition = (int) tag;
            }
                // The stored state is not changed on click. It flips only in ChangeLED when a
                // matching reply arrives, and clickedView keeps the clicked button for that repaint.
                if(NodeArray[iPosition]==0)
                {
                    String strIp =  strIPNodes[iPosition];
                    // The row position is cast to byte, so positions above 127 would go out as
                    // negative bytes. The IP string for that row is passed with it.
                    byte[] data = CommandPackets.Set_Node_On((byte) iPosition,strIp);
                   sendMessageToBlueTooth(data);

                }
                else if(NodeArray[iPosition]==1)
                {
                    String strIp =  strIPNodes[iPosition];
                    byte[] data = CommandPackets.Set_Node_Off((byte) iPosition,strIp);
                    sendMessageToBlueTooth(data);

                }
            }

        });
        return rowView;
    }
    /**
     * Runs on the thread that created the adapter. Only MESSAGE_READ does anything. The
     * state-change and write cases read their data and then ignore it.
     */
    private final Handler mHandlerBlinker = new Handler(){
        String[] strNetworkInformation = null;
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
                    // The reply is matched only on bytes 0, 1, 2, 3 and 6. No node number is read
                    // from it, so any matching reply flips whichever button was clicked last.
                    if (readBuf[0] == CommandPackets.SPIRIT1 && readBuf[1] == CommandPackets.ANDROID && readBuf[2] == (byte)0x51 && readBuf[3] == (byte)0x00&& readBuf[6] == (byte)0x00)
                    {
                       ChangeLED();
                    }
                    else
                    if (readBuf[0] == CommandPackets.SPIRIT1 && readBuf[1] == CommandPackets.ANDROID && readBuf[2] == (byte)0x48)
                    {

                    }

                    break;
            }
        }
    };
    /**
     * These are local copies of the message codes; the Bluetooth service must send the same values
     * for the switch above to match.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * When the service is not connected, the packet is dropped without any message to the user. A
     * zero-length packet is never written.
     */
    private void sendMessageToBlueTooth(byte [ ] BCPacket)
    {
        if(MainActivity.mBluetoothService.getState() != BluetoothService.STATE_CONNECTED)
        {
            return;
        }
        if(BCPacket.length > 0)
        {
            MainActivity.mBluetoothService.write(BCPacket);
        }

    }
    /**
     * Flips the state of the last clicked button's row between 0 and 1 and repaints clickedView, that
     * button. Throws NullPointerException if no button has been clicked yet.
     */
    public void ChangeLED()
    {
        // The position is read again from the view's tag, because iPosition may have been
        // overwritten by getView drawing other rows since the click.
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
