/*
 * Pins the rules the screens rely on: how status and mesh replies are parsed, how readings become
 * text and icons, how Wi-Fi scan lists are bounded, and what screens do when the link, the
 * dongle's service or its receive characteristic is missing, or a reply is wrong. Parsers are fed
 * the gateway's replies directly, while decoders and error paths are reached through running
 * screens. Activities keep parsed results and the connection in static fields, which tests set or
 * clear to make each case and restore where later steps need them.
 */
package st.com.smartstreetlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import st.com.smartstreetlight.stub.Gateway;

/** The rules the jobs rest on: parsers, the tree table, the decoders and the error paths. */
public class RulesTest extends AppTestBase {

	/**
	 * Toast text the polling screens show when the receive characteristic is null.
	 */
	private static final String MISSING_RX = "USB dongle receive data characteristic not present";

	/**
	 * The gateway's reply to a request frame, used to feed the parsers directly.
	 */
	private byte[] reply(byte[] request) {
		return gateway.answer(request, true);
	}

	@Test
	public void networkStatusParsersCapTheCountAtTheFrame() {
		byte[] status = reply(CommandPackets.SPIRI1_GetNetworkStatus());
		BLENodesCategory ble = new BLENodesCategory();
		assertEquals(3, ble.ParseNetworkStatus(status).length);
		assertEquals(gateway.nodes.get(2).addressText(), ble.ParseNetworkStatus(status)[2]);
		// The cut keeps 7 leading bytes, two whole 8-byte addresses and 3 more: the BLE parser
		// returns 2, the classic one null. With 0x90 at byte 6, or a frame that is not a status
		// reply, the BLE parser returns an empty list.
		byte[] cut = Arrays.copyOf(status, 7 + 8 * 2 + 3);
		assertEquals(2, ble.ParseNetworkStatus(cut).length);
		assertNull(new NodesCategory().ParseNetworkStatus(cut));
		cut[6] = (byte) 0x90;
		assertEquals(0, ble.ParseNetworkStatus(cut).length);
		assertEquals(0, ble.ParseNetworkStatus(CommandPackets.SPIRI1_GetMeshNetworkStatus()).length);

		// With 128 nodes the classic node button opens no screen.
		growMeshTo(128);
		NodesCategory category = connectClassic();
		click(category, R.id.btnBLE_nodespirit);
		letTimePass(500);
		assertNull(shadowOf(category).getNextStartedActivity());
	}

	@Test
	public void meshStatusGivesTheTreeTableWithBorderAndDepths() {
		byte[] mesh = reply(CommandPackets.SPIRI1_GetMeshNetworkStatus());
		new BLENodesCategory().SetTreeData(mesh);
		String border = gateway.borderRouter.addressText();
		assertEquals(border, BLENodesCategory.border_mac);
		assertEquals(3, BLENodesCategory.nodes);
		assertEquals(2, BLENodesCategory.keymax);
		// Row 0 holds the border router at depth 0; each later row holds parent, child and the
		// child's depth as text. The node list screen must build the same table.
		assertArrayEquals(new String[] { "", border, "0" }, BLENodesCategory.tree[0]);
		assertArrayEquals(new String[] { border, gateway.nodes.get(1).addressText(), "1" }, BLENodesCategory.tree[2]);
		assertArrayEquals(new String[] { gateway.nodes.get(0).addressText(), gateway.nodes.get(2).addressText(), "2" },
				BLENodesCategory.tree[3]);
		String[][] table = BLENodesCategory.tree;

		new SensorNodeListViewBLE().SetTreeData(mesh);
		assertTrue(Arrays.deepEquals(table, BLENodesCategory.tree));

		// Links take 16 bytes after 7 leading bytes; cut to two links and 9 more, the table has 2
		// nodes, 3 rows and a deepest level of 1.
		new BLENodesCategory().SetTreeData(Arrays.copyOf(mesh, 7 + 16 * 2 + 9));
		assertEquals(2, BLENodesCategory.nodes);
		assertEquals(3, BLENodesCategory.tree.length);
		assertEquals(1, BLENodesCategory.keymax);

		// The link from the border to the first node comes last, after the links below it.
		Gateway.Node first = gateway.nodes.remove(0);
		gateway.addNode(5, gateway.nodes.get(1));
		gateway.nodes.add(first);
		new BLENodesCategory().SetTreeData(reply(CommandPackets.SPIRI1_GetMeshNetworkStatus()));
		// Links that come before their parent's own link keep a null depth in rows 2 and 3.
		assertArrayEquals(new String[] { "1", null, null, "1" },
				new String[] { BLENodesCategory.tree[1][2], BLENodesCategory.tree[2][2], BLENodesCategory.tree[3][2], BLENodesCategory.tree[4][2] });
	}

	@Test
	public void sensorDecodersReadSignedValuesScalesAndIconBands() {
		BLENodesCategory category = connectBle();
		// The node button first stores the addresses readNode uses.
		click(category, R.id.btnBLE_nodespirit);
		SensorIoTBLE node = start(SensorIoTBLE.class);
		Gateway.Node state = gateway.nodes.get(0);
		// Temperatures come in tenths and pressures in sixteenths: -10 shows -1.00 and 300 × 16
		// shows 300.00. Accelerometer words are signed 16-bit: 0xF97C is -1668, shown as -1.00,
		// and 0x8000 is -32768, shown as -19.60.
		state.temperature = -10;
		state.pressure = 300 * 16;
		state.accelerometer = new int[] { 0xF97C, 0x8000, 0 };
		state.light = 1239;
		readNode();
		assertEquals("-1.00 \u2103", node.tvTemperature.getText().toString());
		assertEquals(R.drawable.thermometer_0, imageOf(node.imgTemperature));
		assertEquals("300.00 mBar", node.tvPressure.getText().toString());
		assertEquals(R.drawable.barometer_0, imageOf(node.imgPressure));
		assertEquals("-1.00 : -19.60 : 0.00", node.tvMEMS.getText().toString());
		assertEquals("123.00 Lux", node.tvLight.getText().toString());

		// 40.5 degrees fills the thermometer; 300 and 1200 mBar give the empty and full barometer.
		state.temperature = 405;
		state.pressure = 1200 * 16;
		readNode();
		assertEquals("40.50 \u2103", node.tvTemperature.getText().toString());
		assertEquals(R.drawable.thermometer_100, imageOf(node.imgTemperature));
		assertEquals(R.drawable.barometer_100, imageOf(node.imgPressure));

		// 9.5 degrees lands in the quarter band.
		state.temperature = 95;
		readNode();
		assertEquals(R.drawable.thermometer_25, imageOf(node.imgTemperature));
	}

	/**
	 * Sends a status request for the first stored node straight through the BLE service, then
	 * idles so the reply reaches the open screen.
	 */
	private void readNode() {
		CommonClass common = (CommonClass) org.robolectric.RuntimeEnvironment.getApplication();
		BLEDeviceScanActivity.mBluetoothLeService.writeCharacteristic(BLEDeviceScanActivity.BLEAdd,
				BLEDeviceScanActivity.RX_gattCharac, CommandPackets.SPIRI1_GetNodeStatus((byte) 0, common.GetIPNodes()));
		idle();
	}

	@Test
	public void treeDialogDecodesSignedReadingsLikeTheNodeScreen() {
		BLENodesCategory category = connectBle();
		click(category, R.id.btnBLE_nodespirit);
		SensorNodeListViewBLE list = open(category, SensorNodeListViewBLE.class);
		click(list, R.id.mesh);
		SliderActivity slider = open(list, SliderActivity.class);
		View tree = slider.findViewById(R.id.container);
		pressNode(tree, gateway.borderRouter.addressText(), false);
		assertTrue(pressNode(tree, gateway.nodes.get(0).addressText(), true));
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();

		// The dialog must decode a negative temperature and accelerometer words as the node screen
		// does; pressure keeps its default 1013.
		gateway.nodes.get(0).temperature = -10;
		gateway.nodes.get(0).accelerometer = new int[] { 0xF97C, 0x8000, 0 };
		readNode();
		assertEquals("-1.00 \u2103", ((TextView) dialog.findViewById(R.id.tvTemperature)).getText().toString());
		assertEquals("-1.00 : -19.60 : 0.00", ((TextView) dialog.findViewById(R.id.tvAccelrometer)).getText().toString());
		assertEquals("1,013.00 mBar", ((TextView) dialog.findViewById(R.id.tvPressure)).getText().toString());
	}

	@Test
	public void wifiScanDecodersCutTheNamesAndBoundTheList() {
		// A signal of -9 is padded to five characters, as "-9   ".
		gateway.wifiNetworks.add(new String[] { "RSS Lab SS", "-9" });
		connectClassic();
		WiFiListView wifi = start(WiFiListView.class);
		waitFor("the scan list", () -> wifi.lvWiFiListView.getAdapter() != null, 5000);
		assertArrayEquals(new String[] { "StreetNet", "Depot", "RSS Lab SS" }, ((CommonClass) wifi.getApplication()).GetSSID());
		assertArrayEquals(new String[] { "-45  ", "-71  ", "-9   " }, ((CommonClass) wifi.getApplication()).GetRSSI());

		// With 21 networks the list screen shows a retry toast and keeps its 3 rows, while the
		// station list keeps the first 10: StreetNet, Depot, RSS Lab SS, then Net0 to Net6, so
		// index 8 is Net5.
		for (int i = 0; i < 18; i++) {
			gateway.wifiNetworks.add(new String[] { "Net" + i, "-50" });
		}
		click(wifi, R.id.btnScan);
		awaitToast("Try once more ");
		assertEquals(3, wifi.lvWiFiListView.getAdapter().getCount());

		WiFiStationListView station = start(WiFiStationListView.class);
		waitFor("the scan list", () -> station.getListAdapter() != null, 5000);
		assertEquals(10, station.getListAdapter().getCount());
		assertEquals("Net5", ((CommonClass) station.getApplication()).GetSSID()[8]);
	}

	@Test
	public void withoutTheLinkCommandsSayNotConnected() {
		GeneralSettings settings = start(GeneralSettings.class);
		click(settings, R.id.btnGatewayChannelRead);
		assertEquals("Not Connected", toast());
		// Static thresholds outlive a test, so they are cleared before the screen starts.
		SensorHumidity.bGlobalThresholdvalues = null;
		SensorHumidity humidity = start(SensorHumidity.class);
		humidity.etSetHighHumidityThreshold.setText("70");
		humidity.etSetLowHumidityThreshold.setText("20");
		ShadowToast.reset();
		click(humidity, R.id.btnWriteHumidityThreshold);
		assertEquals("Not Connected", toast());
		assertEquals(0, gateway.received.size());
	}

	@Test
	public void pollsWithoutTheDongleServiceSaySo() {
		connectBle();
		// A device without the dongle's service, when the screen looks it up.
		BLEDeviceScanActivity.BLEAdd = "00:80:E1:00:00:00";
		// Three seconds of clock let the screen look up the service for the unknown address; it
		// finds none, and the PIR poll then shows the toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(BLEDeviceScanActivity.gattService);
		waitFor("the PIR poll's toast", () -> "Service not found.".equals(toast()), 9000);
	}

	@Test
	public void pollsWithoutTheReceiveCharacteristicSaySo() {
		BLENodesCategory category = connectBle();
		// Only the screens under test poll.
		category.defaultTimer.cancel();
		click(category, R.id.btnBLE_nodespirit);
		SensorNodeListViewBLE list = open(category, SensorNodeListViewBLE.class);
		clickRow(list.lv, 0);
		SensorIoTBLE node = open(list, SensorIoTBLE.class);
		// The characteristic is kept aside and restored after the node screen closes, so the tree
		// screen can be reached.
		BluetoothGattCharacteristic rx = BLEDeviceScanActivity.RX_gattCharac;
		BLEDeviceScanActivity.RX_gattCharac = null;
		waitFor("the node poll's toast", () -> MISSING_RX.equals(toast()), 9000);
		node.onBackPressed();
		BLEDeviceScanActivity.RX_gattCharac = rx;

		returnTo(list);
		click(list, R.id.mesh);
		View tree = open(list, SliderActivity.class).findViewById(R.id.container);
		assertTrue(pressNode(tree, "(o)  " + gateway.borderRouter.addressText(), false));
		assertTrue(pressNode(tree, gateway.nodes.get(0).addressText(), true));
		// Cleared again with the tree dialog open, so the toast comes from the dialog's poll.
		BLEDeviceScanActivity.RX_gattCharac = null;
		ShadowToast.reset();
		waitFor("the tree dialog poll's toast", () -> MISSING_RX.equals(toast()), 9000);
	}

	@Test
	public void screensClosedOtherThanByBackStopWhatTheyStarted() {
		BLENodesCategory category = connectBle();
		click(category, R.id.btnBLE_nodespirit);
		SensorNodeListViewBLE list = open(category, SensorNodeListViewBLE.class);
		clickRow(list.lv, 0);
		destroy(open(list, SensorIoTBLE.class));
		destroy(list);
		destroy(category);
		// After the screens are destroyed without back, no read or PIR frame may be sent and
		// nothing may set the button's background again.
		int reads = framesReceived(0x03, 0x32), pirReads = framesReceived(0x05, 0x60);
		category.btnBLE_SPIRITNodes.setBackground(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(category.btnBLE_SPIRITNodes.getBackground());
		letTimePass(5500);
		assertEquals(reads, framesReceived(0x03, 0x32));
		assertEquals(pirReads, framesReceived(0x05, 0x60));
	}

	@Test
	public void unreadableOrEmptyBleRepliesAreReported() {
		BLENodesCategory category = connectBle();
		BLEDeviceScanActivity.mBluetoothLeService.writeCharacteristic(BLEDeviceScanActivity.BLEAdd,
				BLEDeviceScanActivity.RX_gattCharac, CommandPackets.Set_WIFI_NetworkScan());
		idle();
		// A Wi-Fi scan command over BLE gets a reply the BLE side cannot read.
		assertEquals("Corrupt Response", toast());

		gateway.nodes.clear();
		click(category, R.id.btnBLE_nodespirit);
		// With no nodes the button toasts and opens no screen.
		assertEquals("No Nodes Found", toast());
		assertNull(org.robolectric.Shadows.shadowOf(category).getNextStartedActivity());
	}

	@Test
	public void channelErrorRepliesAreShown() {
		connectClassic();
		GeneralSettings settings = start(GeneralSettings.class);
		// Without a tag, both channel operations on the node report their error.
		gateway.tagPresent = false;
		click(settings, R.id.btnSetNodeChannel);
		awaitToast("Message : Tag not detected/Error in Writing");
		click(settings, R.id.btnSensorChannelRead);
		awaitToast("Message : Tag not detected/Error in Reading");

		// With channelCount 2, channel 5 is refused and the gateway keeps 0.
		gateway.channelCount = 2;
		settings.spGatewayChannelName.setSelection(5);
		idle();
		click(settings, R.id.btnSetGatewayChannel);
		awaitToast("Message : Gateway channel not written");
		assertEquals(0, gateway.gatewayChannel);

		nfcview nfc = start(nfcview.class);
		awaitToast("Tag not detected/Error in Reading");
		// With no tag the NFC screen toasts and shows nothing.
		assertEquals("", nfc.tvNFCData.getText().toString());
	}
}
