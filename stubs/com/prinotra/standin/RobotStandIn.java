/*
 * Stand-in for the robot, a device that can't be had here: a servo bus on a pair of streams.
 * It reads the app's protocol 2.0 instruction packets (CRC checked with the project's CRC16),
 * keeps a control table per id, answers READ and single-id WRITE with status packets, lets the
 * controller (id 200) play motion pages and take an offset download through its bootloader, and
 * logs each instruction in one readable line. It never blocks the app: an answer that does not
 * fit in the app's receive buffer is dropped, as a full buffer would drop it.
 */
package com.prinotra.standin;

import com.prinotra.sdk.connection.CRC16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RobotStandIn implements Runnable {

	public static final int CONTROLLER = 200;
	static final int BROADCAST = 0xFE;
	static final int GOAL_POSITION = 30, PRESENT_POSITION = 37, MOTION_PLAY = 66, BOOT = 0x15, OFFSETS = 102;
	static final int RECEIVE_BUFFER = 1024;
	static final String LOAD = "ld 800f800 200", PACKET_MODE = "AT&GM";
	static final int IMAGE_SIZE = 512;

	private final InputStream mFromApp;
	private final OutputStream mToApp;
	private final InputStream mAppReceive;
	private final Map<Integer, byte[]> mTables = new HashMap<Integer, byte[]>();
	private final Map<Integer, Integer> mErrors = new HashMap<Integer, Integer>();
	private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());
	private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
	private boolean mBootloader, mImage;

	/**
	 * fromApp: what the app writes; toApp: where answers go; appReceive: the app's end of toApp,
	 * whose available() tells how full its receive buffer is.
	 */
	public RobotStandIn(InputStream fromApp, OutputStream toApp, InputStream appReceive) {
		mFromApp = fromApp;
		mToApp = toApp;
		mAppReceive = appReceive;
		for (int id = 1; id <= 16; id++) {
			setWord(id, GOAL_POSITION, 512);
			setWord(id, PRESENT_POSITION, 512);
		}
		mTables.put(CONTROLLER, new byte[256]);
	}

	public RobotStandIn start() {
		Thread thread = new Thread(this, "robot stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public List<String> log() {
		synchronized (mLog) {
			return new ArrayList<String>(mLog);
		}
	}

	public synchronized int word(int id, int address) {
		byte[] table = mTables.get(id);
		return (table[address] & 0xFF) | (table[address + 1] & 0xFF) << 8;
	}

	public synchronized void setWord(int id, int address, int value) {
		store(id, address, new byte[] { (byte) value, (byte) (value >> 8) });
	}

	/** Status packets of this id carry the error code from now on (0 clears it). */
	public synchronized void failWith(int id, int error) {
		mErrors.put(id, error);
	}

	@Override
	public void run() {
		byte[] buf = new byte[1024];
		try {
			int n;
			while ((n = mFromApp.read(buf)) > 0) {
				synchronized (this) {
					mBuffer.write(buf, 0, n);
					if (mImage) image();
					else if (mBootloader) bootloader();
					else packets();
				}
			}
		} catch (IOException e) {
			// the app closed the link
		} catch (InterruptedException e) {
		}
	}

	private void packets() throws InterruptedException {
		byte[] b = mBuffer.toByteArray();
		int start = 0;
		while (true) {
			int h = header(b, start);
			if (h < 0) {
				start = Math.max(start, b.length - 3);
				break;
			}
			if (b.length < h + 7) { start = h; break; }
			int total = 7 + ((b[h + 5] & 0xFF) | (b[h + 6] & 0xFF) << 8);
			if (b.length < h + total) { start = h; break; }
			byte[] packet = Arrays.copyOfRange(b, h, h + total);
			start = h + total;
			handle(packet);
			if (mBootloader) break;
		}
		keep(b, start);
	}

	/**
	 * This stub never removes stuffed bytes, unlike protocol 2.0 devices, which insert an extra
	 * 0xFD after any FF FF FD inside a packet and strip it again on receipt.
	 */
	private static int header(byte[] b, int from) {
		for (int i = from; i + 3 < b.length; i++) {
			if ((b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xFF) == 0xFF && (b[i + 2] & 0xFF) == 0xFD && b[i + 3] == 0) return i;
		}
		return -1;
	}

	private void keep(byte[] b, int from) {
		mBuffer.reset();
		mBuffer.write(b, from, b.length - from);
	}

	private void handle(byte[] p) throws InterruptedException {
		int id = p[4] & 0xFF, instruction = p[7] & 0xFF, crcAt = p.length - 2;
		int crc = (p[crcAt] & 0xFF) | (p[crcAt + 1] & 0xFF) << 8;
		if (CRC16.update_crc(0, p, crcAt) != crc) {
			mLog.add("id " + id + " CRC error");
			if (id != BROADCAST) answer(id, 3, new byte[0]);
			return;
		}
		byte[] params = Arrays.copyOfRange(p, 8, crcAt);
		switch (instruction) {
		case 0x02: { // READ
			int address = word(params, 0), length = word(params, 2);
			byte[] table = mTables.get(id);
			if (table == null) {
				mLog.add("READ id " + id + " addr " + address + ": no such id");
				return;
			}
			byte[] data = Arrays.copyOfRange(table, address, address + length);
			mLog.add("READ id " + id + " addr " + address + " len " + length + " -> " + unsigned(data));
			answer(id, error(id), data);
			break;
		}
		case 0x03: { // WRITE
			int address = word(params, 0);
			byte[] data = Arrays.copyOfRange(params, 2, params.length);
			store(id, address, data);
			String line = "WRITE id " + id + " addr " + address + " " + unsigned(data);
			if (id == CONTROLLER && address == MOTION_PLAY && data.length >= 2) line += " (play page " + word(data, 0) + ")";
			mLog.add(line);
			if (id != BROADCAST) answer(id, error(id), new byte[0]);
			if (id == CONTROLLER && address == BOOT && data[0] == 4) {
				Thread.sleep(200);
				mBootloader = true;
				mLog.add("bootloader");
				send("-".getBytes());
			}
			break;
		}
		case 0x83: { // SYNC WRITE
			int address = word(params, 0), length = word(params, 2);
			StringBuilder line = new StringBuilder("SYNC WRITE addr " + address + ":");
			for (int i = 4; i + 1 + length <= params.length; i += 1 + length) {
				byte[] data = Arrays.copyOfRange(params, i + 1, i + 1 + length);
				store(params[i] & 0xFF, address, data);
				line.append(' ').append(params[i] & 0xFF).append('=').append(unsigned(data));
			}
			mLog.add(line.toString());
			break;
		}
		case 0x93: { // BULK WRITE
			StringBuilder line = new StringBuilder("BULK WRITE:");
			for (int i = 0; i + 5 <= params.length;) {
				int target = params[i] & 0xFF, address = word(params, i + 1), length = word(params, i + 3);
				byte[] data = Arrays.copyOfRange(params, i + 5, i + 5 + length);
				store(target, address, data);
				line.append(' ').append(target).append('@').append(address).append('=').append(unsigned(data));
				i += 5 + length;
			}
			mLog.add(line.toString());
			break;
		}
		default:
			mLog.add("instruction 0x" + Integer.toHexString(instruction) + " id " + id + " ignored");
		}
	}

	private void bootloader() {
		String text = new String(mBuffer.toByteArray());
		if (text.contains(PACKET_MODE)) {
			mBootloader = false;
			mBuffer.reset();
			mLog.add("packet mode");
		} else if (text.contains(LOAD)) {
			mBuffer.reset();
			mImage = true;
			mLog.add("load");
			send("Ready..".getBytes());
		}
	}

	private void image() {
		if (mBuffer.size() < IMAGE_SIZE + 1) return;
		byte[] b = mBuffer.toByteArray();
		mBuffer.reset();
		mImage = false;
		byte sum = 0;
		for (int i = 0; i < IMAGE_SIZE; i++) sum += b[i];
		if (sum != b[IMAGE_SIZE]) {
			mLog.add("image checksum error");
			send("Fail..".getBytes());
			return;
		}
		// the third 64-byte step after the 64-byte header holds one signed word per joint id
		int[] offsets = new int[17];
		for (int id = 1; id <= 16; id++) {
			int value = (short) ((b[192 + id * 2] & 0xFF) | (b[192 + id * 2 + 1] & 0xFF) << 8);
			offsets[id] = value;
			setWord(CONTROLLER, OFFSETS + (id - 1) * 2, value < 0 ? 1024 - value : value);
		}
		mLog.add("offsets stored " + Arrays.toString(Arrays.copyOfRange(offsets, 1, 17)));
		send("Success..".getBytes());
	}

	private void store(int id, int address, byte[] data) {
		byte[] table = mTables.get(id);
		// A write to an id with no table creates one here and is answered with a status packet,
		// whereas on a real bus no device answers an absent id.
		if (table == null) {
			if (id == BROADCAST) return;
			table = new byte[256];
			mTables.put(id, table);
		}
		System.arraycopy(data, 0, table, address, data.length);
		// Present position takes the goal value immediately in this stub, while a real servo
		// reaches it only as it moves.
		if (address <= GOAL_POSITION && GOAL_POSITION + 1 < address + data.length)
			System.arraycopy(table, GOAL_POSITION, table, PRESENT_POSITION, 2);
	}

	private int error(int id) {
		Integer error = mErrors.get(id);
		return error == null ? 0 : error;
	}

	/** Status packet: header, id, length, 0x55, error, data, CRC. */
	private void answer(int id, int error, byte[] data) {
		byte[] p = new byte[11 + data.length];
		p[0] = (byte) 0xFF;
		p[1] = (byte) 0xFF;
		p[2] = (byte) 0xFD;
		p[4] = (byte) id;
		p[5] = (byte) (data.length + 4);
		p[6] = (byte) ((data.length + 4) >> 8);
		p[7] = 0x55;
		p[8] = (byte) error;
		System.arraycopy(data, 0, p, 9, data.length);
		int crc = CRC16.update_crc(0, p, p.length - 2);
		p[p.length - 2] = (byte) crc;
		p[p.length - 1] = (byte) (crc >> 8);
		send(p);
	}

	private void send(byte[] data) {
		try {
			if (mAppReceive.available() + data.length > RECEIVE_BUFFER) {
				mLog.add("receive buffer full: " + data.length + " bytes dropped");
				return;
			}
			mToApp.write(data);
			mToApp.flush();
		} catch (IOException e) {
		}
	}

	private static int word(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
	}

	private static String unsigned(byte[] data) {
		int[] values = new int[data.length];
		for (int i = 0; i < data.length; i++) values[i] = data[i] & 0xFF;
		return Arrays.toString(values);
	}
}
