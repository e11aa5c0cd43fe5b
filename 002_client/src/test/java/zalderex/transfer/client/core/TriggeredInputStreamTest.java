/*
 * Tests TriggeredInputStream, which passes bytes through from a wrapped stream and reports each
 * read's count to listeners. Every byte reaches each listener, while list entries of other types
 * are passed over. After a skip, a maximum length limits the reading to one slice, and only that
 * slice is counted.
 */
package zalderex.transfer.client.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import zalderex.transfer.client.RecordingListener;

class TriggeredInputStreamTest {
	@Test
	void reportsEveryByteToEachListener() throws Exception {
		RecordingListener a = new RecordingListener();
		RecordingListener b = new RecordingListener();
		// The String in the middle must be skipped over rather than make the read fail.
		List listeners = new ArrayList(Arrays.asList(a, "not a listener", b));
		TriggeredInputStream in = new TriggeredInputStream(new ByteArrayInputStream(new byte[10000]), listeners);
		assertEquals(10000, in.readAllBytes().length);
		assertEquals(10000, a.read);
		assertEquals(10000, b.read);
	}

	@Test
	void maxlengthWithSkipReadsOneSlice() throws Exception {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		RecordingListener c = new RecordingListener();
		TriggeredInputStream in = new TriggeredInputStream(new ByteArrayInputStream(data), new ArrayList(Arrays.asList(c)));
		in.setMaxlength(30);
		// The skipped 40 bytes are not reported; maxlength 30 then caps what follows, so bytes 40
		// to 69 come out, the listener counts 30, and the next read gives end of stream.
		in.skip(40);
		byte[] slice = in.readAllBytes();
		assertArrayEquals(Arrays.copyOfRange(data, 40, 70), slice);
		assertEquals(30, c.read);
		assertEquals(-1, in.read());
	}
}
