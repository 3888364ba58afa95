package st.com.smartstreetlight.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import st.com.smartstreetlight.BluetoothLeService;
import st.com.smartstreetlight.CommonClass;

/**
 * STAND-IN for the street-light gateway, a device that is not rebuilt here: a BLE dongle and a
 * classic Bluetooth module in front of a SPIRIT1 mesh of light nodes, a CR95HF NFC reader and a
 * Wi-Fi module. It holds the gateway's state and answers each frame the app sends from that
 * state, in the form the app's handlers read. attach() puts it in range of Robolectric's
 * Bluetooth shadows: as a BLE dongle that a scan finds, and as a paired classic device.
 */
public class Gateway {

	public static final String BLE_ADDRESS = "00:80:E1:B0:00:01";
	public static final String CLASSIC_ADDRESS = "00:80:E1:C0:00:02";
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Module identifiers of the frame header
	static final int WIFI = 0x02, SPIRIT1 = 0x03, NFC = 0x04, MICRO = 0x05, ANDROID = 0x06;

	// Sensor ids of the threshold records, humidity last
	static final int[] THRESHOLD_IDS = { 0x10, 0x20, 0x40, 0x50, 0x60, 0x70, 0x80, 0x90, 0x30 };

	/** One light node of the mesh and its sensor readings. */
	public static class Node {
		public final byte[] address;
		public final Node parent;
		public boolean lightOn;
		public int dimLevel = 100;
		// tenths of a degree, sixteenths of a millibar, percent, raw axes, raw sound, tenths of lux
		public int temperature, pressure, humidity, noise, light;
		public int[] accelerometer = new int[3], gyroscope = new int[2], magnetometer = new int[2];
		public final int[] thresholdLow = new int[256], thresholdHigh = new int[256];

		Node(byte[] address, Node parent) {
			this.address = address;
			this.parent = parent;
		}

		public String addressText() {
			return CommonClass.bytArrayToHex(address).replace(' ', ':');
		}
	}

	public final Node borderRouter;
	/** The mesh nodes below the border router, each after its parent. */
	public final List<Node> nodes = new ArrayList<Node>();
	public int gatewayChannel = 0, channelCount = 10;
	public boolean tagPresent = true;
	public int tagChannel = 0;
	public byte[] tag = new byte[64];
	public final List<String[]> wifiNetworks = new ArrayList<String[]>();
	public String wifiMode = "station", wifiSsid, wifiPassword;
	public int pirCount;
	public byte[] calibration;
	/** Every frame received, in order. */
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

	public Gateway() {
		borderRouter = new Node(address(0), null);
		Node first = addNode(1, borderRouter);
		addNode(2, borderRouter);
		addNode(3, first);
		for (int i = 0; i < tag.length; i++) {
			tag[i] = (byte) (0xA0 + i);
		}
		wifiNetworks.add(new String[] { "StreetNet", "-45" });
		wifiNetworks.add(new String[] { "Depot", "-71" });
	}

	private static byte[] address(int k) {
		return new byte[] { 0x02, (byte) 0x80, (byte) 0xE1, 0x26, (byte) (0x10 * k), 0x00, 0x00, (byte) k };
	}

	public Node addNode(int k, Node parent) {
		Node node = new Node(address(k), parent);
		node.temperature = 215 + 10 * k;
		node.pressure = 16208;
		node.humidity = 40 + k;
		node.accelerometer = new int[] { 17, -17, 1672 };
		node.gyroscope = new int[] { 836, -836 };
		node.magnetometer = new int[] { 3344, 0 };
		node.noise = 60 + k;
		node.light = 1234;
		node.thresholdLow[0x30] = 20;
		node.thresholdHigh[0x30] = 80;
		nodes.add(node);
		return node;
	}

	public Node node(String addressText) {
		for (Node node : nodes) {
			if (node.addressText().equalsIgnoreCase(addressText)) {
				return node;
			}
		}
		return null;
	}

	/** The node whose address starts with the count bytes of the frame at from. */
	private Node findNode(byte[] f, int from, int count) {
		if (f.length < from + count) {
			return null;
		}
		for (Node node : nodes) {
			if (Arrays.equals(Arrays.copyOfRange(node.address, 0, count), Arrays.copyOfRange(f, from, from + count))) {
				return node;
			}
		}
		return null;
	}

	/** A frame from module src to the app, its length in bytes 4 and 5. */
	static byte[] frame(int src, int dst, int cmd, byte[] payload) {
		int length = 6 + payload.length;
		byte[] f = new byte[length];
		f[0] = (byte) src;
		f[1] = (byte) dst;
		f[2] = (byte) cmd;
		f[4] = (byte) length;
		f[5] = (byte) (length >> 8);
		System.arraycopy(payload, 0, f, 6, payload.length);
		return f;
	}

	static void putValue(ByteArrayOutputStream out, int id, int value) {
		out.write(id);
		out.write(value);
		out.write(value >> 8);
		out.write(0);
	}

	/**
	 * The reply to one frame of the app, or null where the gateway sends none. overBle tells the
	 * dongle, whose LED acknowledgements go to the micro, from the classic module.
	 */
	public synchronized byte[] answer(byte[] f, boolean overBle) {
		received.add(f.clone());
		if (f.length < 6) {
			return null;
		}
		int cmd = f[2] & 0xFF;
		switch (f[1]) {
		case SPIRIT1:
			return answerMesh(f, cmd, overBle);
		case MICRO:
			if (cmd == 0x60) {
				return frame(SPIRIT1, ANDROID, 0x60, new byte[] { (byte) (pirCount >> 24), (byte) (pirCount >> 16),
						(byte) (pirCount >> 8), (byte) pirCount });
			}
			return null;
		case NFC:
			return answerNfc(f, cmd);
		case WIFI:
			return answerWifi(f, cmd);
		default:
			return null;
		}
	}

	private byte[] answerMesh(byte[] f, int cmd, boolean overBle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (cmd) {
		case 0x30: // network status: the nodes' addresses
			out.write(nodes.size());
			for (Node node : nodes) {
				out.write(node.address, 0, 8);
			}
			return frame(SPIRIT1, ANDROID, cmd, out.toByteArray());
		case 0x70: // mesh status: a parent and child address for each node
			out.write(nodes.size());
			for (Node node : nodes) {
				out.write(node.parent.address, 0, 8);
				out.write(node.address, 0, 8);
			}
			return frame(SPIRIT1, ANDROID, cmd, out.toByteArray());
		case 0x32: { // node status: twelve 4-byte sensor records
			Node node = findNode(f, 6, 8);
			out.write(f, 6, 8);
			if (node == null) {
				out.write(0);
				return frame(SPIRIT1, ANDROID, cmd, out.toByteArray());
			}
			out.write(12);
			putValue(out, 0x10, node.temperature);
			putValue(out, 0x20, node.pressure);
			putValue(out, 0x30, node.humidity);
			for (int i = 0; i < 3; i++) {
				putValue(out, 0x40 + i, node.accelerometer[i]);
			}
			for (int i = 0; i < 2; i++) {
				putValue(out, 0x80 + i, node.gyroscope[i]);
				putValue(out, 0x90 + i, node.magnetometer[i]);
			}
			putValue(out, 0x50, node.noise);
			putValue(out, 0x60, node.light);
			return frame(SPIRIT1, ANDROID, cmd, out.toByteArray());
		}
		case 0x34: // read thresholds: the address bytes that the length byte covers
			return thresholds(findNode(f, 6, Math.min(8, (f[4] & 0xFF) - 6)));
		case 0x35: { // write thresholds: 5-byte records from byte 14
			Node node = findNode(f, 6, 8);
			if (node == null) {
				return null;
			}
			for (int at = 14; at + 4 < f.length; at += 5) {
				int id = f[at] & 0xF0;
				if (id != 0) {
					node.thresholdLow[id] = (f[at + 1] & 0xFF) | ((f[at + 2] & 0xFF) << 8);
					node.thresholdHigh[id] = (f[at + 3] & 0xFF) | ((f[at + 4] & 0xFF) << 8);
				}
			}
			return thresholds(node);
		}
		case 0x51:
			return answerLight(f, overBle);
		case 0x39: { // set the gateway's radio channel
			int channel = f.length > 6 ? f[6] & 0xFF : channelCount;
			boolean ok = channel < channelCount;
			if (ok) {
				gatewayChannel = channel;
			}
			return frame(SPIRIT1, ANDROID, cmd, new byte[] { (byte) (ok ? 0xAA : 0x00) });
		}
		case 0x42:
			return frame(SPIRIT1, ANDROID, cmd, new byte[] { (byte) 0xAA, (byte) gatewayChannel });
		default:
			return null;
		}
	}

	private byte[] thresholds(Node node) {
		if (node == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(node.address, 0, 8);
		out.write(THRESHOLD_IDS.length);
		for (int id : THRESHOLD_IDS) {
			out.write(id);
			out.write(node.thresholdLow[id]);
			out.write(node.thresholdLow[id] >> 8);
			out.write(node.thresholdHigh[id]);
			out.write(node.thresholdHigh[id] >> 8);
		}
		return frame(SPIRIT1, ANDROID, 0x34, out.toByteArray());
	}

	/**
	 * Light commands: 15 bytes end in 0x81 (on) or 0x80 (off); 18 bytes carry 0x10, then 0x01 for
	 * on/off or 0x02 for dim, 0x01 for every node or 0x00 for the addressed one, then 0xFF (on),
	 * 0xBB (off) or the dim level.
	 */
	private byte[] answerLight(byte[] f, boolean overBle) {
		Node node = findNode(f, 6, 8);
		boolean ok = false;
		if (f.length == 15 && node != null) {
			node.lightOn = f[14] == (byte) 0x81;
			ok = true;
		} else if (f.length >= 18 && f[14] == 0x10) {
			List<Node> targets = f[16] == 0x01 ? nodes : node == null ? new ArrayList<Node>() : Arrays.asList(node);
			for (Node target : targets) {
				if (f[15] == 0x01) {
					target.lightOn = f[17] == (byte) 0xFF;
				} else if (f[15] == 0x02) {
					target.dimLevel = f[17] & 0xFF;
				}
			}
			ok = !targets.isEmpty();
		}
		if (overBle && f.length >= 18) {
			byte[] ack = Arrays.copyOfRange(f, 6, 18);
			ack[11] = (byte) (ok ? 0xAA : 0x00);
			return frame(SPIRIT1, MICRO, 0x51, ack);
		}
		return frame(SPIRIT1, ANDROID, 0x51, new byte[] { (byte) (ok ? 0x00 : 0x01) });
	}

	private byte[] answerNfc(byte[] f, int cmd) {
		byte[] noTag = { (byte) 0xFE, 0x00 };
		switch (cmd) {
		case 0x02: // protocol select
			return frame(NFC, ANDROID, cmd, new byte[] { 0x00, 0x00 });
		case 0x03: { // read the tag from the first address to the last
			if (!tagPresent || f.length < 9) {
				return frame(NFC, ANDROID, cmd, noTag);
			}
			int start = ((f[6] & 0xFF) << 8) | (f[7] & 0xFF);
			int end = Math.min(f[8] & 0xFF, tag.length - 1);
			byte[] data = Arrays.copyOfRange(tag, Math.min(start, end + 1), end + 1);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0x00);
			out.write(data.length);
			out.write(data, 0, data.length);
			return frame(NFC, ANDROID, cmd, out.toByteArray());
		}
		case 0x04: // write the sensor node channel to the tag
			if (!tagPresent || f.length < 9) {
				return frame(NFC, ANDROID, cmd, noTag);
			}
			tagChannel = f[8] & 0xFF;
			return frame(NFC, ANDROID, cmd, new byte[] { 0x00, 0x00 });
		case 0x05: // read the sensor node channel from the tag
			if (!tagPresent) {
				return frame(NFC, ANDROID, cmd, noTag);
			}
			return frame(NFC, ANDROID, cmd, new byte[] { 0x00, 0x01, (byte) tagChannel });
		case 0x54: // calibration block; its used length is in byte 4
			calibration = Arrays.copyOfRange(f, 6, Math.min(f.length, Math.max(6, f[4] & 0xFF)));
			return null;
		default:
			return null;
		}
	}

	private byte[] answerWifi(byte[] f, int cmd) {
		switch (cmd) {
		case 0x25: { // scan: an "RSSI:" field of five characters, then "SSID:" and the quoted name
			StringBuilder sb = new StringBuilder();
			for (String[] network : wifiNetworks) {
				sb.append("RSSI:").append(String.format("%-5s", network[1])).append("SSID: \"").append(network[0]).append("\"\n");
			}
			return frame(WIFI, ANDROID, cmd, sb.toString().getBytes(StandardCharsets.US_ASCII));
		}
		case 0x26:
			wifiMode = "AP";
			return null;
		case 0x27:
			wifiMode = "station";
			return null;
		case 0x21: // ssid in bytes 6 to 37, password from byte 38, both zero-padded
			wifiSsid = text(f, 6, 38);
			wifiPassword = text(f, 38, f.length);
			return null;
		default:
			return null;
		}
	}

	private static String text(byte[] f, int from, int to) {
		int end = from;
		while (end < Math.min(to, f.length) && f[end] != 0) {
			end++;
		}
		return new String(f, from, end - from, StandardCharsets.US_ASCII);
	}

	/**
	 * Puts the gateway in range: Bluetooth on, the dongle found by a BLE scan with its service,
	 * and the classic module paired. Writes to the dongle's RX are answered by TX notifications,
	 * frames over RFCOMM by frames on the socket's input.
	 */
	public void attach() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);

		BluetoothDevice dongle = adapter.getRemoteDevice(BLE_ADDRESS);
		shadowOf(dongle).setName("Street light gateway BLE");
		final BluetoothGattService service = new BluetoothGattService(BluetoothLeService.DONGLE_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BluetoothLeService.STDONGLE_TX_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		tx.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		shadowOf(dongle).setGattConnectionInterceptor(gatt -> {
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).allowCharacteristicNotification(tx);
			final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
			shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
					app.onConnectionStateChange(g, status, newState);
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt g, int status) {
					app.onServicesDiscovered(g, status);
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
					app.onCharacteristicWrite(g, c, status);
					byte[] reply = answer(c.getValue(), true);
					if (reply != null) {
						synchronized (tx) {
							tx.setValue(reply);
							app.onCharacteristicChanged(g, tx);
						}
					}
				}
			});
			// The dongle accepts the link once connectGatt has returned, as a radio does.
			new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).getGattCallback()
					.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
		});
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(dongle, null, -50, 0L));

		BluetoothDevice module = adapter.getRemoteDevice(CLASSIC_ADDRESS);
		shadowOf(module).setName("Street light gateway");
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(module)));
		try {
			BluetoothSocket socket = module.createRfcommSocketToServiceRecord(SPP_UUID);
			final PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
			shadowOf(socket).setOutputStream(new PipedOutputStream() {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					byte[] reply = answer(Arrays.copyOfRange(b, off, off + len), false);
					if (reply != null) {
						feeder.write(reply);
						feeder.flush();
					}
				}
			});
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
