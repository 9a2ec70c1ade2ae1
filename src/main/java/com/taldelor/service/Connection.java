package com.taldelor.service;

import com.taldelor.set.Globals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * One connection to the voice server: TCP for control messages, one JSON object per line, and
 * UDP for voice. The first message is the login, which also names the channel to join and the
 * local UDP port the server sends voice to. Statuses go to the callback: 1 connecting,
 * 2 connected, 0 disconnected after a connection, 3 connect failed. Nothing is reported after
 * stop().
 */
public class Connection implements Runnable {
	private final ChannelCallback callback;
	private final String host;
	private final int port;
	private final int udpPort;
	private final String username;
	private final String password;
	private final int channelId;

	private Session session;
	private InetAddress address;
	private volatile Socket socket;
	private volatile DatagramSocket udpSocket;
	private Writer writer;
	/**
	 * Control messages are written on their own thread, so callers on the main thread never
	 * touch the socket.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private volatile boolean stopped;

	/**
	 * The voice server takes plain TCP and voice only over UDP, so no client certificate is
	 * loaded (keystoreFile is empty) and forceTcp is not used.
	 */
	public Connection(ChannelCallback callback, String host, int port, int udpPort, String username, String password,
			String keystoreFile, String keystorePassword, boolean forceTcp, int channelId) {
		this.callback = callback;
		this.host = host;
		this.port = port;
		this.udpPort = udpPort;
		this.username = username;
		this.password = password;
		this.channelId = channelId;
	}

	public boolean matches(String host, int port, int udpPort, String username) {
		return this.host != null && this.host.equals(host) && this.port == port && this.udpPort == udpPort
				&& this.username != null && this.username.equals(username);
	}

	/**
	 * Returns the started connection thread; it ends when the connection closes.
	 */
	public Thread start(Session session) {
		this.session = session;
		Thread thread = new Thread(this, "connection");
		thread.start();
		return thread;
	}

	@Override
	public void run() {
		callback.notifyChannelStatus(1);
		boolean connected = false;
		try {
			address = InetAddress.getByName(host);
			socket = new Socket();
			if (stopped)
				return;
			socket.connect(new InetSocketAddress(address, port), 10000);
			udpSocket = new DatagramSocket();
			writer = new OutputStreamWriter(socket.getOutputStream(), "utf-8");
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));

			JSONObject login = new JSONObject();
			login.put("type", "login");
			login.put("username", username);
			login.put("password", password);
			login.put("channel", channelId);
			login.put("udpPort", udpSocket.getLocalPort());
			sendMessage(login);

			new Thread("voice-receive") {
				@Override
				public void run() {
					receiveVoice();
				}
			}.start();

			connected = true;
			callback.notifyChannelStatus(2);

			String line;
			while ((line = reader.readLine()) != null) {
				session.handleMessage(new JSONObject(line));
			}
		} catch (Exception e) {
			if (!stopped)
				Globals.logError(this, "connection error: " + e);
		} finally {
			close();
		}
		if (!stopped)
			callback.notifyChannelStatus(connected ? 0 : 3);
	}

	private void receiveVoice() {
		byte[] buffer = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			while (true) {
				packet.setLength(buffer.length);
				udpSocket.receive(packet);
				session.receiveVoice(Arrays.copyOf(buffer, packet.getLength()));
			}
		} catch (Exception e) {
			// the socket was closed
		}
	}

	/**
	 * Once the connection has closed, messages are dropped.
	 */
	public void sendMessage(final JSONObject message) {
		try {
			sender.execute(new Runnable() {
				@Override
				public void run() {
					try {
						writer.write(message.toString());
						writer.write('\n');
						writer.flush();
					} catch (Exception e) {
						Globals.logError(Connection.this, "send failed: " + e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			Globals.logWarn(this, "connection closed, message dropped");
		}
	}

	/**
	 * Sends one voice datagram; dropped while the connection is not up.
	 */
	public void send(byte[] data, int len, boolean forceTcp) {
		DatagramSocket udp = udpSocket;
		if (udp == null || udp.isClosed())
			return;
		try {
			udp.send(new DatagramPacket(data, len, address, udpPort));
		} catch (Exception e) {
			Globals.logError(this, "voice send failed: " + e);
		}
	}

	public void stop() {
		stopped = true;
		close();
	}

	private void close() {
		sender.shutdown();
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
		if (udpSocket != null)
			udpSocket.close();
	}
}
