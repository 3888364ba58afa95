/*
 * Drives the app's Bluetooth Low Energy screens against the gateway object and checks what each
 * screen shows and what the gateway holds afterwards. Each test reaches its screen by the same
 * buttons a user presses, through openNodeList and openMeshTree on top of the base class's
 * connectBle. Static fields of the activities carry the connection and parsed data from one screen
 * to the next, and some tests reset them first. Timed polls are awaited with waitFor or
 * letTimePass rather than a single idle.
 */
package st.com.smartstreetlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import st.com.smartstreetlight.stub.Gateway;

/** The jobs over BLE, from their screens. */
public class BleJobsTest extends AppTestBase {

	/**
	 * Opens the node list from the category screen's node button; the gateway's nodes are stored
	 * in the application object on the way, as spiritButtonStoresTheNodesWithTheirAliases checks.
	 */
	private SensorNodeListViewBLE openNodeList() {
		BLENodesCategory category = connectBle();
		click(category, R.id.btnBLE_nodespirit);
		return open(category, SensorNodeListViewBLE.class);
	}

	/**
	 * Reaches the mesh tree through the node list, so the tree starts with the node addresses
	 * already stored.
	 */
	private SliderActivity openMeshTree() {
		SensorNodeListViewBLE list = openNodeList();
		click(list, R.id.mesh);
		return open(list, SliderActivity.class);
	}

	@Test
	public void scanListsTheDongleAndATapOpensTheBleMenu() {
		main.btnBLEScan.performClick();
		BLEDeviceScanActivity scan = open(main, BLEDeviceScanActivity.class);
		// The first row joins the device name and the gateway's BLE address with a line break.
		assertEquals("Street light gateway BLE\n" + Gateway.BLE_ADDRESS, scan.lvBLEDevices.getAdapter().getItem(0));

		clickRow(scan.lvBLEDevices, 0);
		idle();
		open(scan, BLENodesCategory.class);
		assertEquals("BLE device Connected.", toast());
		// A connect leaves the address and both dongle characteristics in static fields of the
		// scan screen, which later screens use to write to the gateway.
		assertEquals(Gateway.BLE_ADDRESS, BLEDeviceScanActivity.BLEAdd);
		assertEquals(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC, BLEDeviceScanActivity.RX_gattCharac.getUuid());
		assertEquals(BluetoothLeService.STDONGLE_TX_CHARACTERISTIC, BLEDeviceScanActivity.TX_gattCharac.getUuid());
	}

	@Test
	public void spiritButtonStoresTheNodesWithTheirAliases() {
		// The alias row is stored under the lower-cased address, yet the first node still gets its
		// alias; the third node, with no row, is listed under its address.
		String first = gateway.nodes.get(0).addressText();
		MainActivity.IoTDatabase.execSQL("INSERT INTO IoT(IPAddress,Name) VALUES(?,?)", new Object[] { first.toLowerCase(), "Gate lamp" });
		SensorNodeListViewBLE list = openNodeList();

		CommonClass common = (CommonClass) list.getApplication();
		assertEquals(3, common.GetNodeNumber());
		assertEquals(first, common.GetIPNodes()[0]);
		assertEquals("Gate lamp", common.GetIPAliasNodes()[0]);
		assertEquals(gateway.nodes.get(2).addressText(), common.GetIPAliasNodes()[2]);
	}

	@Test
	public void pirIconFollowsTheCountAtTheChosenInterval() {
		// The last PIR value is static and outlives a test, so it is reset to make the count of 7
		// a change.
		BLENodesCategory.iLastPIRValue = 0;
		gateway.pirCount = 7;
		BLENodesCategory category = connectBle();
		category.onOptionsItemSelected(new RoboMenuItem(R.id.OneSecondPIR));

		// A count different from the last one gives the red icon, and the next poll sees the same
		// 7 and turns it green. After ToggleImage the colours swap, so the unchanged count shows
		// red.
		waitFor("a changed count", () -> imageOf(category.imgPIRImage) == R.drawable.peoplered, 9000);
		waitFor("an unchanged count", () -> imageOf(category.imgPIRImage) == R.drawable.peoplegreen, 4000);
		category.onOptionsItemSelected(new RoboMenuItem(R.id.ToggleImage));
		waitFor("the swapped colour", () -> imageOf(category.imgPIRImage) == R.drawable.peoplered, 4000);
	}

	@Test
	public void nodeListSwitchesAndDimsTheLights() {
		SensorNodeListViewBLE list = openNodeList();
		assertEquals(3, list.lv.getAdapter().getCount());
		assertEquals(gateway.nodes.get(1).addressText(), list.lv.getAdapter().getItem(1));

		// The row's stored state is set to off before the row is built, so the tap switches node 1
		// on while node 0 stays off.
		CustomListViewAdapterBLE.NodeArray[1] = 0;
		View row = list.lv.getAdapter().getView(1, null, list.lv);
		ImageButton light = (ImageButton) row.findViewById(R.id.imgTargetNode);
		light.performClick();
		idle();
		assertTrue(gateway.nodes.get(1).lightOn);
		assertEquals(R.drawable.target_50, imageOf(light));
		assertFalse(gateway.nodes.get(0).lightOn);

		// All on and all off reach every node, and the row icon keeps its on image after all on.
		click(list, R.id.btnAllOn);
		assertTrue(gateway.nodes.get(0).lightOn && gateway.nodes.get(2).lightOn);
		assertEquals(R.drawable.target_50, imageOf(light));
		click(list, R.id.btnAllOff);
		assertFalse(gateway.nodes.get(0).lightOn || gateway.nodes.get(1).lightOn);

		// Each seek bar step is 25 percent: progress 2 sets every node to 50, and progress 3 in
		// the tree dialog gives 75.
		click(list, R.id.dim);
		SeekBar dim = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar);
		dim.setProgress(2);
		assertEquals(50, gateway.nodes.get(0).dimLevel);
		assertEquals(50, gateway.nodes.get(2).dimLevel);

		// Tapping row 2 opens the node screen and stores 2 as the selected node.
		clickRow(list.lv, 2);
		open(list, SensorIoTBLE.class);
		assertEquals(2, ((CommonClass) list.getApplication()).GetSelectedNode());
	}

	@Test
	public void nodeScreenShowsTheReadingsAndFollowsTheChosenInterval() {
		SensorNodeListViewBLE list = openNodeList();
		clickRow(list.lv, 0);
		SensorIoTBLE node = open(list, SensorIoTBLE.class);

		// The first reading comes from a timed poll, hence a wait of up to nine seconds.
		waitFor("the first reading", () -> node.tvTemperature.getText().length() > 0, 9000);
		// Default readings and their icon bands: 22.50 degrees gives the half thermometer, 1,013
		// mBar the three-quarter barometer.
		assertEquals("22.50 \u2103", node.tvTemperature.getText().toString());
		assertEquals(R.drawable.thermometer_50, imageOf(node.imgTemperature));
		assertEquals("1,013.00 mBar", node.tvPressure.getText().toString());
		assertEquals(R.drawable.barometer_75, imageOf(node.imgPressure));
		assertEquals("41.00 %", node.tvHumidity.getText().toString());
		assertEquals("0.01 : -0.01 : 1.00", node.tvMEMS.getText().toString());
		assertEquals("61.00", node.tvNoise.getText().toString());
		assertEquals(R.drawable.mems_brown, imageOf(node.imgNoise));
		assertEquals("123.00 Lux", node.tvLight.getText().toString());
		assertEquals(R.drawable.tools_magnet_512, imageOf(node.imgLight));

		// Item 6 stops the reads and item 0 restarts them at 3 seconds, so a read must come within
		// seven seconds. After items 5 and 6, no read may come in 3.5 seconds, longer than the
		// shortest interval.
		chooseInterval(node, 6);
		chooseInterval(node, 0);
		int reads = framesReceived(0x03, 0x32);
		waitFor("a read at the new interval", () -> framesReceived(0x03, 0x32) > reads, 7000);
		chooseInterval(node, 5);
		chooseInterval(node, 6);
		int stopped = framesReceived(0x03, 0x32);
		letTimePass(3500);
		assertEquals(stopped, framesReceived(0x03, 0x32));
	}

	/**
	 * Opens the interval menu, checks the first entry is 3 seconds and clicks the given position;
	 * the idles let the dialog appear and the choice take effect.
	 */
	private void chooseInterval(SensorIoTBLE node, int item) {
		node.onOptionsItemSelected(new RoboMenuItem(R.id.TimeIntevalR));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("3 seconds", dialog.getListView().getAdapter().getItem(0));
		dialog.getListView().performItemClick(null, item, item);
		idle();
	}

	@Test
	public void meshTreeShowsTheDepthsAndControlsALongPressedNode() {
		// Tree labels carry the depth in brackets, with (o) for the border router; short presses
		// on the border and the first node bring the rows below into view.
		SliderActivity slider = openMeshTree();
		View tree = slider.findViewById(R.id.container);
		Gateway.Node first = gateway.nodes.get(0);
		assertTrue(pressNode(tree, "(o)  " + gateway.borderRouter.addressText(), false));
		assertTrue(pressNode(tree, "(1)  " + first.addressText(), false));
		assertNotNull(find(tree, "(1)  " + gateway.nodes.get(1).addressText()));
		assertNotNull(find(tree, "(2)  " + gateway.nodes.get(2).addressText()));

		// A long press opens the node's control dialog, whose on, dim and off controls act on that
		// node.
		assertTrue(pressNode(tree, first.addressText(), true));
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.onButt).performClick();
		assertTrue(first.lightOn);
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(3);
		assertEquals(75, first.dimLevel);
		dialog.findViewById(R.id.offButt).performClick();
		assertFalse(first.lightOn);

		// The dialog polls the node's readings itself, so its temperature appears only after a
		// wait.
		TextView temperature = (TextView) dialog.findViewById(R.id.tvTemperature);
		waitFor("the node's readings", () -> temperature.getText().length() > 0, 9000);
		assertEquals("22.50 \u2103", temperature.getText().toString());
	}

	@Test
	public void networkAndMeshRepliesRebuildTheTree() {
		SensorNodeListViewBLE list = openNodeList();
		click(list, R.id.mesh);
		open(list, SliderActivity.class);
		returnTo(list);
		// Links below a node that come before the node's own link, and replies past 127 bytes.
		Gateway.Node head = gateway.nodes.remove(2);
		gateway.addNode(5, gateway.addNode(4, head));
		gateway.nodes.add(head);
		growMeshTo(17);
		click(list, R.id.mesh);
		SliderActivity slider = open(list, SliderActivity.class);
		// The second open reads the changed mesh; row 4 of the table is present but has no depth
		// yet.
		assertEquals(null, BLENodesCategory.tree[4][2]);

		// Refresh finishes this screen and opens a new one; the table then counts 17 nodes with 2
		// as the deepest level, and the stored node list holds 17 too.
		slider.findViewById(R.id.refresh_Tree).performClick();
		idle();
		open(slider, SliderActivity.class);
		assertTrue(slider.isFinishing());
		assertEquals(17, BLENodesCategory.nodes);
		assertEquals(2, BLENodesCategory.keymax);
		assertEquals(17, ((CommonClass) slider.getApplication()).GetNodeNumber());
	}

	@Test
	public void tempScreenLooksUpTheServiceSendsItsCommandsAndOpensTheTree() {
		BLENodesCategory category = connectBle();
		chooseMenuItem(category, R.id.TempScreen);
		TempActivity temp = open(category, TempActivity.class);
		// The node button adds exactly one frame of the 0x03, 0x30 kind and opens the tree view.
		int statusRequests = framesReceived(0x03, 0x30);
		click(temp, R.id.btnBLE_nodespirit);
		assertEquals(statusRequests + 1, framesReceived(0x03, 0x30));
		open(temp, BLE_SensorNode_TreeView.class);

		// With ON set, two taps of the NFC button send { 1, 50 } and then { 0, 50 }.
		TempActivity.ON = true;
		click(temp, R.id.btnBLE_nodenfc);
		click(temp, R.id.btnBLE_nodenfc);
		int last = gateway.received.size();
		assertArrayEquals(new byte[] { 0x01, 50 }, gateway.received.get(last - 2));
		assertArrayEquals(new byte[] { 0x00, 50 }, gateway.received.get(last - 1));

		// A device without the dongle's service, then no service at all.
		String address = BLEDeviceScanActivity.BLEAdd;
		// An address without the dongle's service, and then a null service, each end in the same
		// toast with no frame sent.
		BLEDeviceScanActivity.BLEAdd = "00:80:E1:00:00:00";
		ShadowToast.reset();
		click(temp, R.id.btnBLE_nodespirit);
		assertEquals("Service not found.", toast());
		BLEDeviceScanActivity.BLEAdd = address;
		TempActivity.mBluetoothLeService = null;
		ShadowToast.reset();
		click(temp, R.id.btnBLE_nodespirit);
		click(temp, R.id.btnBLE_nodenfc);
		assertEquals("Service not found.", toast());
		assertEquals(last, gateway.received.size());

		// Destroying the screen unbinds exactly one service connection.
		int unbound = shadowOf(temp.getApplication()).getUnboundServiceConnections().size();
		destroy(temp);
		assertEquals(unbound + 1, shadowOf(temp.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void testScreenAppendsEachReplyAsAHexLine() {
		BLENodesCategory category = connectBle();
		chooseMenuItem(category, R.id.TestScreen);
		TestActivity test = open(category, TestActivity.class);
		click(test, R.id.buttonSendCommand);
		click(test, R.id.buttonSendCommand);
		// Each press adds the network status reply as one hex line, so two presses give the same
		// line twice.
		String status = CommonClass.bytArrayToHex(gateway.answer(CommandPackets.SPIRI1_GetNetworkStatus(), true));
		assertEquals(status + "\n" + status + "\n", test.tvText1.getText().toString());
	}

	@Test
	public void treeViewExpandsAndCollapsesAll() {
		BLE_SensorNode_TreeView screen = start(BLE_SensorNode_TreeView.class);
		View tree = screen.findViewById(R.id.container);
		assertNotNull(find(tree, "((o))  Root Node"));
		// A deep node is not found until expand all builds and shows every level.
		assertEquals(null, find(tree, "Node A.1.1.5"));

		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.expandAll));
		idle();
		assertTrue(find(tree, "Node A.1.1.5").isShown());
		assertTrue(find(tree, "Node B.3").isShown());

		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.collapseAll));
		// The looper runs two seconds of clock before the collapse is checked; the root stays
		// visible.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertFalse(find(tree, "Node B.3").isShown());
		assertTrue(find(tree, "Root Node").isShown());
	}
}
