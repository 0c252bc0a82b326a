package com.draroren.jlet;

import android.util.Log;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts an outgoing packet in place. Wire format, big-endian: a 14-byte encryption header (the
 * two MARKER bytes, the encrypted length as an int, an 8-byte IV), then the data zero-padded to
 * whole 8-byte blocks and encrypted with DES/CBC/NoPadding under KEY, which the gateway holds too.
 */
public class EncryptedDataOutputStream {

	private static final String TAG = "EncryptedDataOutputStream";

	public static final int ENCRYPT_HEADER_LENGTH = 14;
	static final byte[] MARKER = { 0x45, 0x5A };
	static final byte[] KEY = { 0x44, 0x72, 0x61, 0x72, 0x6F, 0x72, 0x65, 0x6E };
	static final String TRANSFORMATION = "DES/CBC/NoPadding";

	private Jlet m_Jlet;
	private SecureRandom m_random = new SecureRandom();
	private byte[] m_encryptPacketHeader = null;
	private int m_nEncryptedDataLength = 0;

	public EncryptedDataOutputStream(Jlet aJlet) {
		m_Jlet = aJlet;
	}

	/**
	 * Encrypts the first nLength bytes of aData in place; the caller leaves room for the padding.
	 */
	public void Encrypt(byte[] aData, int nLength) {
		int nPadded = (nLength + 7) / 8 * 8;
		Arrays.fill(aData, nLength, nPadded, (byte) 0);
		byte[] iv = new byte[8];
		m_random.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"), new IvParameterSpec(iv));
			cipher.doFinal(aData, 0, nPadded, aData, 0);
		} catch (Exception e) {
			Log.e(TAG, "[Encrypt] " + e.toString());
		}
		m_nEncryptedDataLength = nPadded;
		m_encryptPacketHeader = ByteBuffer.allocate(ENCRYPT_HEADER_LENGTH).put(MARKER).putInt(nPadded).put(iv).array();
		Log.d(TAG, "[Encrypt] length=" + nLength + " encrypted=" + nPadded);
	}

	public int getEncryptedDataLength() {
		return m_nEncryptedDataLength;
	}

	/** The header of the last Encrypt, sent before its data. */
	public byte[] getEncryptPacketHeader() {
		return m_encryptPacketHeader;
	}

	public void destroy() {
		m_Jlet = null;
		m_encryptPacketHeader = null;
		Log.d(TAG, "[destroy]");
	}
}
