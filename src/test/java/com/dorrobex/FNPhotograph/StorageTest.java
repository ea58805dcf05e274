/*
 * Checks the Storage rules under Robolectric. It tests how generateCustomFilepath turns a
 * requested path into either a file or a folder target, and how addImage writes a JPEG capture to
 * that target. It also tests how getLatestImage and isImageFile pick images out of
 * Storage.DIRECTORY. The tests share the application context and static settings (the quality set
 * through setStorageImageQuality and FNPhotograph.backCameraRotatedValue), so each test sets what
 * it depends on before calling addImage.
 */
package com.dorrobex.FNPhotograph;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The save-path, file-type and quality rules that captures and the thumbnail rest on. */
@RunWith(RobolectricTestRunner.class)

public class StorageTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a 64x64 JPEG of random opaque pixels, where OR-ing 0xFF000000 sets alpha to full. The
	 * fixed seed 1 gives the same bytes on every run, and the noise keeps the encoded size
	 * sensitive to the quality setting, which the quality test measures.
	 */
	private static byte[] noisyJpeg() {
		int[] pixels = new int[64 * 64];
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void savePathIsAFileOnlyForLowercaseJpgOrPngElseAFolderOrTheDefault() throws Exception {
		// A path without a lowercase .jpg or .png ending counts as a folder and gets the name plus
		// ".jpg" appended, so the uppercase "/s/a.JPG" becomes "/s/a.JPG/x.jpg".
		assertEquals("/s/a/x.jpg", Storage.generateCustomFilepath("/s/a", "x"));
		assertEquals("/s/a.jpg", Storage.generateCustomFilepath("/s/a.jpg", "x"));
		assertEquals("/s/a.png", Storage.generateCustomFilepath("/s/a.png", "x"));
		assertEquals("/s/a.JPG/x.jpg", Storage.generateCustomFilepath("/s/a.JPG", "x"));
		byte[] jpeg = noisyJpeg();
		// An empty path falls back to Storage.DIRECTORY with the name plus ".jpg".
		assertEquals(Storage.DIRECTORY + "/t.jpg", Storage.addImage(context, "t", jpeg, "", false, false));
		String folderLike = context.getExternalFilesDir(null) + "/kept/as/is";
		// With the last flag true, a path with no image ending is used as the file itself: it is
		// returned unchanged and written as a plain file.
		assertEquals(folderLike, Storage.addImage(context, "t", jpeg, folderLike, false, true));
		assertTrue(new File(folderLike).isFile());
	}

	@Test
	public void savedPicturesAreJpegAtTheSetQualityEvenForPng() throws Exception {
		byte[] jpeg = noisyJpeg();
		File dir = context.getExternalFilesDir(null);
		// No turn, so the noise reaches the encoder (legacy graphics drop pixels through a Matrix).
		FNPhotograph.backCameraRotatedValue = 0;
		Storage.setStorageImageQuality(10);
		String low = Storage.addImage(context, "t", jpeg, dir + "/low.png", false, false);
		Storage.setStorageImageQuality(100);
		String high = Storage.addImage(context, "t", jpeg, dir + "/high.jpg", false, false);
		// Quality 10 must give fewer than half the bytes of quality 100, even though the
		// low-quality target ends in .png.
		assertTrue(new File(low).length() < new File(high).length() / 2);
		FileInputStream in = new FileInputStream(low);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the .png target holds JPEG data.
		assertEquals(0xFF, in.read());
		assertEquals(0xD8, in.read());
		in.close();
	}

	@Test
	public void latestImageIsTheNewestImageFileOfAnyCaseInTheDefaultFolder() throws Exception {
		File dir = new File(Storage.DIRECTORY);
		dir.mkdirs();
		// Empties the default folder so getLatestImage sees only the files made below; the first
		// assertion covers the empty folder, which gives null.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		assertNull(Storage.getLatestImage());
		String[] names = {"a.jpg", "b.PNG", "c.txt"};
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			f.createNewFile();
			// Times 1,000,000 ms apart make c.txt the newest and b.PNG the next. Because c.txt is
			// skipped, b.PNG wins, which shows that extensions match regardless of case.
			f.setLastModified(1000000L * (i + 1));
		}
		assertEquals(new File(dir, "b.PNG"), Storage.getLatestImage());
		assertTrue(Storage.isImageFile(new File("x.jpeg")) && Storage.isImageFile(new File("x.GIF")));
		// "xjpg" counts as an image, so a name ending in jpg qualifies even without a dot.
		assertTrue(Storage.isImageFile(new File("xjpg")));
		assertFalse(Storage.isImageFile(new File("x.txt")) || Storage.isImageFile(null));
	}
}
