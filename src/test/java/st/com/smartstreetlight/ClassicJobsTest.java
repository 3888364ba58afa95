/*
 * Drives the classic Bluetooth side of the app against the gateway object, from the launcher
 * through the node, settings, NFC, calibration, channel, humidity, home and Wi-Fi screens. Each
 * test connects with the base class's connectClassic, then walks the buttons to its screen or
 * starts the screen directly, and checks both the screen and the gateway's recorded state.
 * openNodeList and openSettings hold the shared routes. Replies come back over the running link,
 * so many checks wait with waitFor, awaitOpen or awaitToast. Aliases live in the launcher's static
 * database, which some checks query directly.
 */
package st.com.smartstreetlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import st.com.smartstreetlight.stub.Gateway;

/** The start and the jobs over classic Bluetooth, from their screens. */
public class ClassicJobsTest extends AppTestBase {

	private SensorNodeListView openNodeList() {
		NodesCategory category = connectClassic();
		click(category, R.id.btnBLE_nodespirit);
		// The node list is awaited rather than expected at once, unlike the settings screen below.
		return awaitOpen(category, SensorNodeListView.class);
	}

	private SettingsView openSettings() {
		NodesCategory category = connectClassic();
		click(category, R.id.btngeneralsetting);
		return open(category, SettingsView.class);
	}

	@Test
	public void launcherOpensTheDatabaseAndOffersBothLinks() {
		Cursor table = MainActivity.IoTDatabase.rawQuery("SELECT _id, IPAddress, Name FROM IoT", null);
		// A fresh launch starts with an empty alias table.
		assertEquals(0, table.getCount());
		table.close();
		// The paired list shows the gateway's name and classic address on two lines; the BLE scan
		// still opens before any classic link exists.
		assertEquals("Street light gateway\n" + Gateway.CLASSIC_ADDRESS, main.lvPairedDevices.getAdapter().getItem(0));
		main.btnBLEScan.performClick();
		open(main, BLEDeviceScanActivity.class);

		connectClassic();
		assertEquals("Connected", main.tvConnectionState.getText().toString());
	}

	@Test
	public void nodeMenuOpensTheNfcTheNodesAndTheSettings() {
		// With 17 nodes the network reply is 7 + 8 × 17 = 143 bytes, past 127, and the node list
		// must still open.
		growMeshTo(17);
		NodesCategory category = connectClassic();
		click(category, R.id.btnBLE_nodenfc);
		awaitOpen(category, nfcview.class);
		// returnTo brings the node menu back to the front so its next button can be pressed.
		returnTo(category);
		click(category, R.id.btnBLE_nodespirit);
		awaitOpen(category, SensorNodeListView.class);
		click(category, R.id.btngeneralsetting);
		open(category, SettingsView.class);
	}

	@Test
	public void nfcScreenShowsTheTagBytes() {
		connectClassic();
		nfcview nfc = start(nfcview.class);
		waitFor("the tag's bytes", () -> nfc.tvNFCData.getText().length() > 0, 5000);
		// Only the tag's first 16 bytes are shown as hex and kept in the application object.
		byte[] expected = java.util.Arrays.copyOf(gateway.tag, 16);
		assertEquals(CommonClass.bytArrayToHex(expected), nfc.tvNFCData.getText().toString());
		assertArrayEquals(expected, ((CommonClass) nfc.getApplication()).GetNFCData());
	}

	@Test
	public void settingsOpenCalibrationWiFiAndTheChannels() {
		SettingsView settings = openSettings();
		click(settings, R.id.btnCalibration);
		open(settings, SensorCalibration.class);
		click(settings, R.id.btnWiFiSettings);
		WiFiListView wifi = open(settings, WiFiListView.class);
		waitFor("the scan list", () -> wifi.lvWiFiListView.getAdapter() != null, 5000);
		returnTo(settings);
		click(settings, R.id.btnChannelSettings);
		awaitOpen(settings, GeneralSettings.class);
	}

	@Test
	public void calibrationSendsTheFiveValues() {
		connectClassic();
		SensorCalibration calibration = start(SensorCalibration.class);
		click(calibration, R.id.btnWriteCalibration);
		// With empty fields the write is refused with a toast and no calibration reaches the
		// gateway.
		assertEquals("Enter five values from -128 to 127", toast());
		assertEquals(null, gateway.calibration);
		calibration.etTemperature.setText("5");
		calibration.etPressure.setText("-3");
		calibration.etHumidity.setText("10");
		calibration.etLight.setText("20");
		calibration.etNoise.setText("30");
		click(calibration, R.id.btnWriteCalibration);
		// Each value goes out as two little-endian bytes after AA BB: 5 as 05 00 and -3 as FD FF.
		// Temperature and pressure come first, then fixed bytes, then noise, light and humidity.
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB, 5, 0, -3, -1, 0, 0, 0, 0, 0x62, 0, 30, 0, 20, 0, 10, 0 },
				gateway.calibration);
	}

	@Test
	public void channelsAreWrittenAndReadBack() {
		connectClassic();
		GeneralSettings settings = start(GeneralSettings.class);
		// Spinner positions equal channel numbers both ways: position 3 writes channel 3, and
		// channel 6 read back selects position 6. idle lets the selections settle before the
		// writes.
		settings.spNodeChannelName.setSelection(3);
		settings.spGatewayChannelName.setSelection(5);
		idle();
		click(settings, R.id.btnSetNodeChannel);
		awaitToast("Message : Sensor Node channel written");
		assertEquals(3, gateway.tagChannel);
		click(settings, R.id.btnSetGatewayChannel);
		awaitToast("Message : Gateway channel written");
		assertEquals(5, gateway.gatewayChannel);

		gateway.tagChannel = 6;
		gateway.gatewayChannel = 2;
		click(settings, R.id.btnSensorChannelRead);
		awaitToast("Message : Sensor node channel read");
		assertEquals(6, settings.spNodeChannelName.getSelectedItemPosition());
		click(settings, R.id.btnGatewayChannelRead);
		awaitToast("Message : Gateway channel read");
		assertEquals(2, settings.spGatewayChannelName.getSelectedItemPosition());
	}

	@Test
	public void nodeListSwitchesALightRefreshesAndStoresAliases() {
		SensorNodeListView list = openNodeList();
		assertEquals(gateway.nodes.get(0).addressText(), list.lv.getAdapter().getItem(0));

		// Rows 0 and 2 start off. The tapped light's icon turns on once the reply is back, and
		// building row 2 meanwhile leaves its state alone: row 0 ends at 1 and row 2 at 0.
		CustomListViewAdapter.NodeArray[0] = 0;
		CustomListViewAdapter.NodeArray[2] = 0;
		ImageButton light = (ImageButton) list.lv.getAdapter().getView(0, null, list.lv).findViewById(R.id.imgTargetNode);
		light.performClick();
		list.lv.getAdapter().getView(2, null, list.lv);
		waitFor("the acknowledged light", () -> imageOf(light) == R.drawable.target_50, 5000);
		assertTrue(gateway.nodes.get(0).lightOn);
		assertArrayEquals(new byte[] { 1, 0 }, new byte[] { CustomListViewAdapter.NodeArray[0], CustomListViewAdapter.NodeArray[2] });

		growMeshTo(17);
		ListAdapter before = list.lv.getAdapter();
		chooseMenuItem(list, R.id.RefreshList);
		// Refresh must install a new adapter that holds all 17 nodes.
		waitFor("the refreshed list", () -> list.lv.getAdapter() != before && list.lv.getAdapter().getCount() == 17, 5000);

		clickRow(list.lv, 2);
		assertEquals(2, ((CommonClass) list.getApplication()).GetSelectedNode());

		String address = gateway.nodes.get(1).addressText();
		// Naming the same node twice leaves one row with the newer name, so a second alias
		// replaces the first.
		nameNode(list, 1, "Pole 7");
		nameNode(list, 1, "Pole 8");
		Cursor rows = MainActivity.IoTDatabase.rawQuery("SELECT Name FROM IoT WHERE IPAddress=?", new String[] { address });
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("Pole 8", rows.getString(0));
		rows.close();

		// The alias view shows the stored name in place of the address; the address-only view
		// brings the address back.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.ViewAlias));
		assertEquals("Pole 8", list.lv.getAdapter().getItem(1));
		list.onOptionsItemSelected(new RoboMenuItem(R.id.ViewIPOnly));
		assertEquals(address, list.lv.getAdapter().getItem(1));
	}

	/**
	 * Long-presses a row through the list's own listener, types the alias and confirms; the idles
	 * let the dialog open and the write finish.
	 */
	private void nameNode(SensorNodeListView list, int position, String alias) {
		View row = list.lv.getAdapter().getView(position, null, list.lv);
		list.lv.getOnItemLongClickListener().onItemLongClick(list.lv, row, position, position);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etAliasName)).setText(alias);
		dialog.findViewById(R.id.btnAliasOk).performClick();
		idle();
	}

	@Test
	public void humidityThresholdsAreShownAndWritten() {
		SensorNodeListView list = openNodeList();
		// Only node 1's high value at 0x30 is set; the low one shows the gateway's 20. Tapping row
		// 1 first selects that node for the thresholds screen.
		gateway.nodes.get(1).thresholdHigh[0x30] = 85;
		clickRow(list.lv, 1);
		chooseMenuItem(list, R.id.HumidityThresholds);
		SensorHumidity humidity = open(list, SensorHumidity.class);
		waitFor("the thresholds", () -> humidity.tvViewHumidityThresholdH.getText().length() > 0, 5000);
		assertEquals("85 %", humidity.tvViewHumidityThresholdH.getText().toString());
		assertEquals("20 %", humidity.tvViewHumidityThresholdL.getText().toString());

		humidity.etSetHighHumidityThreshold.setText("75");
		// A low value of 300 is written and shown back unchanged.
		humidity.etSetLowHumidityThreshold.setText("300");
		click(humidity, R.id.btnWriteHumidityThreshold);
		waitFor("the written thresholds", () -> humidity.tvViewHumidityThresholdL.getText().toString().equals("300 %"), 5000);
		assertEquals("75 %", humidity.tvViewHumidityThresholdH.getText().toString());
		assertEquals(75, gateway.nodes.get(1).thresholdHigh[0x30]);
		assertEquals(300, gateway.nodes.get(1).thresholdLow[0x30]);

		// A reply of another kind comes after the thresholds.
		MainActivity.mBluetoothService.write(CommandPackets.Set_WIFI_NetworkScan());
		// The stray reply is given time to arrive before the next write.
		letTimePass(500);
		humidity.etSetHighHumidityThreshold.setText("");
		click(humidity, R.id.btnWriteHumidityThreshold);
		// An empty field stops the write with a toast; the refilled form must still write after
		// the stray reply.
		assertEquals("Enter both thresholds", toast());
		humidity.etSetHighHumidityThreshold.setText("70");
		click(humidity, R.id.btnWriteHumidityThreshold);
		waitFor("the rewritten thresholds", () -> humidity.tvViewHumidityThresholdH.getText().toString().equals("70 %"), 5000);
		assertEquals(70, gateway.nodes.get(1).thresholdHigh[0x30]);
	}

	@Test
	public void homeSwitchGlowsAndDimsTheFixedNode() {
		SensorNodeListView list = openNodeList();
		chooseMenuItem(list, R.id.HomeAutomation);
		HomeAutomation home = open(list, HomeAutomation.class);
		// The home screen switches node 0; each tap flips the light and both images.
		click(home, R.id.imgswitch);
		assertTrue(gateway.nodes.get(0).lightOn);
		assertEquals(R.drawable.bulbon, imageOf(home.imgBulb));
		assertEquals(R.drawable.powerbulbon, imageOf(home.imgbtnSwitch));
		click(home, R.id.imgswitch);
		assertFalse(gateway.nodes.get(0).lightOn);
		assertEquals(R.drawable.bulboff, imageOf(home.imgBulb));
		assertEquals(R.drawable.powerbulboff, imageOf(home.imgbtnSwitch));
	}

	@Test
	public void wifiListScansSetsTheModeAndSendsTheCredentials() {
		SettingsView settings = openSettings();
		click(settings, R.id.btnWiFiSettings);
		WiFiListView wifi = open(settings, WiFiListView.class);
		// Opening the list starts a scan, which is why one press of scan makes the count 2. Signal
		// strengths are padded to five characters, as "-71  ".
		waitFor("the scan list", () -> wifi.lvWiFiListView.getAdapter() != null, 5000);
		View row = wifi.lvWiFiListView.getAdapter().getView(1, null, wifi.lvWiFiListView);
		assertEquals("Depot", ((TextView) row.findViewById(R.id.tvWiFiName)).getText().toString());
		assertEquals("-71  ", ((TextView) row.findViewById(R.id.tvRSSIValue)).getText().toString());

		// The station button sets AP mode and the mode button sets station mode.
		click(wifi, R.id.btnStation);
		assertEquals("AP", gateway.wifiMode);
		click(wifi, R.id.btnWiFiMode);
		assertEquals("station", gateway.wifiMode);
		click(wifi, R.id.btnScan);
		assertEquals(2, framesReceived(0x02, 0x25));

		clickRow(wifi.lvWiFiListView, 0);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("StreetNet", ((TextView) dialog.findViewById(R.id.tvWiFSSIDName)).getText().toString());
		((EditText) dialog.findViewById(R.id.etPassword)).setText("lamp-post");
		// Connect sends the row's SSID with the typed password and marks the row green.
		dialog.findViewById(R.id.btnConnectWiFi).performClick();
		assertEquals("StreetNet", gateway.wifiSsid);
		assertEquals("lamp-post", gateway.wifiPassword);
		assertEquals(Color.GREEN, ((ColorDrawable) wifi.lvWiFiListView.getChildAt(0).getBackground()).getColor());

		// Cancelled on the second row, then a shorter scan, then Connect on its only row.
		clickRow(wifi.lvWiFiListView, 1);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelWifi).performClick();
		idle();
		// With the first network removed, the rescan has one row and the stored SSIDs follow it.
		gateway.wifiNetworks.remove(0);
		click(wifi, R.id.btnScan);
		waitFor("the shorter scan list", () -> wifi.lvWiFiListView.getAdapter().getCount() == 1, 5000);
		assertArrayEquals(new String[] { "Depot" }, ((CommonClass) wifi.getApplication()).GetSSID());
		clickRow(wifi.lvWiFiListView, 0);
		idle();
		dialog = ShadowDialog.getLatestDialog();
		// A 63-character passphrase must reach the gateway whole.
		String passphrase = "street-light-gateway-passphrase-of-the-longest-length-wpa-takes";
		((EditText) dialog.findViewById(R.id.etPassword)).setText(passphrase);
		dialog.findViewById(R.id.btnConnectWiFi).performClick();
		assertEquals(passphrase, gateway.wifiPassword);
		assertEquals(Color.GREEN, ((ColorDrawable) wifi.lvWiFiListView.getChildAt(0).getBackground()).getColor());

		// The open dialog is rebuilt with its screen.
		clickRow(wifi.lvWiFiListView, 0);
		idle();
		// The dialog left open is rebuilt with the recreated screen, and its connect button still
		// sends the typed password.
		recreate(wifi);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etPassword)).setText("after-rotation");
		dialog.findViewById(R.id.btnConnectWiFi).performClick();
		assertEquals("after-rotation", gateway.wifiPassword);
	}

	@Test
	public void stationListScansAndSwitchesModesFromItsMenu() {
		SettingsView settings = openSettings();
		click(settings, R.id.btnWiFiStationList);
		WiFiStationListView station = open(settings, WiFiStationListView.class);
		waitFor("the scan list", () -> station.getListAdapter() != null, 5000);
		// The station list's two rows come from the scan made on opening, so its scan item makes
		// the count 2.
		assertEquals(2, station.getListAdapter().getCount());
		station.onOptionsItemSelected(new RoboMenuItem(R.id.WiFiAPMode));
		assertEquals("AP", gateway.wifiMode);
		station.onOptionsItemSelected(new RoboMenuItem(R.id.WiFiStationMode));
		assertEquals("station", gateway.wifiMode);
		station.onOptionsItemSelected(new RoboMenuItem(R.id.WiFiScan));
		assertEquals(2, framesReceived(0x02, 0x25));
	}
}
