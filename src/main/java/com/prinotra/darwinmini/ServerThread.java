/*
 * Accepts TCP clients on a fixed port one at a time, reads a single text line from each, and
 * passes each line to the given Handler as the obj of a Message. The constructor binds the server
 * socket and reports success or failure through the same Handler. run() then loops accept, read
 * and close while the run flag stays true. interrupt() makes that loop end, after which run()
 * releases both sockets.
 */
package com.prinotra.darwinmini;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerThread extends Thread {

	public static final int PORT = 9280;

	private Context context;
	private Handler handler;
	private ServerSocket sv;
	private Socket socket;

	private InputStream is;

	/**
	 * Callers set this flag, but run() clears it first and sets it again only after the first
	 * accept() returns a connected socket, so the loop starts only once a client has arrived.
	 */
	public boolean run = false;

	public ServerThread (Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		try {
			// If binding fails, sv stays null, and run() then skips accept() and ends at once.
			sv = new ServerSocket(PORT);
			Message msg = new Message();
			msg.obj = this.context.getString(R.string.server_is_running);
			handler.sendMessage(msg);
		} catch (IOException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.obj = context.getString(R.string.server_socket_error);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void run() {
		run = false;

		try {
			if (sv != null) {
				socket = sv.accept();
				if (socket.isConnected()) {
					run = true;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		while (run) {
			try {
				if (socket.isConnected()) {
					is = socket.getInputStream();
					BufferedReader in = new BufferedReader(new InputStreamReader(is));
					String str = in.readLine();

					Message msg = new Message();
					msg.obj = str;
					handler.sendMessage(msg);
				}

				// Each client sends one line; its socket is closed before the next one is taken.
				socket.close();
				socket = sv.accept();
			} catch (Exception e) {
				e.printStackTrace();
				// interrupt() closes the server socket: the thread then ends.
				if (sv.isClosed()) run = false;
			}
		}
		
		// 서버 스레드가 종료, 소켓 연결을 닫는다.
		try {
			if (sv != null) {
				sv.close();
				sv = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the server socket before setting the thread's interrupt flag, since the flag alone
	 * does not wake a thread blocked in ServerSocket.accept().
	 */
	@Override
	public void interrupt() {
		try {
			if (sv != null) {
				sv.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.interrupt();
	}
}
