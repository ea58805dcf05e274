/*
 * Calls the static factory helpers on ApiModelOutline0 and
 * Trace$$ExternalSyntheticApiModelOutline0 under Robolectric and checks that each one builds, or
 * forwards to, the platform object with its arguments in the right order. The first test covers
 * the notification builder, the channel group, the locale list and the file-system exception
 * factories. The second covers the PerformancePoint factory and the m overloads that take a
 * MediaParser.InputReader. It uses an in-memory reader over three bytes, so positions and lengths
 * can be checked exactly.
 */
package io.dcloud.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.os.LocaleList;

import org.robolectric.RuntimeEnvironment;
import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutline0Test {

	@Test
	public void buildsTheNotificationAndLocaleObjects() {
		Context context = RuntimeEnvironment.getApplication();
		Notification notification = ApiModelOutline0.newNotificationBuilder(context, "exam").build();
		assertEquals("exam", notification.getChannelId());
		assertEquals("Exams", ApiModelOutline0.newNotificationChannelGroup("g", "Exams").getName());
		LocaleList locales = ApiModelOutline0.newLocaleList(new Locale[] {Locale.CHINA, Locale.US});
		assertEquals(Locale.CHINA, locales.get(0));
		// FileSystemException's message joins the file and the other file with " -> " and puts the
		// reason after ": ".
		assertEquals("a -> b: loop", ApiModelOutline0.newFileSystemException("a", "b", "loop").getMessage());
		assertEquals("a", ApiModelOutline0.newFileSystemLoopException("a").getFile());
		assertEquals("b", ApiModelOutline0.newNoSuchFileException("a", "b", "gone").getOtherFile());
	}

	@Test
	public void buildsThePerformancePointAndReadsAnInputReader() throws Exception {
		MediaCodecInfo.VideoCapabilities.PerformancePoint point = Trace$$ExternalSyntheticApiModelOutline0.m(1280, 720, 30);
		assertEquals(new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 30), point);
		// The Object overload returns null for null and the same instance for a reader, as the
		// next assertion checks.
		assertNull(Trace$$ExternalSyntheticApiModelOutline0.m((Object) null));
		final byte[] data = {1, 2, 3};
		// Copies up to readLength bytes from position onward and advances position, so each read
		// continues where the last one stopped and returns 0 once all three bytes are used.
		MediaParser.InputReader reader = new MediaParser.InputReader() {
			int position;
			public int read(byte[] buffer, int offset, int readLength) {
				int n = Math.min(readLength, data.length - position);
				System.arraycopy(data, position, buffer, offset, n);
				position += n;
				return n;
			}
			public long getPosition() { return position; }
			public long getLength() { return data.length; }
		};
		assertSame(reader, Trace$$ExternalSyntheticApiModelOutline0.m((Object) reader));
		byte[] buffer = new byte[4];
		// Reading 2 bytes at offset 1 copies data[0] and data[1] into buffer[1] and buffer[2], so
		// buffer[2] holds 2; the single-argument m then reports the length, 3.
		assertEquals(2, Trace$$ExternalSyntheticApiModelOutline0.m(reader, buffer, 1, 2));
		assertEquals(2, buffer[2]);
		assertEquals(3L, Trace$$ExternalSyntheticApiModelOutline0.m(reader));
	}
}
