/*
 * Runs DrarorenSocket against GatewayStandIn on loopback, in encrypted mode and in the plain IRA
 * mode, and collects each callback result in a blocking queue because the socket reports from its
 * own threads. Write and Read follow the two-step sequence that the write and read helpers encode:
 * the first call returns -19, registering the callback brings 0 through the queue, and repeating
 * the call returns the byte count. Define.IS_IRA is static, so connect sets it before each socket
 * is built and tearDown resets it and closes the gateway.
 */
package com.draroren.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draroren.jlet.Jlet;
import com.draroren.spec.Define;
import com.draroren.stubs.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Drives DrarorenSocket as the runtime does, against the gateway stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DrarorenSocketTest {

	/**
	 * 13 bytes, not a multiple of 8, so every encrypted packet has to be padded.
	 */
	private static final byte[] BODY = "hello gateway".getBytes();

	private final BlockingQueue<Integer> m_connects = new LinkedBlockingQueue<Integer>();
	private final BlockingQueue<Integer> m_writes = new LinkedBlockingQueue<Integer>();
	private final BlockingQueue<Integer> m_reads = new LinkedBlockingQueue<Integer>();
	private final BlockingQueue<Boolean> m_disconnects = new LinkedBlockingQueue<Boolean>();
	/**
	 * Created by the first connect of a test and reused on every reconnect.
	 */
	private GatewayStandIn m_gateway;

	@After
	public void tearDown() throws IOException {
		// IS_IRA is static, so leaving it true would put the next test in plain mode.
		Define.IS_IRA = false;
		if (m_gateway != null)
			m_gateway.close();
	}

	private DrarorenSocket connect(boolean bPlain) throws IOException {
		// Define says the flag is read when a socket is created, so it is set before the
		// constructor runs.
		Define.IS_IRA = bPlain;
		if (m_gateway == null)
			m_gateway = new GatewayStandIn(0, bPlain).start();
		DrarorenSocket socket = new DrarorenSocket(new Jlet() {
			@Override
			public void mediaClet(int nEvent) {
			}
		});
		socket.setConnectCB(m_connects::add);
		socket.setWriteCB(m_writes::add);
		socket.setReadCB(m_reads::add);
		socket.setDisconnectCB(m_disconnects::add);
		assertEquals(0, socket.Connect("127.0.0.1", m_gateway.getPort()));
		return socket;
	}

	/**
	 * -100 marks a poll that waited 10 s without a callback, so the assertEquals fails instead of
	 * unboxing null.
	 */
	private static int next(BlockingQueue<Integer> results) throws InterruptedException {
		Integer result = results.poll(10, TimeUnit.SECONDS);
		return result == null ? -100 : result;
	}

	private int write(DrarorenSocket socket, byte[] data) throws InterruptedException {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		assertEquals(-19, socket.Write(buffer));
		socket.setWriteCallbackRegistered(true);
		assertEquals(0, next(m_writes));
		// The same buffer is passed again, and this second call returns the number of bytes sent.
		return socket.Write(buffer);
	}

	private byte[] read(DrarorenSocket socket, int nLength) throws InterruptedException {
		ByteBuffer buffer = ByteBuffer.allocate(nLength);
		assertEquals(-19, socket.Read(buffer));
		socket.setReadCallbackRegistered(true);
		assertEquals(0, next(m_reads));
		assertEquals(nLength, socket.Read(buffer));
		return buffer.array();
	}

	/**
	 * Reads one 13-byte body in two calls split at nFirst, so the split falls inside an 8-byte
	 * block: 5 gives 5 and 8, and 1 gives 1 and 12.
	 */
	private byte[] readInTwoPieces(DrarorenSocket socket, int nFirst) throws InterruptedException {
		ByteBuffer body = ByteBuffer.allocate(BODY.length);
		body.put(read(socket, nFirst)).put(read(socket, BODY.length - nFirst));
		return body.array();
	}

	@Test
	public void connectsOrRefuses() throws Exception {
		DrarorenSocket socket = connect(false);
		assertEquals(0, next(m_connects));

		// Never connected, so Write returns -1; a null Jlet is accepted.
		DrarorenSocket unconnected = new DrarorenSocket(null);
		assertEquals(-1, unconnected.Write(ByteBuffer.wrap(BODY)));
		int nClosedPort;
		// The port is bound and then released, so nothing listens on it when Connect tries and
		// gets -1.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			nClosedPort = server.getLocalPort();
		}
		assertEquals(-1, unconnected.Connect("127.0.0.1", nClosedPort));

		// destroy reports a disconnect with false, meaning no timeout, and the socket then refuses
		// to write.
		socket.destroy();
		assertEquals(false, m_disconnects.poll(1, TimeUnit.SECONDS));
		assertEquals(-1, socket.Write(ByteBuffer.wrap(BODY)));
	}

	@Test
	public void exchangesEncryptedPacketsWithTheGateway() throws Exception {
		DrarorenSocket socket = connect(false);
		assertEquals(BODY.length, write(socket, BODY));
		assertArrayEquals(BODY, read(socket, BODY.length));

		// the second packet carries the session key that the first answer gave
		assertEquals(BODY.length, write(socket, BODY));
		assertArrayEquals(BODY, readInTwoPieces(socket, 5));
		assertEquals(BODY.length, write(socket, BODY));
		assertArrayEquals(BODY, readInTwoPieces(socket, 1));
		socket.destroy();
	}

	@Test
	public void exchangesPlainBytesInIraMode() throws Exception {
		// In plain mode the body travels without a header or encryption, and the gateway echoes
		// it.
		DrarorenSocket socket = connect(true);
		assertEquals(BODY.length, write(socket, BODY));
		assertArrayEquals(BODY, read(socket, BODY.length));

		// a write that a dropped connection left pending is not sent on the next one
		assertEquals(-19, socket.Write(ByteBuffer.wrap("stale".getBytes())));
		// The same object connects again after Disconnect.
		socket.Disconnect();
		assertEquals(0, socket.Connect("127.0.0.1", m_gateway.getPort()));
		assertEquals(BODY.length, write(socket, BODY));
		assertArrayEquals(BODY, read(socket, BODY.length));

		// more than the 2048 bytes that the encrypted mode takes
		assertEquals(4096, write(socket, new byte[4096]));
		socket.destroy();
	}

	@Test
	public void disconnectEndsTheExchange() throws Exception {
		DrarorenSocket socket = connect(false);
		write(socket, BODY);
		read(socket, BODY.length);
		// A Disconnect the caller asks for is reported as false, and Write then returns -1 until
		// Connect.
		socket.Disconnect();
		assertEquals(false, m_disconnects.poll(1, TimeUnit.SECONDS));
		assertEquals(-1, socket.Write(ByteBuffer.wrap(BODY)));

		assertEquals(0, socket.Connect("127.0.0.1", m_gateway.getPort()));
		assertEquals(BODY.length, write(socket, BODY));
		assertArrayEquals(BODY, read(socket, BODY.length));
		// finishNetworkFlow returns true and reports a disconnect without timeout.
		assertTrue(socket.finishNetworkFlow());
		assertEquals(false, m_disconnects.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void idleConnectionIsDroppedAndTheTimerThenSleeps() throws Exception {
		DrarorenSocket socket = connect(false);
		write(socket, BODY);
		read(socket, BODY.length);
		// With no traffic after the exchange, the connection is dropped within 40 s and reported
		// with true, meaning timeout.
		assertEquals(true, m_disconnects.poll(40, TimeUnit.SECONDS));
		assertEquals(-1, socket.Write(ByteBuffer.wrap(BODY)));

		// Over one idle second, the socket's threads may use at most 0.3 s of CPU, so a timer left
		// looping without sleeping fails the test.
		long nBefore = socketThreadsCpuNanos();
		Thread.sleep(1000);
		assertTrue(socketThreadsCpuNanos() - nBefore < 300_000_000L);
	}

	/**
	 * Counts threads whose class is nested in DrarorenSocket, its name followed by "$", anonymous
	 * classes included.
	 */
	private static long socketThreadsCpuNanos() {
		long nNanos = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(DrarorenSocket.class.getName() + "$"))
				nNanos += ManagementFactory.getThreadMXBean().getThreadCpuTime(thread.getId());
		}
		return nNanos;
	}

	@Test
	public void foreignHeaderOrClosedPeerFailsTheRead() throws Exception {
		// a foreign encryption header; in plain mode, a peer that closes
		for (boolean bPlain : new boolean[] { false, true }) {
			// false sends a packet whose header is not the socket's; true uses a plain peer that
			// closes.
			Define.IS_IRA = bPlain;
			try (ServerSocket foreign = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				DrarorenSocket socket = new DrarorenSocket(null);
				socket.setReadCB(m_reads::add);
				assertEquals(0, socket.Connect("127.0.0.1", foreign.getLocalPort()));
				// Accepts the connection that Connect opened, so the peer's action reaches this
				// socket.
				try (Socket peer = foreign.accept()) {
					if (bPlain)
						peer.close();
					else
						peer.getOutputStream().write(new byte[64]);
					// Either way the read callback brings -1.
					assertEquals(-19, socket.Read(ByteBuffer.allocate(BODY.length)));
					socket.setReadCallbackRegistered(true);
					assertEquals(-1, next(m_reads));
				}
				socket.destroy();
			}
		}
	}

	@Test
	public void finishOrDestroyEndsTheSocketThreads() throws Exception {
		// finished with no read ever issued
		DrarorenSocket socket = connect(false);
		// Written but never read, so the read thread may never have started; threads leaves out
		// any field that is null.
		write(socket, BODY);
		// The threads are taken before the socket is finished, and joined afterwards.
		List<Thread> threads = threads(socket);
		assertTrue(socket.finishNetworkFlow());
		assertThreadsEnd(threads);

		socket = connect(false);
		write(socket, BODY);
		read(socket, BODY.length);
		threads = threads(socket);
		socket.destroy();
		assertThreadsEnd(threads);
	}

	private static List<Thread> threads(DrarorenSocket socket) throws Exception {
		List<Thread> threads = new ArrayList<Thread>();
		for (String name : new String[] { "m_timeOutThread", "m_writeThread", "m_readThread" }) {
			Field field = DrarorenSocket.class.getDeclaredField(name);
			field.setAccessible(true);
			if (field.get(socket) != null)
				threads.add((Thread) field.get(socket));
		}
		return threads;
	}

	private static void assertThreadsEnd(List<Thread> threads) throws InterruptedException {
		for (Thread thread : threads) {
			// Each thread gets 3 s to end before isAlive is checked.
			thread.join(3000);
			assertFalse(thread.isAlive());
		}
	}
}
