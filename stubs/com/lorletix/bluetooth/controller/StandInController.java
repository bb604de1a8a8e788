package com.lorletix.bluetooth.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Bluetooth game controller, a device that is not rebuilt here. Under
 * Robolectric it connects to the app's RFCOMM server and writes 9-byte packets into the
 * connection, as the controller does over the air.
 */
public class StandInController {
	/** The service that the app listens on. */
	private static final UUID APP_UUID = UUID.fromString("003828c4-9e52-494d-9721-cb3e1e0bc514");
	private static final String ADDRESS = "00:11:22:33:44:55";

	private final OutputStream mOut;

	/**
	 * Plays the radio: remembers each RFCOMM server by its UUID so that a controller can find it.
	 * robolectric.properties installs it.
	 */
	@Implements(BluetoothAdapter.class)
	public static class Radio extends ShadowBluetoothAdapter {
		private final Map<UUID, BluetoothServerSocket> mServers = new ConcurrentHashMap<>();

		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
			mServers.put(uuid, server);
			return server;
		}
	}

	/**
	 * Waits up to five seconds for the app's server to listen, then connects to it.
	 */
	public static StandInController connect() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Radio radio = Shadow.extract(adapter);
		long end = System.currentTimeMillis() + 5000;
		BluetoothServerSocket server;
		while ((server = radio.mServers.get(APP_UUID)) == null) {
			if (System.currentTimeMillis() > end) {
				throw new IOException("no server listens on " + APP_UUID);
			}
			Thread.sleep(10);
		}
		ShadowBluetoothServerSocket shadowServer = Shadow.extract(server);
		BluetoothSocket socket = shadowServer.deviceConnected(adapter.getRemoteDevice(ADDRESS));
		ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		return new StandInController(shadowSocket.getInputStreamFeeder());
	}

	private StandInController(OutputStream out) {
		mOut = out;
	}

	/**
	 * Writes one packet: the type byte, then each value as a big-endian short.
	 */
	public void send(int type, int... values) throws IOException {
		write(packet(type, values));
	}

	/**
	 * Writes one packet in two pieces, split after byte at, with a pause between them as the
	 * radio may deliver it.
	 */
	public void sendSplit(int at, int type, int... values) throws Exception {
		byte[] packet = packet(type, values).array();
		mOut.write(packet, 0, at);
		mOut.flush();
		Thread.sleep(200);
		mOut.write(packet, at, packet.length - at);
		mOut.flush();
	}

	private static ByteBuffer packet(int type, int... values) {
		ByteBuffer packet = ByteBuffer.allocate(9).put((byte) type);
		for (int value : values) {
			packet.putShort((short) value);
		}
		return packet;
	}

	/** Writes an event packet: type 2, then the code as a big-endian int. */
	public void sendEvent(int code) throws IOException {
		write(packet(2).putInt(code));
	}

	private void write(ByteBuffer packet) throws IOException {
		mOut.write(packet.array());
		mOut.flush();
	}

	/** Hangs up, which ends the app's read loop for this connection. */
	public void close() throws IOException {
		mOut.close();
	}
}
