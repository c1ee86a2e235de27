package com.leo.ydtoys.Controler.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The link to the car's command port: each command goes as one line, off the UI thread. */
public class RCClient {
	public static final int PORT = 2001;

	private final RCBaseImageView view;
	private final String host;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private volatile PrintWriter out;

	public RCClient(RCBaseImageView view, String host) {
		this.view = view;
		this.host = host;
		sender.execute(this::connect);
	}

	public boolean isConnect() {
		return out != null;
	}

	/** Sends cmd, connecting first while the link is down. */
	public void sendCMD(final String cmd) {
		sender.execute(() -> {
			if (out == null)
				connect();
			if (out == null)
				return;
			out.println(cmd);
			if (out.checkError()) {
				out = null;
				view.connectLEDOFF();
			}
		});
	}

	private void connect() {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, PORT), 3000);
			out = new PrintWriter(socket.getOutputStream(), true);
			view.connectLEDON();
		} catch (IOException e) {
			view.connectLEDOFF();
		}
	}
}
