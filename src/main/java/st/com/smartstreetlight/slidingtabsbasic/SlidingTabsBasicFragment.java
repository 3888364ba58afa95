/*
 * Shows a Bluetooth mesh of lamp nodes as a tree, and lets the user switch, dim and poll single
 * nodes or all nodes through a BLE service. Replies from the service arrive at mHandleBLE, which
 * routes them by their header bytes. A network-status reply stores node addresses and database
 * aliases, then asks for the mesh topology. A topology reply rebuilds the shared tree table
 * through SetTreeData, starts SliderActivity and closes the current activity. A node-status reply
 * is decoded into the open dialog's sensor views. Outgoing packets all go through sendCommand, and
 * node indices are shared through BLENodesCategory.objCommon, whose address and alias arrays are
 * indexed in the same order.
 */
package st.com.smartstreetlight.slidingtabsbasic;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import st.com.smartstreetlight.AliasName;
import st.com.smartstreetlight.BLEDeviceScanActivity;
import st.com.smartstreetlight.BLENodesCategory;
import st.com.smartstreetlight.BluetoothLeService;
import st.com.smartstreetlight.CommandPackets;
import st.com.smartstreetlight.CommonClass;
import st.com.smartstreetlight.IconTreeItemHolder;
import st.com.smartstreetlight.MainActivity;
import st.com.smartstreetlight.R;
import st.com.smartstreetlight.SliderActivity;
import st.com.smartstreetlight.common.view.SlidingTabLayout;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

/**
 * Fragment which shows the mesh node tree inside a {@link ViewPager}.
 */
public class SlidingTabsBasicFragment extends Fragment {
	
	private SlidingTabLayout mSlidingTabLayout;
	private ViewPager mViewPager;
    
    /**
     * Tree view built in instantiateItem; the selection button and the click listeners call it, so
     * they work only after the page has been built.
     */
    private AndroidTreeView tView;
    
    /**
     * Saved state kept from onCreateView so that instantiateItem, which runs later, can restore
     * the tree view's state under the key tState.
     */
    Bundle bundle;

    static final String LOG_TAG = "SlidingTabsBasicFragment";
    
    /**
     * Spinner read by PopulateSpinnerControl and OnItemSelected; a spinner position is used
     * directly as a node index.
     */
    Spinner spinNode;
    Switch swLightControl;
    
    String strRequestedIP;
    String strSelectedNode;
    
    /**
     * This fragment's own service field. ReadNodeStatus passes it, but sendCommand checks
     * BLEDeviceScanActivity's static service instead, so this value does not decide whether a
     * packet goes out.
     */
    private BluetoothGattService gattService = null;
	private BluetoothGattCharacteristic RX_gattCharac = null,  TX_gattCharac = null;
	
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	
	private boolean selectionModeEnabled = false;
	
	/**
	 * Static, so it refers to the status bar of the page most recently built by any instance.
	 */
	public static TextView statusBar2;
	
	/**
	 * Sensor type codes, compared in DecodeMessageFromBLE with the upper nibble of each entry's
	 * first byte. The low nibble of each code is zero, so a code can equal the masked value. The
	 * codes are public, static and not final, so other code can reassign them.
	 */
	public static int TEMPERATURE_SENSOR_ID         = 0x10;
	public static int PRESSURE_SENSOR_ID            = 0x20;
	public static int HUMIDITY_SENSOR_ID            = 0x30;
	public static int ACCELEROMETER_ID              = 0x40;
	public static int PHOTO_SENSOR_ID               = 0x60;
	public static int MICROPHONE_ID                 = 0x50;
	public static int GYROMETER_ID                  = 0x80;
	public static int MAGNETOMETER_ID               = 0x90;
	public static int PIR                           = 0xA0;
	public static int BATTERY_ID                    = 0x70;
	public static int NO_SENSOR_DETECTED            = 0xFF;
	
	/**
	 * Id of the node whose status was last requested; ReadNodeStatus writes it.
	 */
	byte bRequestedNodeId;
	
	List<BluetoothGattService> SERVICES;
	
	/**
	 * Polling timer and its task. They are static so that a long click, the dialog's dismiss
	 * listener and onDestroy all cancel the same current timer. A cancelled Timer cannot be
	 * scheduled again, so StartDefaultTimerToReadSensorValue replaces both each time.
	 */
	public static Timer defaultTimer;
	public static TimerTask tmDefaultTimerTask;
	
	/**
	 * Views inside the control dialog of the most recent long click. They stay null until a dialog
	 * has opened, and DecodeMessageFromBLE writes into them.
	 */
	TextView tvTemperature, tvPressure, tvHumidity, tvLight, tvNoise, tvPIR, tvMEMS;
	ImageView imgTemperature, imgPressure, imgHumidity, imgLight, imgNoise;
	ImageView imgPIR, imgMEMS;
	
	ListView lv;
	boolean arr[];
	
	public static Timer IoTTimer;
	public static TimerTask doThis;
	static boolean blongClick = false;
	
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The state is kept here because the tree is built later, in the adapter's
		// instantiateItem, not in this method.
		bundle = savedInstanceState;
        return inflater.inflate(R.layout.fragment_sample, container, false);
    }
	
	@Override
	public void onDestroy() {
		// Stops node polling, so the timer thread does not keep posting status requests after the
		// fragment is gone.
		if (defaultTimer != null)
			defaultTimer.cancel();
		super.onDestroy();
	}
	
	private void SetAliasNameforIP(){
		AliasName aliasNameObj = new AliasName();
		
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The adapter builds the whole tree page when its single page is instantiated; this method
        // sets nothing else up.
        mViewPager.setAdapter(new SamplePagerAdapter());
        
	}
	
	/**
	 * Adapter with one untitled page whose view is the tree screen. The fragment's BLE logic is
	 * nested in this inner class, so its methods reach the fragment's fields through the outer
	 * instance.
	 */
	class SamplePagerAdapter extends PagerAdapter {
        
        /**
         * @return the number of pages to display
         */
        @Override
        public int getCount() {
            // Only one page exists, so instantiateItem is only asked for position 0.
            return 1;
        }
        /**
         * @return true if the value returned from {@link #instantiateItem(ViewGroup, int)} is the
         * same object as the {@link View} added to the {@link ViewPager}.
         */

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the inflated view itself as the page key, so an identity
            // check matches a page to its view.
            return o == view;
        }

        /**
         * Return the title of the item at {@code position}. Pages have no title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
        	return "";
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
        	// The key object is the page view, so removing it undoes the addView done in
        	// instantiateItem.
        	container.removeView((View) object);
        }

        /**
         * Builds the only page. It wires the buttons, turns the rows of BLENodesCategory.tree into
         * TreeNodes, links each node under its parent by name, and hands the border node's subtree
         * to an AndroidTreeView. The table must already be filled, and one row must carry
         * border_mac as its name.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
        	
        	// The service handler is pointed here before the page is built, so BLE replies reach
        	// mHandleBLE.
        	BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandleBLE);
        	
            LayoutInflater inflater = getActivity().getLayoutInflater();

            View view = inflater.inflate(R.layout.fragment_default, container, false);

            // A PagerAdapter has to add the page view to the container itself; the same view is
            // returned below as the page key.
            container.addView(view);
            
            ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.container);
            

            // toggle select mode
            view.findViewById(R.id.btn_toggleSelection).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Flips selection mode on the tree; tView is assigned further down in this
                	// method, before any click can reach this listener.
                	selectionModeEnabled = !selectionModeEnabled;
                	tView.setSelectionModeEnabled(selectionModeEnabled);
                }
            });
            
            // refresh Tree (button hidden)
            View refreshTree = view.findViewById(R.id.refresh_Tree);
            // The refresh button is hidden, so its listener runs only if the view is made visible
            // again.
            refreshTree.setVisibility(View.GONE);
            refreshTree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Read_SPIRI1_GetNetworkStatus();
                }
            });
			
			view.findViewById(R.id.onButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// All-on is sent with id 0 and the first stored address; see
                	// SendallLEDCommandON.
                	SendallLEDCommandON();
                	
                }
            });
			
			view.findViewById(R.id.offButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	SendallLEDCommandOff();
                	
                	
                }
            });
			
			statusBar2 = (TextView) view.findViewById(R.id.status_bar2);
            
            // Invisible root; only the subtree of the border node is attached to it below.
            TreeNode root = TreeNode.root();
            
            // One tree node per entry, icon chosen by depth
            TreeNode Node[] = new TreeNode[BLENodesCategory.nodes+1];
            
            try{
	            // Covers rows 0 to nodes inclusive, which matches the nodes+1 rows that
	            // SetTreeData allocates; row 0 is the border node.
	            for(int i = 0; i <= BLENodesCategory.nodes; i++ ){    		
	            	
	            	// The depth column selects the icon. Depths 1 to 20 each have their own icon.
	            	// Depth 0, an unknown depth and anything above 20 use the blank circle. An
	            	// exception stops the loop, so later slots stay unset.
	            	int switchValue = BLENodesCategory.tree[i][2] == null ? -1 : Integer.parseInt(BLENodesCategory.tree[i][2].trim());
	            	// For example, a depth cell of " 3" trims to 3 and picks ic_circle_3. A null
	            	// cell gives -1, and a non-numeric cell makes parseInt throw into the catch
	            	// below.
	            	switch(switchValue)
	            	{
	            		// Every case labels the node with column 1, the node's name, and only the
	            		// icon resource differs.
	            		case 0:{
	    					String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_check_circle_blank,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 1: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_1,name);
							Node[i] = new TreeNode(nodeA); break; }
						case 2: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_2,name);
							Node[i] = new TreeNode(nodeA); break; }
						case 3: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_3,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 4: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_4,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 5: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_5,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 6: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_6,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 7: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_7,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 8: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_8,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 9: {						 
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_9,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 10: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_10,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 11: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_11,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 12: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_12,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 13: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_13,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 14: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_14,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 15: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_15,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 16: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_16,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 17: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_17,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 18: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_18,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 19: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_19,name);
							Node[i] = new TreeNode(nodeA);break; }
						case 20: {
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_circle_20,name);
							Node[i] = new TreeNode(nodeA);break; }
						default:{						
							String name = BLENodesCategory.tree[i][1];
			            	IconTreeItemHolder.IconTreeItem nodeA = new IconTreeItemHolder.IconTreeItem(R.string.ic_check_circle_blank,name);
			            	Node[i] = new TreeNode(nodeA);break; }
			            	
	            	}           	
	            }
            }
            catch(Exception e) {
	        	e.getMessage();
            }
            
			
			// Links each row's node under its parent's node by comparing names. Row 0 is never
			// taken as a child, because it is the border node and has no parent. Only the table
			// side is trimmed; the label text is compared as stored.
			for(int i = 1; i < BLENodesCategory.nodes+1; i++){
				int root_index = -1, children_Index = -1;
				// There is no break, so when a name occurs in several rows, the last matching
				// index is used for both ends. For rows {"",A,0}, {A,B,1} and {B,C,2}, row 2 finds
				// C at index 2 and B at index 1, so C goes under B.
				for(int j = 0; j < BLENodesCategory.nodes+1; j++){
					IconTreeItemHolder.IconTreeItem temp1 = (IconTreeItemHolder.IconTreeItem)Node[j].getValue();
					
					if (BLENodesCategory.tree[i][1].trim().equals(temp1.text.toString())){
						children_Index = j;
					}
											
					if (BLENodesCategory.tree[i][0].trim().equals(temp1.text.toString())){
						root_index = j;								
					}
				}
				// A row whose parent or child has no matching label is left unattached rather than
				// failing.
				if (children_Index!=-1 && root_index!=-1)
					Node[root_index].addChild(Node[children_Index]);							
			}
			
			// Finds the first node labelled with the border address. Only the subtree hanging from
			// it becomes visible, so nodes that the parent links do not connect to it are not
			// shown.
			int nearestRootNode = -1;
			for(int i = 0; i < BLENodesCategory.nodes+1; i++){
								
				IconTreeItemHolder.IconTreeItem temp = (IconTreeItemHolder.IconTreeItem)Node[i].getValue();
								
				if (BLENodesCategory.border_mac.trim().equals(temp.text.toString())){
					nearestRootNode = i;
					break;
				}
			}		

			root.addChild(Node[nearestRootNode]);
            
			Application application = getActivity().getApplication();
            tView = new AndroidTreeView(application, root);
            tView.setDefaultAnimation(true);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            tView.setDefaultViewHolder(IconTreeItemHolder.class);
	       	// Long clicks open the node control dialog through nodeLongClickListener.
	       	tView.setDefaultNodeLongClickListener(nodeLongClickListener);

            
            try{
            	// The tree view goes inside the layout's container group; a failure here is
            	// swallowed and leaves the page without a tree.
            	viewGroup.addView(tView.getView());
            }
            catch(Exception e){
            	e.getMessage();
            }
            
            // The saved tree state is reapplied only when the fragment was recreated and the
            // stored string is not empty.
            if (bundle != null) {
                String state = bundle.getString("tState");
                if (!TextUtils.isEmpty(state)) {
                    tView.restoreState(state);
                }
            }

            return view;
        }
		
		/**
		 * Returns the depth of the first row whose column 1 equals the given name exactly, without
		 * trimming the argument, or -1 when no row matches. A matching row whose depth is null or
		 * not a number makes parseInt throw.
		 */
		public int getDepth(String child) {					
								
			for(int i = 0; i < BLENodesCategory.nodes+1; i ++){
				
				String name = BLENodesCategory.tree[i][1];
				
				if (name.equals(child)){						  
				
					return Integer.parseInt(BLENodesCategory.tree[i][2].trim());
					  
				}
			}
			return -1;
		}
		
		/**
		 * Returns the trimmed column 0 of the first row whose name matches. This is an empty
		 * string for the border row 0, and null when no row matches.
		 */
		public String getParent(String child) {
	      
			for(int i = 0; i < BLENodesCategory.nodes+1; i ++){
				String name = BLENodesCategory.tree[i][1];
				if (name.equals(child)){				  	    
					
					return BLENodesCategory.tree[i][0].trim();			  
				}
			}		  
			return null;
		}
		
		/**
		 * Reports whether any element is true; an empty array gives false.
		 */
		public boolean getStatus(boolean element[]){
			
			for(int i=0; i<element.length;i++){
				if (element[i]){
					return true;
				}					
			}
			return false;
		}
        
        /**
         * Makes the clicked node the only selected node in the tree.
         */
        private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
            @Override
            public void onClick(TreeNode node, Object value) {
                final IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
                tView.deselectAll();
                node.setSelected(true);
                tView.selectNode(node, true);
                int nodeNumber = BLENodesCategory.nodes;
            }
        };
	       
        /**
         * Opens the control dialog for the long-pressed node. The node label is matched against
         * the alias array, and the matching index j becomes the selected node. The alias and
         * address arrays must therefore stay in the same order. The border node only gets a toast,
         * and the method returns true in every case, marking the long click as handled.
         */
        private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        	
            @Override
            public boolean onLongClick(TreeNode node, Object value) {
            	
            	final IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
                tView.deselectAll();
                node.setSelected(true);
                
                tView.selectNode(node, true);
                // Scans the first nodes entries of the alias array. When nodes is 0 the body never
                // runs, so neither the toast nor the dialog appears.
                for( int j = 0; j < BLENodesCategory.nodes; j++ ){     
					// The border check sits inside the loop, so it fires on the first pass and
					// ends the scan.
					if ( item.text.toString().trim().equals(BLENodesCategory.border_mac))
					{
						Toast.makeText(getActivity(), "To control node press long on that node.", Toast.LENGTH_SHORT).show();
						break;
					}
					
					// The label is compared with the alias at index j, both trimmed, not with the
					// address.
					if(  (item.text.toString().trim().equals(BLENodesCategory.objCommon.GetIPAliasNodes()[j].toString().trim()) ) )
					  {
						
						// Any earlier polling timer and task are stopped first, so repeated long
						// clicks do not leave several timers polling.
						if(defaultTimer != null)
							defaultTimer.cancel();
						
	            		if(tmDefaultTimerTask != null)
	            			tmDefaultTimerTask.cancel();
	            		
	            		// Stores index j as a byte. ReadNodeStatus, the dim levels and the on and
	            		// off buttons all read it back through GetSelectedNode.
	            		BLENodesCategory.objCommon.SetSelectedNode((byte)j);    		            		
	            		
	            		final Dialog dialog = new Dialog(getActivity());
						dialog.setContentView(R.layout.lightonoff);
						dialog.setTitle(item.text.toString().trim());
						// The node's readings are shown in the dialog, which the status replies
						// decode into.
						tvTemperature = (TextView) dialog.findViewById(R.id.tvTemperature);
						tvPressure = (TextView) dialog.findViewById(R.id.tvPressure);
						tvHumidity = (TextView) dialog.findViewById(R.id.tvHumidity);
						tvMEMS = (TextView) dialog.findViewById(R.id.tvAccelrometer);
						tvNoise = (TextView) dialog.findViewById(R.id.tvAudio);
						tvLight = (TextView) dialog.findViewById(R.id.tvLight);
						imgTemperature = (ImageView) dialog.findViewById(R.id.imgTemperature);
						imgPressure = (ImageView) dialog.findViewById(R.id.imgPressure);
						imgNoise = (ImageView) dialog.findViewById(R.id.imgNoise);
						imgLight = (ImageView) dialog.findViewById(R.id.imgLight);
						dialog.setCancelable(true);
						
						// Declared final so that the on and off button listeners can show and hide
						// it.
						final SeekBar seekBarDim = (SeekBar) dialog.findViewById(R.id.seekBar);
												   
						// Dim level of the selected node
						seekBarDim.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                        	@Override
                        	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
                        	{
                        		// Setting the same progress again leaves it unchanged, so progress
                        		// keeps the value the callback received.
                        		seekBar.setProgress(progress);
                        		progress=seekBar.getProgress();
                        		// Maps levels 0 to 4 onto dim values 0, 25, 50, 75 and 100; any
                        		// other progress sends nothing. The callback fires on every step,
                        		// also for changes not made by the user, so dragging from 0 to 4
                        		// sends four packets.
                        		switch(progress)
                        		{
	                        		case 0:
	                        		{			
	                        			String [] nodes = BLENodesCategory.objCommon.GetIPNodes();
	                        			byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
	                        			// Each case rebuilds its packet from the selected node's
	                        			// index and the address at that index.
	                        			byte[] packet = CommandPackets.Set_Node_Dim(selectedNode, nodes[selectedNode], (byte)0);
	                					sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, packet);
	                					break;
	                        		}
	                        		case 1:
	                        		{
	                        			String [] nodes = BLENodesCategory.objCommon.GetIPNodes();
	                        			byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
	                        			byte[] packet = CommandPackets.Set_Node_Dim(selectedNode, nodes[selectedNode], (byte)25);
	                					sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, packet);
	                					break;
	                        		}
                        		
                        		case 2:
						        {
                        			String [] nodes = BLENodesCategory.objCommon.GetIPNodes();
		                			byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
		                			byte[] packet = CommandPackets.Set_Node_Dim(selectedNode, nodes[selectedNode], (byte)50);
		                			sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, packet);
		                			break;
		                		}
                        		
                        		case 3:
						        {
                        			String [] nodes = BLENodesCategory.objCommon.GetIPNodes();
		                			byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
		                			byte[] packet = CommandPackets.Set_Node_Dim(selectedNode, nodes[selectedNode], (byte)75);
		                			sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, packet);
		                			break;
		                		}
                        		
                        		case 4:
						        {
                        			String [] nodes = BLENodesCategory.objCommon.GetIPNodes();
		                			byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
		                			byte[] packet = CommandPackets.Set_Node_Dim(selectedNode, nodes[selectedNode], (byte)100);
		                			sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, packet);
		                			break;
		                		}        	                        	
                        		
                        	}
                        }
                        
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar){
                        		
                        }
                        
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar){
                        	
                        }
                       
                    });
						
						Button onButt = (Button) dialog.findViewById(R.id.onButt);
			            
			            onButt.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                            	// The dim slider is shown after the on button and hidden after the
                            	// off button.
                            	seekBarDim.setVisibility(SeekBar.VISIBLE);
                            	SendLEDCommandON();
                            }
                        });
							 
						Button offButt = (Button) dialog.findViewById(R.id.offButt);
				            
                        offButt.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                            	seekBarDim.setVisibility(SeekBar.INVISIBLE);
	                            	
                            	SendLEDCommandOff();
                                
                            }
                            
                        });
							
						dialog.show();
                           	
                        // Polling starts once the dialog is shown and runs until the dialog closes,
                        // another long click cancels it or the screen is destroyed.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface closed) {
                                // Cancels the timer that the static field holds when the dialog
                                // closes, which is the one started just below unless a later long
                                // click has replaced it.
                                defaultTimer.cancel();
                            }
                        });
                        StartDefaultTimerToReadSensorValue();
                        // Ends the scan once the matching node has been handled.
                        break;
					}
    			}	
                
                return true;
            }	           
        };
                
        
        /*----------  Parse node addresses from network status packet --------------*/
        
        public String[] ParseNetworkStatus(byte[] data){
        	// Turns a network-status reply into node addresses. Byte 6 holds the node count, and
        	// each node takes 8 bytes from offset 7, written as upper-case hex pairs joined by
        	// colons. A count byte of 1 followed by 01 02 03 04 05 06 07 08 gives
        	// {"01:02:03:04:05:06:07:08"}. A wrong header gives an empty array, and any exception
        	// gives null.
        	try{
	        	String sIP =""; 
	        	String sMAC = "";       	
		        int nodeNumber = 0;
		        String[] ip_addr=new String[0];
		        if ((data[0]==CommandPackets.SPIRIT1) && (data[1]==CommandPackets.ANDROID) && (data[2]==CommandPackets.NETWORKSTATUS)){    	            		
		        	// Masked with 0xFF so that a count byte above 127 is read unsigned; 0x81 gives
		        	// 129 rather than -127.
		        	nodeNumber=data[6] & 0xFF;
		        	// The count is clamped to the whole 8-byte records present, so a short packet
		        	// is not read past its end. A 23-byte reply holds (23-7)/8 = 2 records, so a
		        	// count of 3 becomes 2.
		        	int availableNodes = data.length > 7 ? (data.length - 7) / 8 : 0;
		        	if (nodeNumber > availableNodes) {
		        		nodeNumber = availableNodes;
		        	}
		        	
		        	int startInedx=7;
		        	ip_addr = new String[nodeNumber];
		        	for (int j=0; j<nodeNumber;j++){     
		        		sIP = "";
		        		sMAC = "";
			        	for (int i=0; i<8;i++){     	        		
			        		// %02X prints a negative byte in its unsigned form, so -1 becomes FF.
			        		String s = String.format("%02X", data[startInedx]);
			        		sIP = sIP+ s;
			        		sMAC = sMAC+ s;			        		
			        		if (i!=7){			        			
			        			sMAC = sMAC +":";
			        		}
			        		startInedx++;
			        	}
			        	// Only the colon-separated form is stored in the result.
			        	ip_addr [j] = sMAC;
		        	}
		        }
		        return ip_addr;
	        } catch (Exception e){	      	
		    }
        	return null;
        }
        
        /*--------------------  Decode Message from BLE Dongle -------------------------*/        
        private void DecodeMessageFromBLE(byte[] data){
        	// Decodes a node-status reply into the dialog views. Byte 14 is the entry count, and
        	// 4-byte entries start at offset 15; each entry has a type byte, then a 16-bit value
        	// with the low byte first. Any exception ends decoding silently and keeps what was
        	// already shown. This includes a packet shorter than its count, or null views when no
        	// dialog is open.
        	try{        		
        		String sTemperature = "", sMemsID = "", sLightID = "",  sNoiseID = "";
        		String sPressure = "";
        		
        		// The header is checked here as well as in the handler, so the method does nothing
        		// for other packet types.
        		if((data[0]==CommandPackets.SPIRIT1) && (data[1]==CommandPackets.ANDROID) && (data[2]==0x32) && (data[3]==0x00)){    			
        			 
        	        // count is a signed byte, so a value of 128 or more is negative and the loop
        	        // runs zero times.
        	        byte count = data[14];
        	        
        	        int index =15;
        	        
        	        // The three multi-axis fields are cleared for each packet, so the axis values
        	        // appended below start from empty every time.
        	        tvMEMS.setText("");
        	        tvLight.setText("");
        	        tvNoise.setText("");
        	        for ( byte i=0; i < count; i=(byte)(i+1) )
        	        {        		
        	        	// upper nibble of the first byte holds the sensor type
        	        	int tempSensorID = (data[index]   < 0 ? (0xF0&(255 + data[index] + 1)) :(byte) (0xF0&data[index]));
					
						// With the type computed above, a type byte 0xA5, read as -91, takes the
						// negative branch: 0xF0 & 165 = 0xA0. A byte 0x12 takes the other branch
						// and gives 0x10, the temperature code.
						if ( tempSensorID == TEMPERATURE_SENSOR_ID ) {
						
							// The two bytes after the type form the value, low byte first; the
							// fourth byte of the entry is passed over by the step of 4 at the end.
							sTemperature = CalculateTemperatureIoT( data[index+1] , data[index+2] );
							
							NumberFormat nf = null;
							// A US formatter gives a dot as the decimal point. The comma replace
							// first turns a locale-formatted value such as "23,50" into "23.50",
							// so it can be parsed.
							nf = NumberFormat.getInstance(Locale.US);
														
							if (nf instanceof DecimalFormat) 
							{
								((DecimalFormat) nf).setMinimumFractionDigits(2);
								((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
							}
								
							// Parsing and formatting again makes the text show at least two
							// fraction digits, and a grouping comma for values of 1000 and above.
							Number number2 = nf.parse((String.valueOf(sTemperature.replace(',','.'))));
							
							sTemperature = nf.format(number2.doubleValue());					
							
							tvTemperature.setText(sTemperature + " \u2103");
							
							// The cast truncates toward zero, so -0.5 becomes 0 and picks the 0 to
							// 10 icon. Bytes EB 00 give 235, which is 23.50 degrees and picks
							// thermometer_50.
							int temperatureAdv = (int)Float.parseFloat(String.valueOf(sTemperature.trim()));
							
							// The bands are tested in order, each with an inclusive lower bound:
							// below 0, 0–9, 10–19, 20–24, 25–29, 30–39, and 40 or more.
							if(temperatureAdv < 0) {
				        		imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_0));				        		
				        	}
				        	else if(temperatureAdv >= 0 && temperatureAdv < 10) {
				        		imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_25));				        		
				        	}
				        	else if(temperatureAdv >= 10 && temperatureAdv < 20) {
				        		imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_33));				        		
				        	}
				        	else if(temperatureAdv >= 20 && temperatureAdv < 25) {
				        		imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_50));				        		
				        	}
				        	else if(temperatureAdv >= 25 && temperatureAdv < 30) {
				        		imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_66));				        		
				        	}
				        	else if(temperatureAdv >= 30 && temperatureAdv < 40) {
				        		imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_75));				        		
				        	}
				        	else {
				        		imgTemperature.setImageDrawable(getResources().getDrawable(R.drawable.thermometer_100));				        		
				        	}
					    
						} else if ( tempSensorID == PRESSURE_SENSOR_ID )	{
												
							// Bytes 50 3F give 0x3F50 = 16208; divided by 16 this is 1013.00,
							// shown as "1,013.00 mBar".
							sPressure = CalculatePressureIoT( data[index+1] , data[index+2] );															
							
							NumberFormat nf = null;
							nf = NumberFormat.getInstance(Locale.US);
														
							if (nf instanceof DecimalFormat) 
							{
								((DecimalFormat) nf).setMinimumFractionDigits(2);
								((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
							}
								
							Number number2 = nf.parse((String.valueOf(sPressure.replace(',','.'))));
														
							sPressure = nf.format(number2.doubleValue());
							
							tvPressure.setText(sPressure + " mBar");
							
							// The grouping comma is removed first because parseFloat rejects
							// "1,013.00". The result, 1013, falls in 960 to 1099 and picks
							// barometer_75.
							int pValue = (int)Float.parseFloat(String.valueOf(sPressure.replace(",", "").trim()));
							
				        	// Below 400 uses the lowest icon, then bands 140 wide up to 1100, and
				        	// 1100 or more uses barometer_100.
				        	if(pValue < 400) {
				        		imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_0));				        		
				        	}
				        	else if(pValue >= 400 && pValue < 540) {
				        		imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_25));				        		
				        	}
				        	else if(pValue >= 540 && pValue < 680) {
				        		imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_33));				        		
				        	}
				        	else if(pValue >= 680 && pValue < 820) {
				        		imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_50));				        		
				        	}
				        	else if(pValue >= 820 && pValue < 960) {
				        		imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_66));				        		
				        	}
				        	else if(pValue >= 960 && pValue < 1100) {
				        		imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_75));				        		
				        	}
				        	else {
				        		imgPressure.setImageDrawable(getResources().getDrawable(R.drawable.barometer_100));				        		
				        	}
												
						} else if ( tempSensorID == HUMIDITY_SENSOR_ID ) {						
							
							// Humidity is the raw unsigned value with no scaling: bytes 2D 00 give
							// "45.0", shown as "45.00 %".
							String sHumidityID = CalculateHumidityIoT( data[index+1] , data[index+2] );							
							
							NumberFormat nf = null;
							nf = NumberFormat.getInstance(Locale.US);
														
							if (nf instanceof DecimalFormat) 
							{
								((DecimalFormat) nf).setMinimumFractionDigits(2);
								((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
							}
								
							Number number2 = nf.parse((String.valueOf(sHumidityID.replace(',','.'))));
							
							sHumidityID = nf.format(number2.doubleValue());

							tvHumidity.setText(sHumidityID + " %");						
							
						} else if ( tempSensorID == ACCELEROMETER_ID ) {
							
							String sTemp;
							
							// Each accelerometer entry is one axis value. The branch for an empty
							// field writes the value alone, and the other branch appends it after
							// " : ", giving text such as "0.12 : -0.03 : 1.00".
							sMemsID = CalculateMEMSIoT( data[index+1] , data[index+2] );							
							
							sTemp = tvMEMS.getText().toString();
							
							if( sTemp=="" ) {
								
								NumberFormat nf = null;
								nf = NumberFormat.getInstance(Locale.US);
															
								if (nf instanceof DecimalFormat) 
								{
									((DecimalFormat) nf).setMinimumFractionDigits(2);
									((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
								}
									
								Number number2 = nf.parse((String.valueOf(sMemsID.replace(',','.'))));
								
								sMemsID = nf.format(number2.doubleValue());
								
								tvMEMS.setText(String.valueOf(sMemsID));
								
							} else {
							
								NumberFormat nf = null;
								nf = NumberFormat.getInstance(Locale.US);
															
								if (nf instanceof DecimalFormat) 
								{
									((DecimalFormat) nf).setMinimumFractionDigits(2);
									((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
								}
									
								Number number2 = nf.parse((String.valueOf(sMemsID.replace(',','.'))));
								
								sMemsID = nf.format(number2.doubleValue());
								
								tvMEMS.setText(sTemp + " : " + sMemsID);
								
							}
							
						} else if ( tempSensorID == GYROMETER_ID ) {
							
							String sTemp;
							
							// Gyroscope axes are written into the noise field and switch its icon;
							// a microphone entry later in the same packet overwrites that text.
							sNoiseID = CalculateGyroIoT( data[index+1] , data[index+2] );							
							
							sTemp = tvNoise.getText().toString();
							
							imgNoise.setImageResource(R.drawable.mems_brown);
							
							if( sTemp=="" ) {
								
								NumberFormat nf = null;
								nf = NumberFormat.getInstance(Locale.US);
															
								if (nf instanceof DecimalFormat) 
								{
									((DecimalFormat) nf).setMinimumFractionDigits(2);
									((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
								}
									
								Number number2 = nf.parse((String.valueOf(sNoiseID.replace(',','.'))));
								
								sNoiseID = nf.format(number2.doubleValue());
								
								tvNoise.setText(String.valueOf(sNoiseID));
								
							} else {
							
								NumberFormat nf = null;
								nf = NumberFormat.getInstance(Locale.US);
															
								if (nf instanceof DecimalFormat) 
								{
									((DecimalFormat) nf).setMinimumFractionDigits(2);
									((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
								}
									
								Number number2 = nf.parse((String.valueOf(sNoiseID.replace(',','.'))));
								
								sNoiseID = nf.format(number2.doubleValue());
								
								tvNoise.setText(sTemp + " : " + sNoiseID);
								
							}
							
						} else if ( tempSensorID == MAGNETOMETER_ID ) {
							
							String sTemp;
							
							// Magnetometer axes share the light field with the light sensor, and
							// their icon replaces the light icon.
							sLightID = CalculateMagnetoIoT( data[index+1] , data[index+2] );							
							
							sTemp = tvLight.getText().toString();
							
							imgLight.setImageResource(R.drawable.tools_magnet_512);
							
							if( sTemp=="" ) {
								
								NumberFormat nf = null;
								nf = NumberFormat.getInstance(Locale.US);
															
								if (nf instanceof DecimalFormat) 
								{
									((DecimalFormat) nf).setMinimumFractionDigits(2);
									((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
								}
									
								Number number2 = nf.parse((String.valueOf(sLightID.replace(',','.'))));
								
								sLightID = nf.format(number2.doubleValue());
								
								tvLight.setText(String.valueOf(sLightID));
								
							} else {
							
								NumberFormat nf = null;
								nf = NumberFormat.getInstance(Locale.US);
															
								if (nf instanceof DecimalFormat) 
								{
									((DecimalFormat) nf).setMinimumFractionDigits(2);
									((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
								}
									
								Number number2 = nf.parse((String.valueOf(sLightID.replace(',','.'))));
								
								sLightID = nf.format(number2.doubleValue());
								
								tvLight.setText(sTemp + " : " + sLightID);
								
							}
							
						} else if ( tempSensorID == MICROPHONE_ID ) {
							
							// The microphone value is the raw unsigned number, shown with two
							// decimals and no unit.
							sNoiseID = CalculateNoiseIoT( data[index+1] , data[index+2] );		
																
							NumberFormat nf = null;
							nf = NumberFormat.getInstance(Locale.US);
														
							if (nf instanceof DecimalFormat) 
							{
								((DecimalFormat) nf).setMinimumFractionDigits(2);
								((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
							}
								
							Number number2 = nf.parse((String.valueOf(sNoiseID.replace(',','.'))));
							
							sNoiseID = nf.format(number2.doubleValue());
							
							tvNoise.setText(String.valueOf(sNoiseID));
							
						} else if ( tempSensorID == PHOTO_SENSOR_ID ) {
							
							// Clearing first means a light reading replaces any magnetometer text
							// written earlier in this packet.
							tvLight.setText("");
							
							// Bytes E8 03 give 1000, which is integer-divided by 10 to "100" and
							// shown as "100.00 Lux".
							sLightID = CalculateLightIoT( data[index+1] , data[index+2] );							
							
							NumberFormat nf = null;
							nf = NumberFormat.getInstance(Locale.US);
														
							if (nf instanceof DecimalFormat) 
							{
								((DecimalFormat) nf).setMinimumFractionDigits(2);
								((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
							}
								
							Number number2 = nf.parse((String.valueOf(sLightID.replace(',','.'))));
							
							sLightID = nf.format(number2.doubleValue());
								
							tvLight.setText(sLightID + " Lux");
							
						}
						
						// Each entry is 4 bytes long, so entry k starts at offset 15 + 4k.
						index  = (byte) (index + 4);
		            }
        		} 
        	} catch(Exception e){
        	}
        }
        
        
        /*---------------------------  Start Timer to Read Sensor values ----------------------------------------*/		
        
        private void StartDefaultTimerToReadSensorValue(){
    		
    		// Replaces the static timer; the long-click handler cancels the previous timer before
    		// this runs.
    		defaultTimer = new Timer();
    		tmDefaultTimerTask = new TimerTask() {              
                @Override
                public void run() {
                	getActivity().runOnUiThread(new Runnable() {
                		public void run() {
                			// The node id is read at each tick, so a selection change made through
                			// OnItemSelected redirects polling without restarting the timer.
                			ReadNodeStatus(BLENodesCategory.objCommon.GetSelectedNode());
                		}
                	});
                }
            };
    		
    		// The first read comes after 5 seconds, then every 3 seconds at a fixed rate, timed on
    		// the Timer's own thread and sent from the UI thread, where sendCommand may show its
    		// toasts.
    		defaultTimer.scheduleAtFixedRate(tmDefaultTimerTask, 5000, 3000);// Read with 3 seconds interval
    	}

    	/*-------------------------- Read Node Status ----------------------*/

    	private void ReadNodeStatus(byte bRequestedNodeId){		    		

    		byte[] packet = CommandPackets.SPIRI1_GetNodeStatus(bRequestedNodeId, BLENodesCategory.objCommon.GetIPNodes());
    		// The parameter shadows the outer field of the same name, so the fragment's field is
    		// reached through the qualified name.
    		SlidingTabsBasicFragment.this.bRequestedNodeId = bRequestedNodeId;
    		// sendCommand checks BLEDeviceScanActivity's static service, not this first argument,
    		// so this request is sent whenever that shared service is set.
    		sendCommand(gattService, BLEDeviceScanActivity.BLEAdd, packet);

    	}
        
        //--------------------- BLE Service Connection -------------------------------------
        
        private ServiceConnection mServiceConnection = new ServiceConnection() {

    	// Used when binding to BluetoothLeService. On connection the shared service reference is
    	// stored and its replies are pointed at mHandleBLE. If initialize() fails, the hosting
    	// activity is closed.
    	@Override
    	public void onServiceConnected(ComponentName Name, IBinder rawBinder) {
    		
    		BLEDeviceScanActivity.mBluetoothLeService = ((BluetoothLeService.LocalBinder) rawBinder)
    				.getService();
    		BLEDeviceScanActivity.mBluetoothLeService.SetHandler(mHandleBLE);
    		if (!BLEDeviceScanActivity.mBluetoothLeService.initialize()) {			
    			getActivity().finish();
    		}
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName classname) {
    	}
    		};			

        //-----------------------------------------------------------------------------

    	public final Handler mHandleBLE = new Handler() {

    		// Created with no Looper argument, so it runs on the looper of the thread that
    		// constructs the fragment, and the toasts and view updates happen there. Dispatch goes
    		// by the first four bytes, and a packet matching none of the three cases is ignored.
    		@Override
    		public void handleMessage(Message msg) {
    			
    			String [] IPNodes;
    			String [] IPAlias;
    			
    			// msg.obj must be a byte array.
    			byte[] ReceivedMessage = (byte[]) msg.obj;
    			
    			CommonClass.bytArrayToHex(ReceivedMessage);
    			// Node-status replies, type 0x32, go to DecodeMessageFromBLE.
    			if ((ReceivedMessage[0]==CommandPackets.SPIRIT1) && (ReceivedMessage[1]==CommandPackets.ANDROID) && (ReceivedMessage[2]==0x32) && (ReceivedMessage[3]==0x00)){
    				
    				DecodeMessageFromBLE(ReceivedMessage);			
    	    		
    			} else if ((ReceivedMessage[0]==CommandPackets.SPIRIT1) && (ReceivedMessage[1]==CommandPackets.ANDROID) && (ReceivedMessage[2]==CommandPackets.NETWORKSTATUS) && (ReceivedMessage[3]==0x00)){
    				
    				// Payload length, little-endian in bytes 4 and 5, minus 6: bytes 16 00 give 22
    				// - 6 = 16. Only whether it is positive is used.
    				int length = (ReceivedMessage[4] & 0xFF) + ((ReceivedMessage[5] & 0xFF)<<8) - 6;
    				
    				if (length > 0){    					
	    				// Parsed twice so that the address array and the alias array are separate
	    				// objects; ViewAliasName can then overwrite aliases without touching the
	    				// addresses.
	    				IPNodes = ParseNetworkStatus(ReceivedMessage);    				
	    				IPAlias = ParseNetworkStatus(ReceivedMessage);    				
	    				
	    				int nodeNumbers = IPNodes.length;
	    		        if (nodeNumbers!=0){
		    		        if (ReceivedMessage[6]!=0){
		    		        	BLENodesCategory.objCommon.SetIPNodes(IPNodes);
		    		        	BLENodesCategory.objCommon.SetIPNodesAlias(IPAlias);
		    		        	BLENodesCategory.objCommon.SetNodeNumber((byte)nodeNumbers);
		    		        	// Database aliases are applied before the mesh request goes out,
		    		        	// so they are already stored when the topology reply arrives.
		    		        	ViewAliasName();
		    		        	// The reply to this request is handled by the
		    		        	// GET_MESH_NETWORK_STATUS branch below, which rebuilds the tree.
		    		        	byte[] packet = CommandPackets.SPIRI1_GetMeshNetworkStatus();	    		        	
		    		        	sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, packet);
		    		        }
		    		        else 
		    		        {
		    		        	Toast.makeText(getActivity(), "No Nodes Found", Toast.LENGTH_SHORT).show();
		    		        }
	    		        }       
	    		        else 
		    		    {
		    		    	Toast.makeText(getActivity(), "No Nodes Found", Toast.LENGTH_SHORT).show();
		    		    }
    			}
    			} else if ((ReceivedMessage[0]==CommandPackets.SPIRIT1) && (ReceivedMessage[1]==CommandPackets.ANDROID) && (ReceivedMessage[2]==CommandPackets.GET_MESH_NETWORK_STATUS) && (ReceivedMessage[3]==0x00)){
    				
    				 // A topology reply with a zero count leaves the current tree and activity in
    				 // place.
    				 if (ReceivedMessage[6]!=0){	
    					// SetTreeData rewrites the static tree table before SliderActivity starts,
    					// so the new screen builds its page from the fresh table.
    					SetTreeData(ReceivedMessage);  
    					Intent slider = new Intent(getActivity(), SliderActivity.class);
						startActivity(slider);
						getActivity().finish();
    				}
    				else	{	
    					Toast.makeText(getActivity(), "No nodes found. Failed to refresh tree.", Toast.LENGTH_SHORT).show();
    				}   			
    		    }
    			
    		}
    	};
    		
    		/*-------------------- Read SPIRI1_GetNetworkStatus -----------------------*/
    			
    		 private void Read_SPIRI1_GetNetworkStatus(){
    	    	// Sends the network-status request; the handler's reply chain then stores the
    	    	// nodes and asks for the mesh topology.
    	    	byte[] packet = CommandPackets.SPIRI1_GetNetworkStatus();
    			
    			sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, packet);
    	    }
    		
    	// this function updates existing alias with the names stored in the database
    	private void ViewAliasName(){
    		
    		// An exception anywhere skips the remaining steps, including storing the alias array.
    		try{
	    		// Select All Query
	    		String selectQuery = "SELECT * from  IoT";
	    		// Reads every row of the IoT table from the database held by MainActivity; column
	    		// 0 is the serial number, 1 the address and 2 the alias.
	    		Cursor cursor = MainActivity.IoTDatabase.rawQuery(selectQuery, null);
	    		int cursorSize = cursor.getCount();
	    		
	    		String [] IPNodes = BLENodesCategory.objCommon.GetIPNodes();
	        	String [] IPAlias = BLENodesCategory.objCommon.GetIPAliasNodes();
	        	
	        	byte nodeNumber = BLENodesCategory.objCommon.GetNodeNumber();
	    		
	    		// looping through all rows
	    		cursor.moveToFirst();
	    		
	    		// moveToFirst runs before the size check; with no rows, the do-while is skipped
	    		// and the aliases stay as parsed.
	    		if (cursorSize > 0) {
	    			
	    			do {
	    				
	    				String SerialNumber = cursor.getString(0);
	    				String MAC 			= cursor.getString(1);
	    				String Alias 		= cursor.getString(2);
	    				
	    				// Each row's address is compared with every stored node address, ignoring
	    				// case, so a lower-case address in the table still matches. If several
	    				// rows share an address, the last row read wins.
	    				for(int j = 0;j < nodeNumber;j++){
	    					if (IPNodes[j].equalsIgnoreCase(MAC)){
	    						IPAlias[j] = Alias;
	    					}
	    				}
	
	    			} while (cursor.moveToNext());
	    		}
	    		cursor.close();
	    		
	    		// Set IP Alias Array
	    		BLENodesCategory.objCommon.SetIPNodesAlias(IPAlias);

    		} catch(Exception e){
    			
    		}
    	}		
    	
        private void SendallLEDCommandON(){
    		String [] nodes = BLENodesCategory.objCommon.GetIPNodes();
    		
    		// Built with id 0 and the first stored address, so at least one node must be known
    		// before this is sent.
    		byte[] packet = CommandPackets.All_Node_On((byte)0, nodes[0]);

    		sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, packet);
    	}

    	private void SendLEDCommandON(){
    		String [] nodes = BLENodesCategory.objCommon.GetIPNodes();
    		byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
    		// The selected index is used both as node id and as address index, so it must lie
    		// within the stored address list.
    		byte[] packet = CommandPackets.Set_Node_On(selectedNode, nodes[selectedNode]);
    		
    		sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, packet);
    	}

    	private void SendLEDCommandOff(){
    		
    		String [] nodes = BLENodesCategory.objCommon.GetIPNodes();
    		byte selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
    		byte[] packet = CommandPackets.Set_Node_Off(selectedNode, nodes[selectedNode]);

    		sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, packet);

    	}

    	/*-------------------------- Send All LED Command OFF ----------------------*/

    	private void SendallLEDCommandOff(){
    		String [] nodes = BLENodesCategory.objCommon.GetIPNodes();
    		// Uses the same addressing as SendallLEDCommandON: id 0 and the first stored address.
    		byte[] packet = CommandPackets.All_Node_Off((byte)0, nodes[0]);
    		
    		sendCommand(BLEDeviceScanActivity.gattService, BLEDeviceScanActivity.BLEAdd, packet);
    	}
    	
    	/**
    	 * Rebuilds the static tree table from a mesh-status reply. Byte 6 is the record count, and
    	 * each 16-byte record from offset 7 holds a parent address and then a child address. Row 0
    	 * becomes the border node, the first record's parent, with depth 0. Record i fills row i+1
    	 * with its parent, child and depth, and keymax ends as the largest depth found.
    	 */
    	public void SetTreeData(byte[] newMessage){
    	
    		BLENodesCategory.keymax = 0;
    		// A negative byte is shifted by 256 so that the count is read unsigned, for example
    		// -126 becomes 130; the format and parse round trip leaves the number unchanged.
    		if (newMessage[6]<0){    			
    			BLENodesCategory.nodes = Integer.parseInt (  String.format("%d",  (255 + newMessage[6] + 1) ) );
    		}
    		else{ 
    			BLENodesCategory.nodes = Integer.parseInt (  String.format("%d",  newMessage[6] ) );
    		}   
    		 // The count is clamped to the whole records present: a 39-byte reply holds (39-7)/16
    		 // = 2, so a count of 5 becomes 2.
    		 int availableEntries = newMessage.length > 7 ? (newMessage.length - 7) / 16 : 0;
    		 if (BLENodesCategory.nodes > availableEntries) {
    			 BLENodesCategory.nodes = availableEntries;
    		 }
    		 int module = BLENodesCategory.nodes;
    		
    		 //array Dynamic allocation
    		 int[] dims = new int[] { module+1, 3 };
    	     // Same as new String[module+1][3]: one row per record plus the border row, with every
    	     // cell null at first. With zero records only an empty row 0 exists, and border_mac
    	     // keeps its old value.
    	     BLENodesCategory.tree = (String[][]) Array.newInstance(String.class, dims);
    		
    		for(int i=0; i<module; i++){
    			      		       
    		        // Record i starts at 7 + 16i, and its first 8 bytes are the parent address.
    		        int index = 7;
    		        // Each byte is made unsigned before %02X, so 0xE1, read as -31, becomes 225
    		        // and prints as E1.
    		        int x1  = (newMessage[(i*16)+index]   < 0 ? 255 + newMessage[(i*16)+index] + 1    : newMessage[(i*16)+index]);
    		        int x2  = (newMessage[(i*16)+index+1]   < 0 ? 255 + newMessage[(i*16)+index+1] + 1    : newMessage[(i*16)+index+1]);
    		        int x3  = (newMessage[(i*16)+index+2]   < 0 ? 255 + newMessage[(i*16)+index+2] + 1    : newMessage[(i*16)+index+2]);
    		        int x4  = (newMessage[(i*16)+index+3]   < 0 ? 255 + newMessage[(i*16)+index+3] + 1    : newMessage[(i*16)+index+3]);
    		        int x5  = (newMessage[(i*16)+index+4]   < 0 ? 255 + newMessage[(i*16)+index+4] + 1    : newMessage[(i*16)+index+4]);
    		        int x6  = (newMessage[(i*16)+index+5]   < 0 ? 255 + newMessage[(i*16)+index+5] + 1    : newMessage[(i*16)+index+5]);
    		        int x7  = (newMessage[(i*16)+index+6]   < 0 ? 255 + newMessage[(i*16)+index+6] + 1    : newMessage[(i*16)+index+6]);
    		        int x8  = (newMessage[(i*16)+index+7]   < 0 ? 255 + newMessage[(i*16)+index+7] + 1    : newMessage[(i*16)+index+7]);
    		        
    		        String parent =  String.format("%02X",x1) + ":" + String.format("%02X",x2) + ":" + String.format("%02X",x3) + ":" +
    		                   String.format("%02X",x4) + ":" + String.format("%02X",x5) + ":" + String.format("%02X",x6) + ":" +
    		                   String.format("%02X",x7) + ":" + String.format("%02X",x8);
    		        	    		        
    		        // The child address is the next 8 bytes, starting at 15 + 16i.
    		        index = 15;
    		        
    	            int x9   = (newMessage[(i*16)+index]   < 0 ? 255 + newMessage[(i*16)+index] + 1    : newMessage[(i*16)+index]);
    		        int x10  = (newMessage[(i*16)+index+1]   < 0 ? 255 + newMessage[(i*16)+index+1] + 1    : newMessage[(i*16)+index+1]);
    		        int x11  = (newMessage[(i*16)+index+2]   < 0 ? 255 + newMessage[(i*16)+index+2] + 1    : newMessage[(i*16)+index+2]);
    		        int x12  = (newMessage[(i*16)+index+3]   < 0 ? 255 + newMessage[(i*16)+index+3] + 1    : newMessage[(i*16)+index+3]);
    		        int x13  = (newMessage[(i*16)+index+4]   < 0 ? 255 + newMessage[(i*16)+index+4] + 1    : newMessage[(i*16)+index+4]);
    		        int x14  = (newMessage[(i*16)+index+5]   < 0 ? 255 + newMessage[(i*16)+index+5] + 1    : newMessage[(i*16)+index+5]);
    		        int x15  = (newMessage[(i*16)+index+6]   < 0 ? 255 + newMessage[(i*16)+index+6] + 1    : newMessage[(i*16)+index+6]);
    		        int x16  = (newMessage[(i*16)+index+7]   < 0 ? 255 + newMessage[(i*16)+index+7] + 1    : newMessage[(i*16)+index+7]);
    		           
    		        String child =  String.format("%02X",x9) + ":" + String.format("%02X",x10) + ":" + String.format("%02X",x11) + ":" +
    		                   String.format("%02X",x12) + ":" + String.format("%02X",x13) + ":" + String.format("%02X",x14) + ":" +
    		                   String.format("%02X",x15) + ":" + String.format("%02X",x16);
    		        
    		       // Only the first record defines the border node, so the displayed tree hangs
    		       // from that record's parent.
    		       if (i==0) {
    		    	 
    		    	   BLENodesCategory.border_mac = parent;
    		    	   
    		    	   BLENodesCategory.tree[i][0] = "";
    		    	   BLENodesCategory.tree[i][1] = parent;
    		    	   BLENodesCategory.tree[i][2] = "0";
    		    	  
    		         }
    		        
    		        // Written for every record, the first included, so row 1 links the border node
    		        // to its first child.
    		        BLENodesCategory.tree[i+1][0] = parent;
    		        BLENodesCategory.tree[i+1][1] = child;		        
    		        
    		        // depth of the child is one more than its parent's
    		        for (int j=0; j<i+1; j++ ){
    		        	// Searches rows 0 to i for the parent and takes the first match with a
    		        	// known depth. Records (A,B) then (B,C) give rows {"",A,"0"}, {A,B,"1"}
    		        	// and {B,C,"2"}, with keymax 2. If the parent has not appeared in an
    		        	// earlier row, the depth cell stays null and the tree shows the blank
    		        	// icon.
    		        	if ( BLENodesCategory.tree[j][1].equals(parent) && BLENodesCategory.tree[j][2] != null ){
    		        		int value = Integer.parseInt(BLENodesCategory.tree[j][2].trim());
    		        		BLENodesCategory.keymax = Math.max(BLENodesCategory.keymax, value + 1);
    		        		BLENodesCategory.tree[i+1][2] = (value + 1) + "";
    		        		break;
    		        		
    		        	}
    		        }
    		 
    			 
    		}
    		
    		
    	}

    	/**
    	 * Writes the packet to the dongle's receive characteristic at BLEAddress through the
    	 * shared service. Both checks read BLEDeviceScanActivity's static fields, so the
    	 * Gattservice argument has no effect on the result. A missing service or characteristic
    	 * shows a long toast instead of sending.
    	 */
    	private void sendCommand(BluetoothGattService Gattservice,
                String BLEAddress, byte[] packet) {

            if (BLEDeviceScanActivity.gattService != null) {
                if (BLEDeviceScanActivity.RX_gattCharac != null) {
                    BLEDeviceScanActivity.mBluetoothLeService.writeCharacteristic(
                            BLEAddress, BLEDeviceScanActivity.RX_gattCharac,
                            packet);
                }
                else {
                    Toast.makeText(getActivity().getApplicationContext(),
                            "USB dongle receive data characteristic not present",
                            Toast.LENGTH_LONG).show();
                }
            }
            else  {
            Toast.makeText(getActivity().getApplicationContext(),
                    "Service not found.",
                    Toast.LENGTH_LONG).show();
            }
    	}

    	/*----------------------------------- Populate Spinner Control ---------------------*/

    	private void PopulateSpinnerControl(){
    		// Fills the spinner with the stored node addresses and selects the current node, so
    		// spinner positions equal node indices.
    		String [] lsStrings = BLENodesCategory.objCommon.GetIPNodes();
    		
    		ArrayAdapter<String> SpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout, lsStrings);
    		SpinnerAdapter.setDropDownViewResource(R.layout.spinner_layout);
    		spinNode.setAdapter(SpinnerAdapter);
    		spinNode.setSelection(BLENodesCategory.objCommon.GetSelectedNode());
    	}
    	
    	
    	/*------------------------------- Interface: Selected Item from Spinner Control ------------------*/		

    	public class OnItemSelected implements AdapterView.OnItemSelectedListener{

    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view,
    				int position, long id) {
    			byte selectedNode;
    			// The spinner position becomes the selected node, read back through the getter,
    			// and that node's status is requested at once instead of waiting for the next
    			// timer tick.
    			selectedNode = (byte)spinNode.getSelectedItemPosition();
    			BLENodesCategory.objCommon.SetSelectedNode(selectedNode);
    			selectedNode = BLENodesCategory.objCommon.GetSelectedNode();
    			
    			ReadNodeStatus(selectedNode);
    		}
    		
    		@Override
    		public void onNothingSelected(AdapterView<?> arg0) {
    		}	
    	}
    	
    	/*-------------------------------------------- Calculate Pressure IoT Sensor -----------------------------------------*/

    	private String CalculatePressureIoT(byte x, byte y) {try {
    		// 256 - (x * -1) equals x + 256, so a negative byte becomes its unsigned value; -1
    		// becomes 255.
    		int b1  = (x   < 0 ? 256 - (x*-1) : x);
        	int b2  = (y   < 0 ? 256 - (y*-1) : y);
        	
        	// Low byte first and unsigned, so the value runs from 0 to 65535 and the pressure from
        	// 0 to 4095.94, in steps of 1/16.
        	int iRawPressure = (b1<<0) | (b2<<8);
            iRawPressure = iRawPressure >> 0;

            //calculations for pressure
            double dPressureData = (double)iRawPressure / 16.0;
            // %.2f follows the default locale, so the text may carry a decimal comma;
            // DecodeMessageFromBLE replaces it before parsing. Any exception makes the method
            // return null.
            String s = String.format("%.2f", dPressureData);  
            return String.valueOf(s);
    	        			
    	    } catch(Exception e){
    	    	
    	    } return null;
    	}
    	
    	/*-------------------------------------------- Calculate Magneto IoT Sensor -----------------------------------------*/

    	private String CalculateMagnetoIoT(byte x, byte y) {try {
    		int b1  = (x   < 0 ? 256 - (x*-1) : x);
        	int b2  = (y   < 0 ? 256 - (y*-1) : y);
        	
        	// Low byte first; bit 15 marks a negative reading, handled by the two's-complement
        	// step below.
        	int iRawMagnetoValue = (b2<<8) | b1;
            iRawMagnetoValue = iRawMagnetoValue >> 0;

            //calculations for Magneto
            
            if((iRawMagnetoValue & 0x8000) == 0x8000) 
            {
                //Two's complement to change to range +1 to +32768 
            	iRawMagnetoValue = (0xffff & (~iRawMagnetoValue+1)) * -1;                
            }
            // Bytes F6 FF give 0xFFF6, which the two's-complement step turns into -10; -10 /
            // 1671.8 prints as "-0.01".
            double dMagnetoData = (double)iRawMagnetoValue/1671.8;
            String s = String.format("%.2f", dMagnetoData);  
            return s;
    	 
    	    } catch(Exception e){
    	    	
    	    } return null;
    	}
    	
    	/*-------------------------------------------- Calculate Gyro IoT Sensor -----------------------------------------*/

    	private String CalculateGyroIoT(byte x, byte y) {try {
    		int b1  = (x   < 0 ? 256 - (x*-1) : x);
        	int b2  = (y   < 0 ? 256 - (y*-1) : y);
        	
        	// Same signed decoding as the magnetometer: bytes 87 06 give 1671, and 1671 / 1671.8
        	// prints as "1.00".
        	int iRawGyroValue = (b2<<8) | b1;
            iRawGyroValue = iRawGyroValue >> 0;

            //calculations for Gyro
            
            if((iRawGyroValue & 0x8000) == 0x8000) 
            {
                //Two's complement to change to range +1 to +32768 
            	iRawGyroValue = (0xffff & (~iRawGyroValue+1)) * -1;                
            }
            double dGyroData = (double)iRawGyroValue/1671.8;
            String s = String.format("%.2f", dGyroData);  
            return s;
    	 
    	    } catch(Exception e){
    	    	
    	    } return null;
    	}   	
    	
    	/*-------------------------------------------- Calculate Light IoT Sensor -----------------------------------------*/

    	private String CalculateLightIoT(byte x, byte y) {try {
    		int b1  = (x   < 0 ? 256 - (x*-1) : x);
        	int b2  = (y   < 0 ? 256 - (y*-1) : y);
        	
        	int iRawLightValue = (b1<<0) | (b2<<8);
            iRawLightValue = iRawLightValue >> 0;

            // Integer division drops the remainder, so 1009 gives "100".
            String s = String.valueOf(iRawLightValue / 10);
            return s;
    	        			
    	    } catch(Exception e){
    	    	
    	    } return null;
    	}
    	
    	/*-------------------------------------------- Calculate Noise IoT Sensor -----------------------------------------*/

    	private String CalculateNoiseIoT(byte x, byte y) {try {
    		int b1  = (x   < 0 ? 256 - (x*-1) : x);
        	int b2  = (y   < 0 ? 256 - (y*-1) : y);
        	
        	int iRawNoiseValue = (b1<<0) | (b2<<8);
                     	           
        	// Printed as the raw unsigned integer, with no scaling.
        	String s = String.format("%d", iRawNoiseValue);  
            return s;
    	        			
    	    } catch(Exception e){
    	    	
    	    } return null;
    	}
    	
    	/*-------------------------------------------- Calculate Temperature IoT Sensor -----------------------------------------*/

    	private String CalculateTemperatureIoT(byte x, byte y) {try {

        	int b1  = (x   < 0 ? 256 - (x*-1) : x);
        	int b2  = (y   < 0 ? 256 - (y*-1) : y);
        	
        	// A signed 16-bit value in tenths of a degree: bytes F6 FF give -10 and "-1.00", while
        	// bytes EB 00 give 235 and "23.50".
        	int iRawTemperatureData = (b2<<8) | b1;
            iRawTemperatureData = iRawTemperatureData >> 0;

            // For 0xFFF6, ~0xFFF6 + 1 masked to 16 bits is 10, which is then negated to -10.
            if((iRawTemperatureData & 0x8000) == 0x8000) 
            {
                //Two's complement to change to range +1 to +32768 
                iRawTemperatureData = (0xffff & (~iRawTemperatureData+1)) * -1;                
            }
            double dTemperatureData = (double)iRawTemperatureData/10;
            
            String s = String.format("%.2f", dTemperatureData);  
            return s;
    	        			
    	    } catch(Exception e){
    	    	
    	    } return null;
    	}
    	
    	private String CalculateHumidityIoT(byte x, byte y) {try {

        	int b1  = (x   < 0 ? 256 - (x*-1) : x);
        	int b2  = (y   < 0 ? 256 - (y*-1) : y);
        	
        	// Unsigned and unscaled; String.valueOf of the double adds ".0", so 45 gives "45.0".
        	int iRawHumidityData = (b1<<0) | (b2<<8);
        	double dHumidityData = (double)iRawHumidityData;
            return String.valueOf(dHumidityData);
    	        			
    	    } catch(Exception e){
    	    	
    	    } return null;
    	}
        
    	/**
    	 * Converts one accelerometer axis: a signed 16-bit value, low byte first, divided by
    	 * 1671.8 and printed with two decimals in the default locale. It returns null if anything
    	 * throws.
    	 */
    	private String CalculateMEMSIoT(byte x, byte y) {try {

        	int b1  = (x   < 0 ? 256 - (x*-1) : x);
        	int b2  = (y   < 0 ? 256 - (y*-1) : y);
        	
        	int iRawAccelData = (b2<<8) | b1;
            iRawAccelData = iRawAccelData >> 0;

            if((iRawAccelData & 0x8000) == 0x8000) 
            {
                //Two's complement to change to range +1 to +32768 
            	iRawAccelData = (0xffff & (~iRawAccelData+1)) * -1;                
            }
            // Bytes 00 80 give 0x8000, the lowest value, -32768, which prints as "-19.60".
            double dAccelData = (double)iRawAccelData/1671.8;
            String s = String.format("%.2f", dAccelData);  
            return s;
    	        			
    	    } catch(Exception e){
    	    	
    	    } return null;
    	}	
    }
    
}
