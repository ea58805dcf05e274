/*
 * Calls the crop entry point with every option set and waits on its promise in runBlocking, so the
 * rejection surfaces as a thrown UTSError whose exact message is checked.
 */
package uts.sdk.modules.zxHarmonyImageCrop

import io.dcloud.uts.UTSError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 16: the runtime calls cropRotateImageByJs with a full options object and awaits the result;
 * on this platform the promise rejects with the plug-in's UTSError.
 */
@RunWith(RobolectricTestRunner::class)
class IndexTest {
	@Test
	fun cropRotateImageByJsRejectsOnThisPlatform() {
		val options = HarmonyImageCropOptionsJSONObject()
		options.src = "/sdcard/photo.jpg"
		options.crop = HarmonyImageCropRect(10, 20, 300, 200)
		options.rotation = 90
		options.maxSide = 1024
		options.quality = 0.8
		options.format = "jpg"
		try {
			runBlocking { cropRotateImageByJs(options).await() }
			// fail throws AssertionError, which the UTSError catch does not take, so a resolved
			// promise still fails the test.
			fail("cropRotateImageByJs resolved")
		} catch (error: UTSError) {
			assertEquals("zx-harmony-image-crop only supports HarmonyOS and iOS", error.message)
		}
	}
}
