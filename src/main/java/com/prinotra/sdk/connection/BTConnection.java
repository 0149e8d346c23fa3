/*
 * Opens a Bluetooth RFCOMM socket to the device at the given address with the standard Serial Port
 * Profile UUID and hands out its streams; close closes the socket.
 */
package com.prinotra.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial-port (RFCOMM) link to a paired device. The constructor connects and throws when it can't.
 */
public class BTConnection extends Connection {

	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothSocket mSocket;

	public BTConnection(String address) throws IOException {
		mSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(SERIAL_PORT);
		// connect() blocks until the link is up or throws IOException.
		mSocket.connect();
	}

	public static boolean isEnableBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Returns false on a device without a Bluetooth adapter as well as when Bluetooth is
		// switched off.
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public void close() throws IOException {
		mSocket.close();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return mSocket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return mSocket.getOutputStream();
	}
}
