/*
 * Tests the CRC16 routine and the Dynamixel reader and writer over a Robolectric Bluetooth link.
 * Host.pairRobot supplies a RobotStandIn, and the tests read its instruction log and set its error
 * codes.
 */
package com.prinotra.sdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.prinotra.darwinmini.Host;
import com.prinotra.standin.RobotStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RobotLinkTest {

	@Test
	public void crcOfTheProtocolPackets() {
		// The nine-character string "123456789" is the usual CRC check input.
		assertEquals(0xFEE8, CRC16.update_crc(0, "123456789".getBytes(), 9));
		// The first eight bytes are header FF FF FD 00, id 1, length 3 in little-endian order, and
		// instruction 1. The last two bytes are the CRC, low byte first: 0x19, 0x4E.
		byte[] ping = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFD, 0, 1, 3, 0, 1, 0x19, 0x4E };
		assertEquals(0x4E19, CRC16.update_crc(0, ping, 8));
		// continues from crc_accum over the first size bytes only
		assertEquals(CRC16.update_crc(0, ping, 8), CRC16.update_crc(CRC16.update_crc(0, ping, 3), new byte[] { 0, 1, 3, 0, 1 }, 5));
	}

	@Test
	public void dynamixelReadsAndWritesThroughBluetooth() throws Exception {
		RobotStandIn robot = Host.pairRobot();
		Dynamixel dxl = new Dynamixel();
		dxl.setConnection(new BTConnection(Host.ADDRESS));
		dxl.setDelay(100);
		assertEquals(512, dxl.readWord(1, 37));
		dxl.writeWord(1, 30, 600);
		assertEquals(600, dxl.readWord(1, 37));
		// no such servo: no answer
		assertEquals(-1, dxl.readWord(42, 37));
		// a stream read goes to the given servo, not to all
		dxl.readStream(5, new byte[4], 2);
		assertTrue(robot.log().contains("instruction 0x72 id 5 ignored"));

		// With error checking on, writeByte returns the status packet's error code: 0 at first,
		// then the code set through failWith.
		dxl.errorCheck(true);
		assertEquals(0, dxl.writeByte(3, 24, 0));
		robot.failWith(3, Dynamixel.ERROR_DATA_RANGE_ERROR);
		assertEquals(Dynamixel.ERROR_DATA_RANGE_ERROR, dxl.writeByte(3, 24, 0));
		// a status packet with an error carries no data
		assertNull(dxl.read(3, 37, 2));
		// 600 is 0x0258, which goes out little-endian as bytes 88 and 2.
		assertTrue(robot.log().contains("WRITE id 1 addr 30 [88, 2]"));
	}

	@Test
	public void connectFailureThrows() throws Exception {
		Host.pairRobot();
		assertTrue(BTConnection.isEnableBluetooth());
		// the host's socket refuses a connect once it is closed
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.ADDRESS).createRfcommSocketToServiceRecord(BTConnection.SERIAL_PORT).close();
		try {
			new BTConnection(Host.ADDRESS);
			fail();
		} catch (IOException expected) {
		}
		// Disabling the shadow adapter is what makes isEnableBluetooth report false.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertTrue(!BTConnection.isEnableBluetooth());
	}
}
