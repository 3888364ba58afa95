/*
 * Checks byte by byte the frames CommandPackets builds, the hex text used to print frames and the
 * breadth-first walk of Node, with no screen or gateway. The frames checked here put a header in
 * the first six bytes and, where a node is addressed, the eight bytes parsed from its
 * colon-separated hex address before the command's own bytes. A bad address or index gives null
 * instead of a frame.
 */
package st.com.smartstreetlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The frame builders, the hex text of frames and the node list walk. */
public class CommandPacketsTest {

	/**
	 * The address text mixes cases; ADDRESS_BYTES holds the same eight groups, so parsing must
	 * accept either case.
	 */
	static final String ADDRESS = "fe:80:E1:26:10:00:7f:01";
	static final byte[] ADDRESS_BYTES = { (byte) 0xFE, (byte) 0x80, (byte) 0xE1, 0x26, 0x10, 0x00, 0x7F, 0x01 };

	private static byte[] tail(byte[] frame, int from) {
		return Arrays.copyOfRange(frame, from, frame.length);
	}

	@Test
	public void lightFramesCarryTheAddressAndTheirCommandBytes() {
		// Byte 4 is 18, the light frame's length: 6 header, 8 address and 4 command bytes. The
		// last byte is FF for on and BB for off, byte 16 is 1 for all nodes and 0 for one, and dim
		// frames hold 2 at byte 15 and the level last.
		byte[] on = CommandPackets.Set_Node_On((byte) 0, ADDRESS);
		assertArrayEquals(new byte[] { 6, 3, 0x51, 0, 18, 0 }, Arrays.copyOf(on, 6));
		assertArrayEquals(ADDRESS_BYTES, Arrays.copyOfRange(on, 6, 14));
		assertArrayEquals(new byte[] { 0x10, 1, 0, (byte) 0xFF }, tail(on, 14));
		assertArrayEquals(new byte[] { 0x10, 1, 0, (byte) 0xBB }, tail(CommandPackets.Set_Node_Off((byte) 0, ADDRESS), 14));
		assertArrayEquals(new byte[] { 0x10, 1, 1, (byte) 0xFF }, tail(CommandPackets.All_Node_On((byte) 0, ADDRESS), 14));
		assertArrayEquals(new byte[] { 0x10, 1, 1, (byte) 0xBB }, tail(CommandPackets.All_Node_Off((byte) 0, ADDRESS), 14));
		assertArrayEquals(new byte[] { 0x10, 2, 1, 75 }, tail(CommandPackets.Set_All_Node_Dim((byte) 0, ADDRESS, (byte) 75), 14));
		assertArrayEquals(new byte[] { 0x10, 2, 0, 25 }, tail(CommandPackets.Set_Node_Dim((byte) 0, ADDRESS, (byte) 25), 14));
	}

	@Test
	public void indexedFramesPackTheHexGroupsOfTheChosenNode() {
		// Index 1 picks the second address of the array.
		String[] nodes = { "00:00:00:00:00:00:00:00", ADDRESS };
		byte[] glow = CommandPackets.SPIRIT1_SetLEDGlow((byte) 1, nodes);
		assertEquals(15, glow.length);
		assertArrayEquals(ADDRESS_BYTES, Arrays.copyOfRange(glow, 6, 14));
		// Glow ends in 0x81 and off in 0x80; the status frame is 14 bytes with 14 at byte 4 and
		// the address last.
		assertEquals((byte) 0x81, glow[14]);
		assertEquals((byte) 0x80, CommandPackets.SPIRIT1_SetLEDOff((byte) 1, nodes)[14]);

		byte[] status = CommandPackets.SPIRI1_GetNodeStatus((byte) 1, nodes);
		assertEquals(14, status.length);
		assertEquals(14, status[4]);
		assertArrayEquals(ADDRESS_BYTES, tail(status, 6));

		byte[] threshold = CommandPackets.SPIRIT1_GetNodeSensorThreshold((byte) 1, nodes);
		assertEquals(13, threshold[4]);
		assertArrayEquals(ADDRESS_BYTES, Arrays.copyOfRange(threshold, 6, 14));
	}

	@Test
	public void aBadAddressGivesNoFrame() {
		// Null comes back for fewer than eight groups, a group that is not hex, an index past the
		// array's end, a null array, and a 20-byte threshold array even with good addresses.
		String[] nodes = { "02:80:E1", "zz:80:E1:26:10:00:00:01" };
		assertNull(CommandPackets.Set_Node_On((byte) 0, "02:80:E1"));
		assertNull(CommandPackets.All_Node_Off((byte) 0, "zz:80:E1:26:10:00:00:01"));
		assertNull(CommandPackets.SPIRIT1_SetLEDGlow((byte) 0, nodes));
		assertNull(CommandPackets.SPIRI1_GetNodeStatus((byte) 1, nodes));
		assertNull(CommandPackets.SPIRIT1_SetLEDOff((byte) 2, nodes));
		assertNull(CommandPackets.SPIRIT1_GetNodeSensorThreshold((byte) 0, null));
		assertNull(CommandPackets.SPIRIT1_SetNodeSensorThreshold((byte) 1, new String[] { ADDRESS, ADDRESS }, new byte[20]));
	}

	@Test
	public void payloadFramesPlaceTheirDataAndLengths() {
		// Calibration data starts at byte 6 and is followed by zero. Credentials put the SSID from
		// byte 6 and the password from byte 38, then zero, in 101 bytes.
		byte[] calibration = CommandPackets.Set_Calibration(new byte[] { 1, 2, 3, 4, 5, 6 });
		assertEquals(40, calibration.length);
		assertEquals(12, calibration[4]);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 0 }, Arrays.copyOfRange(calibration, 6, 13));

		byte[] credentials = CommandPackets.Set_SSID_Password("Net".getBytes(), "pw".getBytes());
		assertEquals(101, credentials.length);
		assertEquals(70, credentials[4]);
		assertArrayEquals("Net".getBytes(), Arrays.copyOfRange(credentials, 6, 9));
		assertArrayEquals(new byte[] { 'p', 'w', 0 }, Arrays.copyOfRange(credentials, 38, 41));

		byte[] name = CommandPackets.SPIRI1_SetBluetoothName("lamp".getBytes());
		assertEquals(10, name[4]);
		assertArrayEquals("lamp".getBytes(), tail(name, 6));

		// The channel sits at byte 8 of the channel frame; read data follows byte 6 with the last
		// argument after it.
		assertArrayEquals(new byte[] { 6, 4, 4, 0, 12, 0, 0x24, 0, 9, 0, 0, 0 }, CommandPackets.CR95HF_SetChannel_Command((byte) 9));
		assertArrayEquals(new byte[] { 6, 4, 3, 0, 10, 0, 1, 2, 15, 0 }, CommandPackets.CR95HF_Read_Command(new byte[] { 1, 2 }, (byte) 15));
		assertEquals(5, CommandPackets.SPIRI1_GetMeshNetworkStatus()[0]);
	}

	@Test
	public void framesPrintAsSpacedUpperCaseHex() {
		// Bytes print as two uppercase hex digits joined by single spaces, none at the end; an
		// empty array gives an empty string.
		assertEquals("06 FF 0A", CommonClass.bytArrayToHex(new byte[] { 6, (byte) 0xFF, 10 }));
		assertEquals("", CommonClass.bytArrayToHex(new byte[0]));
	}

	/**
	 * Children are null when none are given.
	 */
	private static Node node(String label, Node... children) {
		Node node = new Node();
		node.label = label;
		node.children = children.length == 0 ? null : Arrays.asList(children);
		return node;
	}

	@Test
	public void allNodesAreListedBreadthFirstOnce() {
		// shared is a child of both a and b but must appear once, with each level listed before
		// the next; a null root gives an empty list.
		Node shared = node("shared");
		Node leaf = node("leaf");
		Node root = node("root", node("a", leaf, shared), node("b", shared));
		List<Node> all = Node.returnAllNodes(root);
		StringBuilder labels = new StringBuilder();
		for (Node n : all) {
			labels.append(n.label).append(' ');
		}
		assertEquals("root a b leaf shared ", labels.toString());
		assertEquals(0, Node.returnAllNodes(null).size());
	}
}
