/*
 * Wraps a TCP socket so that reads and writes do not block the caller: Connect opens the link
 * synchronously, while Read and Write each hand their transfer to a long-lived worker thread and
 * return -19 until that thread has finished. Outgoing data can be given an EzSmartphoneHeader and
 * encrypted through the Jlet streams. Incoming data is decrypted into a staging array, split into
 * caller-sized pieces and stripped of its header before delivery. The workers, the caller and an
 * idle timer share the buffers, length counters and flags below. Disconnect resets the per-message
 * state and sets the kill flag, which silences callbacks and makes each worker exit on its next
 * registered turn.
 */
package com.draroren.network;

import android.util.Log;

import com.draroren.jlet.DecryptedDataIntputStream;
import com.draroren.jlet.EncryptedDataOutputStream;
import com.draroren.jlet.Jlet;
import com.draroren.spec.Define;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Each Read or Write is a two-call handshake. The first call stages the request, starts the worker
 * if needed and returns -19. setReadCallbackRegistered or setWriteCallbackRegistered(true) then
 * lets the worker run once, and its callback reports 0. A second call returns the result. A
 * callback value of -1 means the worker failed and has ended itself.
 */
public class DrarorenSocket implements ISocket
{
	/**
	 * Size in bytes (32768) of every staging buffer when Define.IS_IRA is set; otherwise the
	 * buffers are 2048 bytes.
	 */
	static final int m_nReadBufferSize = 32 * 1024;
	/**
	 * Idle limit for the timer thread, in milliseconds since m_lPrevTime, which completed writes
	 * and received encrypted chunks refresh.
	 */
	static final int m_nTimeOutMillis = 30 * 1000;

	/**
	 * Both flags are set once in the constructor from Define.IS_IRA, and they are always true
	 * together or false together.
	 */
	private boolean m_isAddSmartPhoneHeader = false;
	private boolean m_isEncryptDecrypt = false;

	private Socket m_oSocket = null;
	private DataInputStream m_dis;
	private DataOutputStream m_dos;

	private ConnectCB m_cbConnect = null;
	private WriteCB m_cbWrite = null;
	private ReadCB m_cbRead = null;
	private DisconnectCB m_cbDisconnect = null;

	/**
	 * Payload length returned by the second Write call. The worker copies it from
	 * m_requestedWriteLength, so it leaves out the header and encryption bytes added on the wire.
	 */
	private int m_writeLength = 0;
	/**
	 * Byte count staged in m_readBuffer. In header mode, before the header is parsed, it includes
	 * m_SERVER_HEADER_LENGTH. In plain mode it is what a single stream read returned.
	 */
	private int m_readLength = 0;

	/**
	 * Completion flags that the workers set (m_isReadReady is also set by the fast path in Read)
	 * and that the next Write or Read call consumes by resetting them to false.
	 */
	private boolean m_isWrite = false;
	private boolean m_isReadReady = false;

	/**
	 * Holds the outgoing frame. The 2048-byte default is kept when Define.IS_IRA is false, so
	 * header plus payload must fit in it.
	 */
	private byte[] m_writeBuffer = new byte[2048];

	private int m_SERVER_HEADER_LENGTH = EzSmartphoneHeader.HEADER_LENGTH; //header size defined in EZSmartphone spec is 32bytes

	private byte[] m_rawReadArray = null; //buffer for raw read data from network (Encrypted)
	private byte[] m_decryptedArray = null; //buffer for decoded data from m_rawReadArray
	private byte[] m_readBuffer = null;
	/**
	 * Scratch space used to move the unconsumed tail of m_decryptedArray or m_rawReadArray to
	 * index 0.
	 */
	private byte[] m_TempArray = null;

	/**
	 * Decrypted bytes waiting in m_decryptedArray beyond those already handed out; a later Read
	 * can be served from them without network I/O.
	 */
	private int m_decryptedArrayAvailableLength = 0;
	/**
	 * Raw bytes received for the current message; it is cleared when a message completes and on
	 * Disconnect.
	 */
	private int m_totalReadRawDataLength = 0;
	/**
	 * False while the next staged data still starts with the server header; always true when no
	 * header is used.
	 */
	private boolean m_isHeaderRead = false;

	/**
	 * Whether the encryption header of the current message has been consumed; the read worker
	 * expects one at the start of each message.
	 */
	private boolean m_isReadEncryptionHeader = false;
	/**
	 * Set once a Write call has copied its buffer into writeArray, so repeated calls before
	 * completion return -19 without copying again.
	 */
	private boolean m_isWroteToArray = false;
	/**
	 * Number of bytes of writeArray the worker sends, with header and encryption included.
	 */
	private int m_NetworkWriteLength = 0;
	/**
	 * Frame handed to the write worker, which waits while it is null and clears it after a
	 * successful send. In plain mode it is m_writeBuffer itself.
	 */
	private byte[] writeArray = null;
	/**
	 * Set at the end of Disconnect and cleared by Connect. While it is set, every on*Complete call
	 * is dropped and any worker that wakes exits.
	 */
	private boolean m_bThreadKillFlag = false;

	private Thread m_writeThread = null;
	private Thread m_readThread = null;

	/**
	 * Capacity of the caller's buffer, recorded on each call that returns -19 and read by the
	 * worker when it next runs.
	 */
	private int m_requestedReadLength = 0;
	private int m_requestedWriteLength = 0;

	/**
	 * One-shot permits: a worker sleeps in 10 ms steps until its flag is true, then clears it and
	 * performs exactly one transfer.
	 */
	private boolean m_writeCallbackRegistered = false;
	private boolean m_readCallbackRegistered = false;
	/**
	 * Stop requests are checked at the top of each worker loop. The *Stopped flags are set as a
	 * worker leaves, so finishNetworkFlow can wait on them.
	 */
	private boolean m_requestStopReadThread = false;
	private boolean m_requestStopWriteThread = false;
	private boolean m_readThreadStopped = false;
	private boolean m_writeThreadStopped = false;

	/**
	 * Idle timer, created but not started by Connect and started by timeOutStart. Its loop ends
	 * once this field no longer refers to it.
	 */
	private volatile Thread m_timeOutThread = null;
	private long m_lPrevTime = 0L;
	/**
	 * True only while the timer is inside its Disconnect call, so Connect refuses with -7 and the
	 * disconnect callback receives true.
	 */
	private boolean m_isTimeOutingLock = false;
	
	private Jlet m_Jlet;
	private EzSmartphoneHeader smartphoneHeader;
	/**
	 * Body length announced by the last parsed header, followed by the body bytes delivered so
	 * far. When the two become equal, the current message is complete.
	 */
	private int m_bodySize;
	private int m_readBodySize;
	private EncryptedDataOutputStream m_encryptedDOS;
	private DecryptedDataIntputStream m_decryptedDIS;

	/**
	 * Define.IS_IRA selects plain mode (32 KB buffers, no header, no encryption) or framed mode
	 * (2048-byte buffers, header and encryption). The header object and the encrypting stream are
	 * shared by all messages, while the read worker creates a decrypting stream per message.
	 */
	public DrarorenSocket(Jlet aJlet)
	{
		if(Define.IS_IRA)
		{
			m_rawReadArray = new byte[m_nReadBufferSize];
			m_decryptedArray = new byte[m_nReadBufferSize];
			m_readBuffer = new byte[m_nReadBufferSize];
			m_TempArray = new byte[m_nReadBufferSize];
			m_writeBuffer = new byte[m_nReadBufferSize];
			
			m_isAddSmartPhoneHeader = false;
			m_isEncryptDecrypt = false;
		}
		else {
			m_rawReadArray = new byte[2048];
			m_decryptedArray = new byte[2048];
			m_readBuffer = new byte[2048];
			m_TempArray = new byte[2048];
			
			m_isAddSmartPhoneHeader = true;
			m_isEncryptDecrypt = true;
		}
		
		m_Jlet = aJlet;

		m_isWrite = false;
		m_isReadReady = false;

		smartphoneHeader = new EzSmartphoneHeader(m_Jlet, "SKT", 1126253345L, "5678");
		
		if(m_isAddSmartPhoneHeader)
			m_isHeaderRead = false;
		else
			m_isHeaderRead = true;

		
		m_isReadEncryptionHeader = false;
		m_bodySize = 0;
		m_readBodySize = 0;

		m_encryptedDOS = new EncryptedDataOutputStream(m_Jlet);
	}

	@Override
	public void setConnectCB(ConnectCB a_cbConnect) {
		m_cbConnect = a_cbConnect;
	}

	@Override
	public void setDisconnectCB(DisconnectCB a_cbDisconnect) {
		m_cbDisconnect = a_cbDisconnect;
	}

	@Override
	public void setWriteCB(WriteCB a_cbWrite){
		m_cbWrite = a_cbWrite;
	}

	@Override
	public void setReadCB(ReadCB a_cbRead){
		m_cbRead = a_cbRead;
	}

	/**
	 * Each of the four on*Complete helpers forwards to its callback only when one is set and
	 * Disconnect has not set the kill flag.
	 */
	private void onWriteComplete(int a_nWriteSize)
	{
		if(m_bThreadKillFlag == true)
		{
			return;
		}
		else {
			if(m_cbWrite != null)
			m_cbWrite.OnCallback(a_nWriteSize);
		}
	}

	private void onReadComplete(int a_nReadSize)
	{
		if(m_bThreadKillFlag == true)
		{
			return;
		}
		else {
			if(m_cbRead != null)
			m_cbRead.OnCallback(a_nReadSize);
		}
	}

	private void onDisconnectComplete(boolean a_bTimeout)
	{
		if(m_bThreadKillFlag == true)
		{
			return;
		}
		else {
			if(m_cbDisconnect != null)
			m_cbDisconnect.OnCallback(a_bTimeout);
		}
	}

	private void onConnectComplete(int a_nResult)
	{
		if(m_bThreadKillFlag == true)
		{
			return;
		}
		else {
			if(m_cbConnect != null)
			m_cbConnect.OnCallback(a_nResult);
		}
	}

	/**
	 * Returns 0 on success and also when already connected, firing the connect callback both
	 * times. Returns -7 while the idle timer is disconnecting, and -1 if connecting or configuring
	 * the socket fails; after a connect failure m_oSocket is dropped so the next call builds a new
	 * one.
	 */
	@Override
	public synchronized int Connect(final String a_sHost, final int a_nPort)
	{
		m_bThreadKillFlag = false;
		Log.e("[DrarorenSocket.java]", "[Connect()] START [a_sHost:" + a_sHost + ", a_nPort:" + a_nPort + "]");

		if(m_isTimeOutingLock)
			return(-7);

		if(m_oSocket == null)
		{
			m_oSocket = new Socket();
			if(m_oSocket == null)
			{
				return(-2);
			}
		}

		if(!m_oSocket.isConnected())
		{
			try
			{
				// Waits at most 10000 ms for the TCP handshake. The streams are wrapped only when
				// null, which holds after Disconnect clears them.
				m_oSocket.connect(new InetSocketAddress(a_sHost, a_nPort), 10000);
				if(m_dis == null)
				{
					BufferedInputStream bis = new BufferedInputStream(m_oSocket.getInputStream());
					m_dis = new DataInputStream(bis);
				}
				if(m_dos == null)
				{
					BufferedOutputStream bos = new BufferedOutputStream(m_oSocket.getOutputStream());
					m_dos = new DataOutputStream(bos);
				}
			}
			catch(SocketException e)
			{
				m_oSocket = null;
				Log.e("[DrarorenSocket.java]", "[Connect()][SocketException e:" + e.toString() + "] 1");
				return(-1);
			}
			catch(IOException e)
			{
				m_oSocket = null;
				Log.e("[DrarorenSocket.java]", "[Connect()][IOException e:" + e.toString() + "]");
				return(-1);
			}

			try
			{
				if(m_oSocket.isConnected())
				{
					m_oSocket.setKeepAlive(true);
					// A read timeout of 0 lets worker reads block indefinitely, so idle links are
					// ended by the timer thread instead.
					m_oSocket.setSoTimeout(0);
				}
				else
				{
					return(-1);
				}
			}
			catch(SocketException e)
			{
				Log.e("[DrarorenSocket.java]", "[Connect()][SocketException e:" + e.toString() + "] 2");
				return(-1);
			}
			// Clears completion flags left from an earlier connection so the first Read or Write
			// starts a fresh transfer.
			m_isWrite = false;
			m_isReadReady = false;
			
			if(m_timeOutThread == null)
			{
				m_timeOutThread = new Thread()
				{
					@Override
					public void run()
					{
						// runs until destroy or finishNetworkFlow drops this thread
						while(m_timeOutThread == this)
						{
							if(m_oSocket != null && m_oSocket.isConnected())
							{
								long nowTime = System.currentTimeMillis();
								// Example: with m_lPrevTime at 1000 and nowTime at 31001, the gap
								// is 30001 > 30000, so the link is dropped and the clock restarts
								// from nowTime.
								if(nowTime - m_lPrevTime > m_nTimeOutMillis) // 30 sec
								{
									// The lock is raised around Disconnect so that call reports a
									// timeout to the disconnect callback, and Connect returns -7
									// meanwhile.
									m_isTimeOutingLock = true;
									Disconnect();
									m_isTimeOutingLock = false;
									m_lPrevTime = nowTime;
								}
							}
							// sleeps while no socket is connected too, as after every Disconnect
							try
							{
								sleep(1000);
							}
							catch(InterruptedException ie)
							{
								Log.e("[DrarorenSocket.java][m_timeOutThread][run()]", "[InterruptedException:" + ie.toString() + "]");
							}
						}
					} //run(){}
				};
			} //if(m_timeOutThread == null)
			onConnectComplete(0);
			Log.v("[DrarorenSocket.java]","[Connect()] a_sHost=" + a_sHost + " a_nPort=" + a_nPort);
			return(0);

		}
		else
		{
			onConnectComplete(0);
			return(0);
		}
	}

	/**
	 * Returns -1 with no socket, -19 while the frame is staged or still being sent, and the
	 * payload length on the call after the worker completes.
	 */
	@Override
	public synchronized int Write(ByteBuffer a_oBuffer)
	{	
		if(m_oSocket == null)
			return(-1); //여기서 -1 반환되면 에러.

		// Starts the idle timer on first use; later calls find it alive and do nothing.
		timeOutStart();
		
		// The worker has finished the previous frame, so report its length and allow the next
		// buffer to be staged.
		if (m_isWrite) {
			m_isWrite = false;
			m_isWroteToArray = false;
			Log.e("[DrarorenSocket.java]", "[Write] RETURN " + m_writeLength); //return written length
			return(m_writeLength);
		} else {
			if (!m_isWroteToArray) {
				m_isWroteToArray = true;
				if(m_isAddSmartPhoneHeader)
				{
					// Capacity bytes are taken from the buffer's current position. The buffer must
					// therefore be at position 0 and filled to capacity, or get throws
					// BufferUnderflowException. Example: a 100-byte buffer behind a header of
					// length h gives a frame of h + 100 bytes.
					byte[] header = smartphoneHeader.getFastGatewayEXHeader(a_oBuffer.capacity());
					System.arraycopy(header, 0, m_writeBuffer, 0, header.length);

					byte[] data = new byte[a_oBuffer.capacity()];
					a_oBuffer.get(data, 0, a_oBuffer.capacity());

					System.arraycopy(data, 0, m_writeBuffer, header.length, data.length);

					m_NetworkWriteLength = header.length + data.length;

					header = null;
					data = null;
				}
				else if(!m_isAddSmartPhoneHeader) // header is not needed, so just doing copy!
				{
					byte[] data = new byte[a_oBuffer.capacity()];
					a_oBuffer.get(data, 0, a_oBuffer.capacity());
					System.arraycopy(data, 0, m_writeBuffer, 0, data.length);
					m_NetworkWriteLength = data.length;
					
				}

				//Encrypt
				if (!m_isEncryptDecrypt){
					writeArray = m_writeBuffer;
				} else
				{
						//in case of remain more than 8byte
						if(m_writeBuffer.length >m_NetworkWriteLength + 8)
							m_encryptedDOS.Encrypt(m_writeBuffer, m_NetworkWriteLength);

						// packet to send = encryption header followed by the encrypted data
						byte[] encryptPacketHeader = m_encryptedDOS.getEncryptPacketHeader();
						// Encryption runs in place in m_writeBuffer only when more than 8 bytes of
						// room remain past the frame, e.g. 2048 > 1000 + 8. The packet is the
						// stream's header followed by getEncryptedDataLength bytes of
						// m_writeBuffer.
						int newWriteLength = encryptPacketHeader.length + m_encryptedDOS.getEncryptedDataLength();
						ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream(newWriteLength);
						byteArrayOS.write(encryptPacketHeader, 0, encryptPacketHeader.length);
						byteArrayOS.write(m_writeBuffer, 0, m_encryptedDOS.getEncryptedDataLength());
						m_NetworkWriteLength = newWriteLength;

						// In encrypted mode, writeArray is a new array from toByteArray, separate
						// from m_writeBuffer.
						writeArray = byteArrayOS.toByteArray();

						try
						{
							byteArrayOS.close();
						}
						catch(Exception e2)
						{
							Log.e("Jlet", e2.toString());
						}
						finally
						{
							encryptPacketHeader = null;
						}
				} //Encrypt.
			}

			/* Create Write Thread */
			if(m_writeThread == null)
			{
				Log.e("[DrarorenSocket.java]", "[Write] CREATE m_writeThread");
				// Write worker: runs until m_requestStopWriteThread, sending one staged frame per
				// registration. On an error it reports -1 and ends, clearing m_writeThread so the
				// next Write creates a new one.
				m_writeThread = new Thread()
				{
					public void run()
					{
						while (!m_requestStopWriteThread)
						{
							if (!m_writeCallbackRegistered || writeArray == null) {
								try {sleep(10);}catch(Exception e)
								{
									Log.e("[DrarorenSocket.java]", "[m_writeThread][run] SLEEP EXCEPTION 2");
									Log.e("[DrarorenSocket.java]", "[Write] " + e.toString());
								}
							}
							else
							{
								m_writeCallbackRegistered = false;
								synchronized(writeArray) {

									try
									{
										// A worker woken after Disconnect exits without a
										// callback.
										if(m_bThreadKillFlag)
										{
											Log.e("[DrarorenSocket.java]", "[m_writeThread][run] RETURN 0");
											m_writeThread = null;
											return;
										}
										// The reported length is the caller's capacity, not
										// m_NetworkWriteLength.
										m_writeLength = m_requestedWriteLength;
										Log.e("[DrarorenSocket.java]", "[m_writeThread][run] WRITE START");
										m_dos.write(writeArray, 0, m_NetworkWriteLength);
										m_dos.flush();

										// A completed send counts as activity for the idle timer.
										m_lPrevTime = System.currentTimeMillis();
										Log.e("[DrarorenSocket.java]", "[m_writeThread][run] WRITE END");
									}
									catch (IOException e)
									{
										Log.e("[DrarorenSocket.java]", "[m_writeThread][run] RETURN 1");
										m_isWroteToArray = false;
										onWriteComplete(-1);
										m_writeThread = null;
										return;
									}
									catch (Exception e)
									{
										Log.e("[DrarorenSocket.java]", "[m_writeThread][run] RETURN 2");
										m_isWroteToArray = false;
										onWriteComplete(-1);
										m_writeThread = null;
										return;
									}
									// Clearing writeArray puts the worker back to waiting, and
									// m_isWrite lets the next Write return the length.
									writeArray = null;
									m_isWrite = true;
									Log.e("[DrarorenSocket.java]", "[m_writeThread][run] CALLBACK SUCCESS");
									onWriteComplete(0);

								}
								
								try {sleep(5);}catch(InterruptedException e)
								{
									Log.e("[DrarorenSocket.java]", "[m_writeThread][run] SLEEP EXCEPTION 0");
									e.printStackTrace();
								}
							}
						} //while
						
						m_writeThreadStopped = true;
						Log.e("[DrarorenSocket.java]", "[m_writeThread][run] THREAD STOPPED");
					}//public void run(){}
				};
				m_writeThread.setDaemon(true);
				m_writeThread.start();
			}

			// Stored on every blocked call; the worker reads it only when the next registration
			// wakes it.
			m_requestedWriteLength = a_oBuffer.capacity();
			Log.e("[DrarorenSocket.java]", "[Write] RETURN M_E_WOULDBLOCK");
			return(-19); //would block
		}
	}

	/**
	 * Returns a byte count once data is staged, -1 if header parsing failed, -2 with no socket,
	 * and -19 while the worker still has to fetch data.
	 */
	@Override
	public synchronized int Read(ByteBuffer a_oBuffer)
	{	
		if(m_oSocket == null)
			return(-2);

		//TODO: need to lock synchronize (writable and readble)
		timeOutStart();
		// Fast path: when more decrypted bytes are buffered than the caller asks for, serve them
		// without the network. Example: with 300 buffered and a 100-byte buffer, 100 bytes go to
		// m_readBuffer and the other 200 move to the front, leaving 200 available. Equal counts
		// take the worker path.
		if ( (a_oBuffer.capacity() < m_decryptedArrayAvailableLength) && m_isReadReady == false ) {		
			m_isReadReady = true; 
			m_readLength = a_oBuffer.capacity();
			System.arraycopy(m_decryptedArray, 0, m_readBuffer, 0, m_readLength); //m_readLength == a_oBuffer.capacity()
	
			m_readBodySize += m_readLength;
			
			System.arraycopy(m_decryptedArray, m_readLength, m_TempArray, 0, m_decryptedArrayAvailableLength - m_readLength);
			System.arraycopy(m_TempArray, 0, m_decryptedArray, 0, m_decryptedArrayAvailableLength - m_readLength);
			m_decryptedArrayAvailableLength = m_decryptedArrayAvailableLength - m_readLength;	
		}
		
		if(m_isReadReady)
		{			
			m_isReadReady = false;
			int nRet = 0;

			// The first piece of a message still holds the server header. readHeader returns the
			// payload part, and the body length is then taken from the header object.
			if(m_isHeaderRead == false)
			{
				byte[] realData = null;
				try {
					if(m_isAddSmartPhoneHeader)
					{
						ByteBuffer header = ByteBuffer.wrap(m_readBuffer);
						realData = smartphoneHeader.readHeader(header, 0, m_readLength);
						
						a_oBuffer.put(realData, 0, realData.length);
	
						m_isHeaderRead = true;
						m_bodySize = smartphoneHeader.GetTotalRealDataLength();
						nRet = realData.length;
					}
	
				} 
				catch (IOException e) 
				{
					// On a header parse failure, the read callback receives -1 and the call
					// returns -1.
					onReadComplete(-1);
					nRet = -1;
				}
				finally 
				{
					realData = null;
				}
			} 
			else 
			{
				a_oBuffer.put(m_readBuffer, 0, m_readLength);
				nRet = m_readLength;
			}
			
			// Message complete: reset so that the next piece is parsed as a new server header and
			// a new encryption header with a fresh decrypting stream. Any leftover decrypted bytes
			// are discarded.
			if (m_readBodySize == m_bodySize) {
				if(this.m_isAddSmartPhoneHeader == true)
					m_isHeaderRead = false;
				m_readBodySize = 0;
				m_bodySize = 0;
				m_totalReadRawDataLength = 0;
				m_isReadEncryptionHeader = false;
				m_decryptedDIS = null;
				m_decryptedArrayAvailableLength = 0;
			} else if (m_readBodySize > m_bodySize) {
				Log.e("[DrarorenSocket.java]", "[Read()] 0 [_m_readBodySize > m_bodySize]");
			}
			
			Log.e("[DrarorenSocket.java]", "[Read] RETURN " + nRet);
			return(nRet);
		}
		else
		{
			if(m_readThread == null)
			{
				Log.e("[DrarorenSocket.java]", "[Read] CREATE m_readThread");
				// Read worker: fetches one piece per registration into m_readBuffer, sets
				// m_isReadReady and reports 0. On end of stream, a bad encryption header or any
				// exception, it reports -1, clears m_readThread and ends.
				m_readThread = new Thread()
				{
					@Override
					public void run()
					{
						int _toReadLength = 0;
						int _curReadLength = 0;
						int nRet = 0;

						while (!m_requestStopReadThread)
						{
							/* TODO : Should Check read length */
							if (!m_readCallbackRegistered) {
								try { sleep(10); } catch(Exception e) 
								{ 
									Log.e("[DrarorenSocket.java]", "[m_readThread][run] SLEEP EXCEPTION 2");
									Log.e("[DrarorenSocket.java]", "[m_readThread][run] " + e.toString());
								}
							}
							else
							{
								m_readCallbackRegistered = false;
								synchronized(m_rawReadArray) {
									try {
										_toReadLength = 0;
										_curReadLength = 0;
										nRet = 0;
										if(m_bThreadKillFlag)
										{
											Log.e("[DrarorenSocket.java]", "[m_readThread][run] RETURN 0");
											m_readThread = null;
											m_readThreadStopped = true;
											return;
										}

										// The first piece of a message is enlarged by the server
										// header so the caller's capacity is left for payload.
										m_readLength = m_requestedReadLength;
										if(!m_isHeaderRead)
											m_readLength += m_SERVER_HEADER_LENGTH;

										if (m_isEncryptDecrypt)
										{
											/* bytes still needed beyond the already decrypted data */
											_toReadLength = m_readLength - m_decryptedArrayAvailableLength;

											/* round up to a multiple of the 8-byte cipher block */
											if (_toReadLength % 8 != 0)
												_toReadLength += 8 - (_toReadLength % 8);

											// Example with a header length of 32: a 100-byte
											// request becomes 132. With nothing buffered, 132 % 8
											// = 4 rounds it up to 136, and the encryption header
											// length is added on the first read of a message.
											if (!m_isReadEncryptionHeader) { //if m_isReadEncryptionHeader is false, add the encryption header to _toReadLength
												_toReadLength += EncryptedDataOutputStream.ENCRYPT_HEADER_LENGTH;
											}

											// Loops until the whole count arrives, since one read
											// may return fewer bytes; -1 means the peer closed the
											// stream.
											while(_curReadLength <  _toReadLength)
											{
												nRet = m_dis.read(m_rawReadArray, _curReadLength, _toReadLength - _curReadLength);
												// Each received chunk counts as activity for the
												// idle timer.
												m_lPrevTime = System.currentTimeMillis();
												Log.e("[DrarorenSocket.java]", "[m_readThread][run] 1 [READ END nRet=" + nRet + ", _curReadLength=" + _curReadLength + ", _toReadLength=" + _toReadLength + "]");
												if (nRet == -1) {
													Log.e("[DrarorenSocket.java]", "[m_readThread][run] RETURN 1");
													onReadComplete(-1);
													m_readThread = null;
													m_readThreadStopped = true;
													return;
												}
												_curReadLength += nRet;
												m_totalReadRawDataLength += nRet;
												
											}

											//Read Encrypt Header
											if (!m_isReadEncryptionHeader) { //When not yet check decryption header.
												// A new decrypting stream per message parses the
												// encryption header. On success those bytes are
												// dropped by moving the rest to index 0, so Decrypt
												// sees only the bytes after the header.
												m_decryptedDIS = new DecryptedDataIntputStream(m_Jlet);

												if(m_decryptedDIS.readEncryptPacketHeader(m_rawReadArray)){
													m_isReadEncryptionHeader = true;
													_curReadLength = _curReadLength - EncryptedDataOutputStream.ENCRYPT_HEADER_LENGTH;

													System.arraycopy(m_rawReadArray, EncryptedDataOutputStream.ENCRYPT_HEADER_LENGTH, m_TempArray, 0, _curReadLength);
													System.arraycopy(m_TempArray, 0, m_rawReadArray, 0, _curReadLength);
												}
												else
												{
													Log.e("[DrarorenSocket.java]", "[m_readThread][run] RETURN 2");
													onReadComplete(-1);
													m_readThread = null;
													m_readThreadStopped = true;
													return;
												}
											}
											
											Log.e("[DrarorenSocket.java]", "[m_readThread][run] 1_1 [_curReadLength:" + _curReadLength + "]");
											// Decrypted bytes are appended after any left over
											// from earlier pieces. Exactly m_readLength bytes go
											// to m_readBuffer, and the surplus stays for the fast
											// path in Read; e.g. 136 decrypted with 132 wanted
											// leaves 4.
											m_decryptedDIS.Decrypt(m_rawReadArray, _curReadLength);

											System.arraycopy(m_rawReadArray, 0, m_decryptedArray, m_decryptedArrayAvailableLength, _curReadLength);
											m_decryptedArrayAvailableLength += _curReadLength;

											System.arraycopy(m_decryptedArray, 0, m_readBuffer, 0, m_readLength);
											System.arraycopy(m_decryptedArray, m_readLength, m_TempArray, 0, m_decryptedArrayAvailableLength - m_readLength);
											System.arraycopy(m_TempArray, 0, m_decryptedArray, 0, m_decryptedArrayAvailableLength - m_readLength);
											m_decryptedArrayAvailableLength = m_decryptedArrayAvailableLength - m_readLength;

										} 
										else //when m_isEncryptDecrypt false
										{
											// Plain mode does a single read, so fewer bytes than
											// requested may be staged; m_readLength takes the real
											// count.
											m_readLength = m_dis.read(m_readBuffer, 0, m_readLength);
											if (m_readLength == -1)
												throw new IOException("closed by the peer");
										}

										// Body progress leaves out the server header bytes in a
										// message's first piece.
										if (!m_isHeaderRead)
											m_readBodySize += m_readLength - m_SERVER_HEADER_LENGTH;
										else
											m_readBodySize += m_readLength;
									} 
									catch (IOException e) 
									{
										Log.e("[DrarorenSocket.java]", "[m_readThread][run] RETURN 3");
										onReadComplete(-1);
										m_readThread = null;
										m_readThreadStopped = true;
										return;
									}
									catch (Exception e)
									{
										Log.e("[DrarorenSocket.java]", "[m_readThread][run] RETURN 4");
										onReadComplete(-1);
										m_readThread = null;
										m_readThreadStopped = true;
										return;
									}

									// Set only after the piece is fully staged, so the next Read
									// delivers it.
									m_isReadReady = true;
									Log.e("[DrarorenSocket.java]", "[m_readThread][run] CALLBACK M_E_SUCCESS");
									onReadComplete(0);
								}
								try {sleep(5);}catch(InterruptedException e)
								{
									Log.e("[DrarorenSocket.java]", "[m_readThread][run] SLEEP EXCEPTION 1");
									e.printStackTrace();
								}
							}
						}

						m_readThreadStopped = true;
						Log.e("[DrarorenSocket.java]", "[m_readThread][run] THREAD STOPPED");
					}

				};
				m_readThread.setDaemon(true);
				m_readThread.start();
			}
			// Stored on every blocked call; the worker reads it when woken, so it sizes the next
			// fetch.
			m_requestedReadLength = a_oBuffer.capacity();
			Log.e("[DrarorenSocket.java]", "[Read] RETURN M_E_WOULDBLOCK [m_requestedReadLength:" + m_requestedReadLength + "]");
			return(-19); //would block
		}
	}

	/**
	 * Closes the socket and streams, logging and ignoring errors, then fires the disconnect
	 * callback. It then resets the header's sequence number and session key and all per-message
	 * read state. The callback comes before the kill flag is set, so it still fires unless an
	 * earlier Disconnect already set the flag.
	 */
	@Override
	public synchronized void Disconnect()
	{
		if(m_oSocket != null)
		{			
			try
			{
				m_oSocket.shutdownInput();
			}
			catch(IOException e)
			{
				Log.e("[DrarorenSocket.java]", "shutdownInput Failed() - already closed");
			}
			
			try
			{
				m_oSocket.shutdownOutput();
			}
			catch(IOException e)
			{
				Log.e("[DrarorenSocket.java]", "shutdownOutput Failed() - already closed");
			}

			try
			{
				if(m_oSocket.isClosed() == false)
				{
					m_oSocket.close();
				}
				m_oSocket = null;
			}
			catch(IOException e)
			{
				Log.e("[DrarorenSocket.java]", "[Disconnect] [e:" + e.toString() + "]");
			}
			finally
			{
				if(m_oSocket != null)
					m_oSocket =null;
			}
		}

		if(m_dis != null)
		{
			try
			{
				m_dis.close();
				m_dis.reset();
			}
			catch(IOException e)
			{
				Log.e("[DrarorenSocket.java]", "[Disconnect] m_dis [e:" + e.toString() + "]");
			}
			finally
			{
				m_dis = null;
			}
		}

		if(m_dos != null)
		{
			try
			{
				m_dos.close();
				m_dos.flush();
			}
			catch(IOException e)
			{
				Log.e("[DrarorenSocket.java]","[Disconnect] m_dos [e:" + e.toString() + "]");
			}
			finally
			{
				m_dos = null;
			}
		}

		if ( m_cbDisconnect != null ) {
			Log.e("[DrarorenSocket.java]", "[m_cbDisconnect.OnCallback(" + m_isTimeOutingLock + ");");
			onDisconnectComplete(m_isTimeOutingLock); //true when the idle timer disconnects
		}
		
		initializeSmartphoneHeader();
		if(this.m_isAddSmartPhoneHeader == true)
			m_isHeaderRead = false;
		m_isReadEncryptionHeader = false;
		m_isWroteToArray = false;
		m_readLength = 0;
		m_readBodySize = 0;
		m_bodySize = 0;
		m_decryptedArrayAvailableLength = 0;
		m_totalReadRawDataLength = 0;
		m_decryptedDIS = null;
		m_decryptedArrayAvailableLength = 0;

		// Set last, so workers that wake afterwards exit and later completions are dropped until
		// Connect clears it.
		m_bThreadKillFlag = true;
		Log.e("[DrarorenSocket.java]", "[Disconnect] START m_bThreadKillFlag=" + m_bThreadKillFlag);
	}
	
	/**
	 * Calls the header's two initialize methods; skipped once destroy has released the header.
	 */
	private void initializeSmartphoneHeader() {
		if (smartphoneHeader != null) {
			smartphoneHeader.initializeSequenceNumber();
			smartphoneHeader.initializeSessionKey();
		}
	}
	
	/**
	 * Disconnects, asks both workers to stop, drops buffers, callbacks and the cipher helpers, and
	 * ends the timer loop. It does not wait for the workers to leave; finishNetworkFlow does that.
	 */
	public void destroy()
	{
		Disconnect();
		m_requestStopReadThread = true;
		m_requestStopWriteThread = true;
		
		m_rawReadArray = null;
		m_decryptedArray = null;
		m_readBuffer = null;
		m_TempArray = null;
			
		m_oSocket = null;
		m_dis = null;
		m_dos = null;

		m_cbConnect = null;
		m_cbWrite = null;
		m_cbRead = null;
		m_cbDisconnect = null;

		m_writeBuffer = null;

		m_rawReadArray = null; //buffer for raw read data from network (Encrypted)
		m_decryptedArray = null; //buffer for decoded data from m_rawReadArray
		m_readBuffer = null;
		m_TempArray = null;

		writeArray = null;
		
		if (smartphoneHeader != null) {
			smartphoneHeader.destroy();
			smartphoneHeader = null;
		}
		m_Jlet = null;
		
		if (m_encryptedDOS != null) {
			m_encryptedDOS.destroy();
			m_encryptedDOS = null;
		}
		
		if (m_decryptedDIS != null) {
			m_decryptedDIS.destroy();
			m_decryptedDIS = null;
		}
		
		m_timeOutThread = null;
	}
	
	/**
	 * Grants the write worker one transfer. Call it after Write has returned -19, so writeArray is
	 * already staged.
	 */
	public void setWriteCallbackRegistered(boolean flag) {
		m_writeCallbackRegistered = flag;
	}
	
	/**
	 * Grants the read worker one fetch sized from m_requestedReadLength.
	 */
	public void setReadCallbackRegistered(boolean flag) {
		m_readCallbackRegistered = flag;
	}
	
	/**
	 * Disconnects and ends the timer loop. It then polls each worker in 10 ms steps, setting its
	 * stop request, until the worker reports stopped, is gone or is no longer alive. Returns true
	 * once both are done, and false if the sleep throws.
	 */
	public boolean finishNetworkFlow() {
		Disconnect();
		m_timeOutThread = null;
		try {
			while(true)
			{
				if(m_readThreadStopped || m_readThread == null || !m_readThread.isAlive())
					break;

				Log.e("[DrarorenSocket.java]", "[finishNetworkFlow] Waiting for readThread STOPPED");
				m_requestStopReadThread = true;
				Thread.sleep(10);
			};

			//stop write thread
			while(true)
			{
				if(m_writeThreadStopped || m_writeThread == null || !m_writeThread.isAlive())
					break;

				Log.e("[DrarorenSocket.java]", "[finishNetworkFlow] Waiting for writeThread STOPPED");
				m_requestStopWriteThread = true;
				Thread.sleep(10);
			};

			return true;
		}
		catch (Exception e) {
			Log.e("[DrarorenSocket.java]", "[finishNetworkFlow] " + e.toString());
		}
		
		return false;
	}

	/**
	 * Starts the timer created by Connect only when it is not yet running, resetting m_lPrevTime
	 * first so the 30-second window counts from now. Does nothing when Connect has not created a
	 * timer.
	 */
	private void timeOutStart()
	{
		if(m_timeOutThread != null)
		{
			if(!m_timeOutThread.isAlive())
			{
				m_lPrevTime = System.currentTimeMillis();	
				m_timeOutThread.setDaemon(true);
				m_timeOutThread.start();
				m_isTimeOutingLock = false;
			}
		}
	}

}
