package com.draroren.jlet;

import android.util.Log;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts one incoming packet in the wire format of EncryptedDataOutputStream. The header is
 * read first; Decrypt then takes the packet's 8-byte-aligned pieces in order.
 */
public class DecryptedDataIntputStream {

	private static final String TAG = "DecryptedDataIntputStream";

	private Jlet m_Jlet;
	private Cipher m_cipher = null;

	public DecryptedDataIntputStream(Jlet aJlet) {
		m_Jlet = aJlet;
	}

	/**
	 * Checks the encryption header at the start of aData; false for a foreign one.
	 */
	public boolean readEncryptPacketHeader(byte[] aData) {
		ByteBuffer header = ByteBuffer.wrap(aData, 0, EncryptedDataOutputStream.ENCRYPT_HEADER_LENGTH);
		int nLength = header.getInt(2);
		if (aData[0] != EncryptedDataOutputStream.MARKER[0] || aData[1] != EncryptedDataOutputStream.MARKER[1]
				|| nLength <= 0 || nLength % 8 != 0) {
			Log.d(TAG, "[readEncryptPacketHeader] foreign header");
			return false;
		}
		try {
			m_cipher = Cipher.getInstance(EncryptedDataOutputStream.TRANSFORMATION);
			m_cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(EncryptedDataOutputStream.KEY, "DES"),
					new IvParameterSpec(aData, 6, 8));
		} catch (Exception e) {
			Log.e(TAG, "[readEncryptPacketHeader] " + e.toString());
			return false;
		}
		Log.d(TAG, "[readEncryptPacketHeader] length=" + nLength);
		return true;
	}

	/** Decrypts the first nLength bytes of aData in place, going on from the last piece. */
	public void Decrypt(byte[] aData, int nLength) {
		try {
			m_cipher.update(aData, 0, nLength, aData, 0);
		} catch (Exception e) {
			Log.e(TAG, "[Decrypt] " + e.toString());
		}
		Log.d(TAG, "[Decrypt] length=" + nLength);
	}

	public void destroy() {
		m_Jlet = null;
		m_cipher = null;
		Log.d(TAG, "[destroy]");
	}
}
