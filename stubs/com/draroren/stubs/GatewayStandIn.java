/*
 * STAND-IN for the gateway server, which is not rebuilt here: a plain loopback server for tests,
 * the example and trying the library by hand. It follows the wire format stated in
 * EncryptedDataOutputStream and EzSmartphoneHeader. For each packet it reads the 14-byte
 * encryption header, decrypts the data, checks the 32-byte smartphone header (the session key it
 * gave last on this connection, 0 at first; a rising sequence number; a body that fits) and
 * answers the same body under its own header for the same carrier and MIN, with a new session
 * key, encrypted the same way. A packet it refuses closes the connection. In plain mode it echoes
 * the bytes as they come.
 * Alone: java stubs/com/draroren/stubs/GatewayStandIn.java PORT [plain]
 */
package com.draroren.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GatewayStandIn implements Runnable, Closeable {

	private static final byte[] MARKER = { 0x45, 0x5A };
	private static final byte[] KEY = { 0x44, 0x72, 0x61, 0x72, 0x6F, 0x72, 0x65, 0x6E };
	private static final int HEADER_LENGTH = 32;

	private final ServerSocket m_server;
	private final boolean m_bPlain;
	private final SecureRandom m_random = new SecureRandom();

	public GatewayStandIn(int nPort, boolean bPlain) throws IOException {
		m_server = new ServerSocket(nPort, 50, InetAddress.getLoopbackAddress());
		m_bPlain = bPlain;
	}

	public static void main(String[] args) throws IOException {
		GatewayStandIn gateway = new GatewayStandIn(Integer.parseInt(args[0]), args.length > 1 && args[1].equals("plain"));
		System.out.println("gateway stand-in on 127.0.0.1:" + gateway.getPort() + (gateway.m_bPlain ? " (plain)" : ""));
		gateway.run();
	}

	/** Serves in a daemon thread. */
	public GatewayStandIn start() {
		daemon(this);
		return this;
	}

	public int getPort() {
		return m_server.getLocalPort();
	}

	public void run() {
		while (!m_server.isClosed()) {
			try {
				Socket client = m_server.accept();
				daemon(() -> serve(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	public void close() throws IOException {
		m_server.close();
	}

	private static void daemon(Runnable r) {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			if (m_bPlain) {
				s.getInputStream().transferTo(s.getOutputStream());
				return;
			}
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			int nSessionKey = 0, nLastSequence = 0, nAnswers = 0;
			while (true) {
				byte[] head = new byte[14];
				in.readFully(head);
				int nLength = ByteBuffer.wrap(head).getInt(2);
				if (head[0] != MARKER[0] || head[1] != MARKER[1] || nLength < HEADER_LENGTH || nLength % 8 != 0)
					throw new IOException("foreign encryption header");
				byte[] data = new byte[nLength];
				in.readFully(data);
				ByteBuffer packet = ByteBuffer.wrap(crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(head, 6, 14), data));
				int nSequence = packet.getInt(16), nBody = packet.getInt(24);
				if (packet.getInt(20) != nSessionKey || nSequence <= nLastSequence || nBody < 0 || HEADER_LENGTH + nBody > nLength)
					throw new IOException("refused smartphone header: seq " + nSequence + " key " + packet.getInt(20));
				nLastSequence = nSequence;
				nSessionKey = m_random.nextInt(Integer.MAX_VALUE - 1) + 1;

				ByteBuffer answer = ByteBuffer.allocate((HEADER_LENGTH + nBody + 7) / 8 * 8);
				answer.put(packet.array(), 0, 12).putInt(0).putInt(++nAnswers).putInt(nSessionKey).putInt(nBody).putInt(0);
				answer.put(packet.array(), HEADER_LENGTH, nBody);
				byte[] iv = new byte[8];
				m_random.nextBytes(iv);
				byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, iv, answer.array());
				out.write(ByteBuffer.allocate(14 + encrypted.length).put(MARKER).putInt(encrypted.length).put(iv).put(encrypted).array());
				out.flush();
			}
		} catch (Exception e) {
			System.out.println("gateway stand-in: connection closed: " + e);
		}
	}

	private static byte[] crypt(int nMode, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
		cipher.init(nMode, new SecretKeySpec(KEY, "DES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
