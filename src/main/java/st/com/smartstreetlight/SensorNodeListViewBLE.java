/*
 * Shows the known mesh nodes in a list and sends lighting and mesh commands to them over Bluetooth
 * Low Energy, writing packets built by CommandPackets to the receive characteristic held in
 * BLEDeviceScanActivity's static fields. Replies arrive in mHandleSensorNodeListView, which this
 * activity registers with the shared BLE service when the service connects and again on each
 * restart and resume. A mesh status reply that follows a press of the mesh button is decoded by
 * SetTreeData into the static tree, node count and depth fields of BLENodesCategory, and then
 * SliderActivity is opened. Tapping a node stores its list position as the selected node and opens
 * SensorIoTBLE.
 */
package st.com.smartstreetlight;

import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.List;

public class SensorNodeListViewBLE extends AppCompatActivity {
    ListView lv;
    /**
     * IP string of the last long-pressed node, set by onLongListItemClick.
     */
    String strSelectedNode;
    private BluetoothGattService gattService=null;
    private BluetoothGattCharacteristic RX_gattCharac= null;
    private BluetoothGattCharacteristic TX_gattCharac = null;
    List<BluetoothGattService> SERVICES;
    CommonClass objCommonSensorNode;
    public Context c;
    /**
     * Result of the most recent long-press handler, which onLongListItemClick always makes true.
     */
    static boolean blongClick;
    /**
     * Gate for the LED update in the reply handler, which runs only while this equals 1; every
     * button on this screen resets it to 0.
     */
    public static int param;

    private boolean is_mesh_called = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nodelist);
        // The application object supplies both the alias array and the address array that the list
        // adapter shows side by side.
        objCommonSensorNode = (CommonClass) getApplication();
        lv = (ListView) findViewById(R.id.lvWiFiAccessPoint);
        lv.setAdapter(new CustomListViewAdapterBLE(this, objCommonSensorNode.GetIPAliasNodes(), objCommonSensorNode.GetIPNodes()));
        // Kept so the dim dialog, created inside a click listener, can use this activity as its
        // context.
        c=this;

        Button mesh = (Button) findViewById(R.id.mesh);
        mesh.setText("6LoWPAN Mesh");
        mesh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] readCmdByteBuffer = null;
                // The status request is only sent here; the reply comes back later in
                // mHandleSensorNodeListView, where byte 6 carries the node count.
                readCmdByteBuffer = CommandPackets.SPIRI1_GetMeshNetworkStatus();
                is_mesh_called = true;
                sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, readCmdByteBuffer);
            }
        });


        Button ALL_OFF = (Button) findViewById(R.id.btnAllOff);
        ALL_OFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                param = 0;
                byte[] readCmdByteBuffer = null;
                // The switch-off packet is addressed with index 0 and the first entry of the node
                // address array, so at least one address must exist or the array access throws.
                readCmdByteBuffer = CommandPackets.All_Node_Off((byte) 0, objCommonSensorNode.GetIPNodes()[0]);
                sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, readCmdByteBuffer);
            }
        });

        Button ALL_ON = (Button) findViewById(R.id.btnAllOn);
        ALL_ON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                param = 0;
                byte[] readCmdByteBuffer = null;
                // Same addressing as the all-off button, with the switch-on packet.
                readCmdByteBuffer = CommandPackets.All_Node_On((byte) 0, objCommonSensorNode.GetIPNodes()[0]);
                sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, readCmdByteBuffer);
            }
        });

        Button All_DIM = (Button) findViewById(R.id.dim);
        All_DIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press builds a new dialog from the lightonoff layout and hides its on and
                // off buttons, so only the seek bar remains.
                final Dialog dialog = new Dialog(c);
                param = 0;
                dialog.setContentView(R.layout.lightonoff);
                dialog.setTitle("Controlling All Lights");
                dialog.setCancelable(true);
                SeekBar sb = (SeekBar) dialog.findViewById(R.id.seekBar);
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        seekBar.setProgress(progress);
                        // Seek bar positions 0 to 4 map to dim levels 0, 25, 50, 75 and 100; for
                        // example position 3 sends a Set_All_Node_Dim packet with level 75, and
                        // any other position sends nothing. Each case addresses the packet with
                        // the selected node index from BLENodesCategory.objCommon and the address
                        // stored at that index.
                        switch (seekBar.getProgress()) {
                            case 0: {
                                String[] nodes = BLENodesCategory.objCommon.GetIPNodes();
                                byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
                                byte[] readCmdByteBuffer = CommandPackets.Set_All_Node_Dim(selectedNode, nodes[selectedNode], (byte) 0);
                                sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, readCmdByteBuffer);
                                break;
                            }
                            case 1: {
                                String[] nodes = BLENodesCategory.objCommon.GetIPNodes();
                                byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
                                byte[] readCmdByteBuffer = CommandPackets.Set_All_Node_Dim(selectedNode, nodes[selectedNode], (byte) 25);
                                sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, readCmdByteBuffer);
                                break;
                            }

                            case 2: {
                                String[] nodes = BLENodesCategory.objCommon.GetIPNodes();
                                byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
                                byte[] readCmdByteBuffer = CommandPackets.Set_All_Node_Dim(selectedNode, nodes[selectedNode], (byte) 50);
                                sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, readCmdByteBuffer);
                                break;
                            }
                            case 3: {
                                String[] nodes = BLENodesCategory.objCommon.GetIPNodes();
                                byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
                                byte[] readCmdByteBuffer = CommandPackets.Set_All_Node_Dim(selectedNode, nodes[selectedNode], (byte) 75);
                                sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, readCmdByteBuffer);
                                break;
                            }
                            case 4: {
                                String[] nodes = BLENodesCategory.objCommon.GetIPNodes();
                                byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
                                byte[] readCmdByteBuffer = CommandPackets.Set_All_Node_Dim(selectedNode, nodes[selectedNode], (byte) 100);
                                sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, readCmdByteBuffer);
                                break;
                            }
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                Button onButt = (Button) dialog.findViewById(R.id.onButt);
                onButt.setVisibility(View.GONE);
                Button offButt = (Button) dialog.findViewById(R.id.offButt);
                offButt.setVisibility(View.GONE);
                dialog.show();
            }
        });


        /*
     * Measure long press of listitem
	 */
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Returning true consumes the long press, so the item click listener does not also
                // fire for the same touch.
                blongClick = onLongListItemClick(lv, view, position, id);
                return blongClick;
            }
        });

		/*
		 * Measure click of listitem
		 */
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(lv, view, position, id);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes a packet to the receive characteristic found by BLEDeviceScanActivity, addressed to
     * the device address given. Both checks read the static BLEDeviceScanActivity fields rather
     * than the gattService argument; when the service or the characteristic is missing, a long
     * toast is shown and nothing is written.
     */
    private void sendCommand(BluetoothGattService gattService, String BLEAdd, byte[] readCmdByteBuffer) {
        if (BLEDeviceScanActivity.gattService != null) {
            if (BLEDeviceScanActivity.RX_gattCharac != null) {
                boolean bFlag = BLEDeviceScanActivity.mBluetoothLeService.writeCharacteristic(BLEAdd, BLEDeviceScanActivity.RX_gattCharac, readCmdByteBuffer);
            } else {
                Toast.makeText(getApplication(), "USB dongle receive data characteristic not present",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplication(), "Service not found.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Handler for responses received over BLE
     */
    private final Handler mHandleSensorNodeListView = new Handler() {
        @Override
        public void handleMessage(Message msgNodeList) {
            // msg.obj must hold the raw reply bytes; bytes 0 to 3 are compared with CommandPackets
            // constants and a zero byte to decide which kind of reply this is.
            byte[] readBufNodeList = (byte[]) msgNodeList.obj;

            // The length test keeps index 6, the node count, in range.
            if (readBufNodeList.length > 6
                    && readBufNodeList[0] == CommandPackets.SPIRIT1
                    && readBufNodeList[1] == CommandPackets.ANDROID
                    && readBufNodeList[2] == CommandPackets.GET_MESH_NETWORK_STATUS
                    && readBufNodeList[3] == 0x00) {

                // is_mesh_called is set true at construction and by each press of the mesh button,
                // so the tree is built and SliderActivity opened only for the first non-zero
                // status reply after a press. Later replies fall to the toast.
                if (readBufNodeList[6] != 0 && is_mesh_called) {
                    is_mesh_called = false;
                    // The tree is built before SliderActivity starts, so the BLENodesCategory
                    // fields are already filled when the new screen is created.
                    SetTreeData(readBufNodeList);


                    Intent i = new Intent(SensorNodeListViewBLE.this, SliderActivity.class);
                    startActivity(i);
                } else

                {
                    Toast.makeText(getApplication(), "No Nodes Found", Toast.LENGTH_SHORT).show();

                }
            }

            else if(readBufNodeList.length > 17 && readBufNodeList [0] == CommandPackets.SPIRIT1 && readBufNodeList [1] == CommandPackets.MICRO && readBufNodeList [2] == 0x51 && readBufNodeList [3] == 0x00 && readBufNodeList [15] == 0x01 && readBufNodeList[14] == 0x10 && ((int)(readBufNodeList [17]) + 0xff + 0x01) == 0xaa)
            {
                // Reached for a reply longer than 17 bytes with the MICRO marker, command 0x51,
                // and bytes 14 and 15 equal to 0x10 and 0x01. Adding 0xff + 0x01 turns signed byte
                // 17 into its unsigned value, so the test passes only when that byte is 0xAA,
                // which Java holds as -86: -86 + 256 = 170.
                if(param == 1)
                CustomListViewAdapterBLE.ChangeLED();
            }

        }

    };
    // Code to activate service
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service is kept in a static field of BLEDeviceScanActivity, so every screen that
            // reads that field uses the same instance; if initialize fails, this screen is closed.
            BLEDeviceScanActivity.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandleSensorNodeListView);

            if (!BLEDeviceScanActivity.mBluetoothLeService.initialize()) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // onRestart and onResume read this field directly, so it must be set again before
            // either runs.
            BLEDeviceScanActivity.mBluetoothLeService = null;
        }
    };

    @Override
    protected void onRestart() {
        // Registers this screen's handler again on return from another activity, so mesh status
        // and LED replies reach this screen instead of a handler registered elsewhere.
        BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandleSensorNodeListView);
        super.onRestart();

    }

    @Override
    protected void onResume() {
        // onResume also follows onCreate, so the handler is set here on first start as well as
        // after onRestart.
        BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandleSensorNodeListView);
        super.onResume();



    }

    /**
     * Decodes a mesh status reply into BLENodesCategory: byte 6 gives the record count, and each
     * 16-byte record from index 7 holds a parent address in its first 8 bytes and a child address
     * in its last 8. The tree gets one root row plus one row per record, each row being parent,
     * child and depth, and keymax ends as the deepest depth seen.
     */
    public void SetTreeData(byte val[]) {

        String a1, a2, a3, a4, a5, a6, a7, a8;
        String b1, b2, b3, b4, b5, b6, b7, b8;

        int count = 0;
        // keymax is reset so the depth from an earlier reply does not carry over.
        BLENodesCategory.keymax=0;
        // Adding 0xff + 0x01 gives the unsigned value of a negative byte: a count byte of -56
        // becomes 200.
        if (val[6] < 0) {
            BLENodesCategory.nodes = Integer.parseInt(String.format("%d", ((int) val[6] + 0xff + 0x01)));
        } else
        BLENodesCategory.nodes = Integer.parseInt(String.format("%d", val[6]));

        // Clamps the count to the whole records present, so every index read below stays in range:
        // a 39-byte reply holds (39 - 7) / 16 = 2 records even if byte 6 says 5. If this leaves
        // zero, the tree is a single row that stays all null.
        int availableNodes = Math.max(0, (val.length - 7) / 16);
        if (BLENodesCategory.nodes > availableNodes) {
            BLENodesCategory.nodes = availableNodes;
        }

        BLENodesCategory.tree = new String[BLENodesCategory.nodes + 1][3];
        while (count < BLENodesCategory.nodes) {

            // Each byte is made unsigned before %02X formatting, since a negative int would print
            // as eight hex digits; -1 becomes 255 and prints FF, while 10 prints 0A.
            if (val[7 + (count * 16)] < 0) {
                a1 = String.format("%02X", ((int) val[7 + (count * 16)] + 0xff + 0x01));
            } else
                a1 = String.format("%02X", (int) val[7 + (count * 16)]);

            if (val[8 + (count * 16)] < 0) {
                a2 = String.format("%02X", ((int) val[8 + (count * 16)] + 0xff + 0x01));
            } else
                a2 = String.format("%02X", (int) val[8 + (count * 16)]);

            if (val[9 + (count * 16)] < 0) {
                a3 = String.format("%02X", ((int) val[9 + (count * 16)] + 0xff + 0x01));
            } else
                a3 = String.format("%02X", (int) val[9 + (count * 16)]);

            if (val[10 + (count * 16)] < 0) {
                a4 = String.format("%02X", ((int) val[10 + (count * 16)] + 0xff + 0x01));
            } else
            a4 = String.format("%02X", (int) val[10 + (count * 16)]);

            if (val[11 + (count * 16)] < 0) {
                a5 = String.format("%02X", ((int) val[11 + (count * 16)] + 0xff + 0x01));
            } else
                a5 = String.format("%02X", (int) val[11 + (count * 16)]);

            if (val[12 + (count * 16)] < 0) {
                a6 = String.format("%02X", ((int) val[12 + (count * 16)] + 0xff + 0x01));
            } else
                a6 = String.format("%02X", (int) val[12 + (count * 16)]);

            if (val[13 + (count * 16)] < 0) {
                a7 = String.format("%02X", ((int) val[13 + (count * 16)] + 0xff + 0x01));
            } else
                a7 = String.format("%02X", (int) val[13 + (count * 16)]);

            if (val[14 + (count * 16)] < 0) {
                a8 = String.format("%02X", ((int) val[14 + (count * 16)] + 0xff + 0x01));
            } else
                a8 = String.format("%02X", (int) val[14 + (count * 16)]);

            // Record bytes 0 to 7, which are indices 7 to 14 for the first record, form the parent
            // address as eight colon-separated hex pairs.
            String adress1 = a1 + ":" + a2 + ":" + a3 + ":" + a4 + ":" + a5 + ":" + a6 + ":" + a7 + ":" + a8;
            //ADD NODE ADDRESS
            if (val[15 + (count * 16)] < 0) {
                b1 = String.format("%02X", ((int) val[15 + (count * 16)] + 0xff + 0x01));
            } else
                b1 = String.format("%02X", (int) val[15 + (count * 16)]);

            if (val[16 + (count * 16)] < 0) {
                b2 = String.format("%02X", ((int) val[16 + (count * 16)] + 0xff + 0x01));
            } else
                b2 = String.format("%02X", (int) val[16 + (count * 16)]);

            if (val[17 + (count * 16)] < 0) {
                b3 = String.format("%02X", ((int) val[17 + (count * 16)] + 0xff + 0x01));
            } else
                b3 = String.format("%02X", (int) val[17 + (count * 16)]);

            if (val[18 + (count * 16)] < 0) {
                b4 = String.format("%02X", ((int) val[18 + (count * 16)] + 0xff + 0x01));
            } else
                b4 = String.format("%02X", (int) val[18 + (count * 16)]);

            if (val[19 + (count * 16)] < 0) {
                b5 = String.format("%02X", ((int) val[19 + (count * 16)] + 0xff + 0x01));
            } else
                b5 = String.format("%02X", (int) val[19 + (count * 16)]);

            if (val[20 + (count * 16)] < 0) {
                b6 = String.format("%02X", ((int) val[20 + (count * 16)] + 0xff + 0x01));
            } else
                b6 = String.format("%02X", (int) val[20 + (count * 16)]);

            if (val[21 + (count * 16)] < 0) {
                b7 = String.format("%02X", ((int) val[21 + (count * 16)] + 0xff + 0x01));
            } else
                b7 = String.format("%02X", (int) val[21 + (count * 16)]);

            if (val[22 + (count * 16)] < 0) {
                b8 = String.format("%02X", ((int) val[22 + (count * 16)] + 0xff + 0x01));
            } else
                b8 = String.format("%02X", (int) val[22 + (count * 16)]);

            // Record bytes 8 to 15 form the child address in the same format.
            String adress2 = b1 + ":" + b2 + ":" + b3 + ":" + b4 + ":" + b5 + ":" + b6 + ":" + b7 + ":" + b8;

            // The first record's parent becomes the root: row 0 has an empty parent and depth 0,
            // and the address is also stored as border_mac.
            if (count == 0) {
                BLENodesCategory.border_mac = adress1;
                BLENodesCategory.tree[count][0] = "";
                BLENodesCategory.tree[count][1] = adress1;
                BLENodesCategory.tree[count][2] = "0";
            }
            // Record count goes in row count + 1, leaving row 0 for the root; its depth column
            // stays null until the search below finds its parent.
            BLENodesCategory.tree[count + 1][0] = adress1;
            BLENodesCategory.tree[count + 1][1] = adress2;


            // The level is one deeper than the first earlier entry whose child is this parent
            for (int i = 0; i <= count; i++) {
                // Rows 0 to count all hold a child address by now, so equals is never called on
                // null. Example: record 0 with parent B and child X matches row 0 (child B, depth
                // 0) and gets depth 1; record 1 with parent X matches row 1 and gets depth 2,
                // leaving keymax at 2.
                if (BLENodesCategory.tree[i][1].equals(adress1) && BLENodesCategory.tree[i][2] != null) {

                    // A row whose level string is still null is passed over, leaving this
                    // record's level null too.
                    int level = Integer.parseInt(BLENodesCategory.tree[i][2].trim()) + 1;
                    BLENodesCategory.keymax = Math.max(BLENodesCategory.keymax, level);

                    BLENodesCategory.tree[count + 1][2] = ""+level;
                    break;
                }
            }



            count++;
        }

    }

    /**
     * Stores the tapped position as the selected node index in the application object, then opens
     * SensorIoTBLE. The byte cast keeps only the low eight bits of the position.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {

        String selectedValue = (String) l.getAdapter().getItem(position);
        objCommonSensorNode.SetSelectedNode((byte) position);
        Intent intent = new Intent(SensorNodeListViewBLE.this, SensorIoTBLE.class);
        startActivity(intent);
    }

    /**
     * Only records which node address was long-pressed; no screen is opened.
     */
    protected boolean onLongListItemClick(ListView l, View v, int position, long id) {

        strSelectedNode = objCommonSensorNode.GetIPNodes()[position];
        return true;
    }

    /**
     * Shows the AliasName dialog through the platform fragment manager with an empty tag.
     */
    private void SetAliasNameforIP() {

        AliasName editNameDialog = new AliasName();

        editNameDialog.show(getFragmentManager(), "");

    }


}
