package com.draroren.network;

import android.util.Log;

import com.draroren.jlet.Jlet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The 32-byte header before each packet body, big-endian: carrier (4 bytes, zero-padded), MIN
 * (long), pin (4 bytes, zero-padded), sequence number (int, one more for each header made),
 * session key (int, 0 until an answer brings one), body length (int), 4 reserved bytes.
 */
public class EzSmartphoneHeader
{
	private static final String TAG = "EzSmartphoneHeader";

	public static final int HEADER_LENGTH = 32;

	private Jlet m_Jlet;
	private byte[] m_carrier;
	private long m_lMin;
	private byte[] m_pin;
	private int m_nSequenceNumber = 0;
	private int m_nSessionKey = 0;
	private int m_nTotalRealDataLength = 0;

	public EzSmartphoneHeader(Jlet aJlet, String sCarrier, long lMin, String sPin)
	{
		m_Jlet = aJlet;
		m_carrier = Arrays.copyOf(sCarrier.getBytes(), 4);
		m_lMin = lMin;
		m_pin = Arrays.copyOf(sPin.getBytes(), 4);
	}

	public byte[] getFastGatewayEXHeader(int nBodyLength)
	{
		m_nSequenceNumber++;
		ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
		header.put(m_carrier).putLong(m_lMin).put(m_pin);
		header.putInt(m_nSequenceNumber).putInt(m_nSessionKey).putInt(nBodyLength);
		Log.d(TAG, "[getFastGatewayEXHeader] seq=" + m_nSequenceNumber + " body=" + nBodyLength);
		return header.array();
	}

	/**
	 * Parses an answer's header at nOffset and returns the nLength - 32 bytes after it; an answer
	 * shorter than the header, or for another carrier or MIN, is refused.
	 */
	public byte[] readHeader(ByteBuffer oBuffer, int nOffset, int nLength) throws IOException
	{
		if (nLength < HEADER_LENGTH)
			throw new IOException("short smartphone header: " + nLength);

		byte[] carrier = new byte[4];
		oBuffer.position(nOffset);
		oBuffer.get(carrier);
		if (!Arrays.equals(carrier, m_carrier) || oBuffer.getLong() != m_lMin)
			throw new IOException("foreign smartphone header");

		m_nSessionKey = oBuffer.getInt(nOffset + 20);
		m_nTotalRealDataLength = oBuffer.getInt(nOffset + 24);

		byte[] body = new byte[nLength - HEADER_LENGTH];
		oBuffer.position(nOffset + HEADER_LENGTH);
		oBuffer.get(body);
		Log.d(TAG, "[readHeader] session=" + m_nSessionKey + " body=" + m_nTotalRealDataLength);
		return body;
	}

	/** The body length that the last header read announced. */
	public int GetTotalRealDataLength()
	{
		return m_nTotalRealDataLength;
	}

	public void initializeSequenceNumber()
	{
		m_nSequenceNumber = 0;
	}

	public void initializeSessionKey()
	{
		m_nSessionKey = 0;
	}

	public void destroy()
	{
		m_Jlet = null;
		m_carrier = null;
		m_pin = null;
		Log.d(TAG, "[destroy]");
	}
}
