/*
 * A stand-in for the Wi-Fi toy car, a device that can't be had here. It prints each command line
 * that reaches 127.0.0.1:2001 and serves 127.0.0.1:8080 as an HTTP MJPEG stream of the JPEG files
 * it is given, over and over. Run alone: java stubs/ToyCar.java a.jpg b.jpg
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

public class ToyCar {
	public final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	private final ServerSocket commandPort = listen(2001, this::readCommands);
	private final ServerSocket cameraPort = listen(8080, this::stream);

	public ToyCar() throws IOException {
	}

	private static ServerSocket listen(int port, Consumer<Socket> handler) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					daemon(() -> handler.accept(socket));
				}
			} catch (IOException closed) {
			}
		});
		return server;
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	private void readCommands(Socket socket) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			for (String line; (line = in.readLine()) != null; commands.add(line))
				System.out.println("car: " + line);
		} catch (IOException e) {
		}
	}

	private void stream(Socket socket) {
		try (OutputStream out = socket.getOutputStream()) {
			out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\n\r\n".getBytes());
			while (!cameraPort.isClosed()) {
				for (byte[] frame : frames) {
					out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes());
					out.write(frame);
					out.write("\r\n".getBytes());
				}
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
		}
	}

	public void close() throws IOException {
		commandPort.close();
		cameraPort.close();
	}

	public static void main(String[] args) throws Exception {
		ToyCar car = new ToyCar();
		for (String file : args)
			car.frames.add(Files.readAllBytes(Paths.get(file)));
		Thread.currentThread().join();
	}
}
