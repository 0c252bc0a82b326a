/*
 * Checks that an EzSmartphoneHeader reads back its own 32-byte header, and refuses the same bytes
 * cut one short or with one byte changed.
 */
package com.draroren.network;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class EzSmartphoneHeaderTest {

	@Test
	public void refusesShortOrForeignAnswers() throws IOException {
		EzSmartphoneHeader header = new EzSmartphoneHeader(null, "SKT", 1126253345L, "5678");
		byte[] answer = header.getFastGatewayEXHeader(0);
		header.readHeader(ByteBuffer.wrap(answer), 0, 32);
		// 31 bytes is one short of the header, so readHeader must throw.
		assertThrows(IOException.class, () -> header.readHeader(ByteBuffer.wrap(answer), 0, 31));
		// With the full length restored, readHeader must also refuse changed content.
		answer[11]++;
		assertThrows(IOException.class, () -> header.readHeader(ByteBuffer.wrap(answer), 0, 32));
	}
}
