/*
 * Runs the camera, PDF, video and crop entries one after another inside a single Robolectric
 * activity, driving them as a host app would, and writes their answers to standard output. start
 * builds the host activity and UZWebView first, because every module constructor and the UTS
 * runtime take them. Each step then calls a module, steps the paused main looper with idle so that
 * posted work runs, and saves the decor view with screenshot. Robolectric only records the
 * activities a module starts, so camera and pdf take the recorded Intent and build the activity
 * from it.
 */
package com.dorrobex.kaoshizhiji.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dorrobex.FNPhotograph.CameraActivity;
import com.dorrobex.FNPhotograph.FNPhotograph;
import com.dorrobex.FNPhotograph.ShadowCameraDevice;
import com.dorrobex.pdfReader.PdfReader;
import com.picc.cn.pdfui.DocumentActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSBridge;
import io.dcloud.uts.UTSCallback;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Deferred;
import uts.sdk.modules.gyVideoPlayerPro.GYVideoContextByJsProxy;
import uts.sdk.modules.zxHarmonyImageCrop.HarmonyImageCropOptionsJSONObject;
import uts.sdk.modules.zxHarmonyImageCrop.HarmonyImageCropRect;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The program's start: plays the hosts (the module engine and the script runtime) under
 * Robolectric, and nothing more. It calls each entry as its host would, on the input files that
 * the command names (-Dstart.image, -Dstart.pdf, -Dstart.media), prints every answer and event,
 * and saves a PNG of each screen it opened to target/start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraDevice.class, qualifiers = "xhdpi")
public class StartExample {
	/**
	 * Output folder, relative to the working directory; the photos folder and every PNG land here.
	 */
	private final File out = new File("target/start");
	private Activity host;
	private UZWebView webView;

	@Test
	public void start() throws Exception {
		out.mkdirs();
		// setup drives the activity to resumed, so its window and decor view exist for the
		// screenshots.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new UZWebView(host);
		host.setContentView(webView);
		// The UTS modules reach their activity through this global, so it must be set before video
		// and crop run.
		UTSAndroid.INSTANCE.setHostActivity(host);
		// Each input is checked only when its own step is about to run, so a bad -Dstart.pdf stops
		// the run after the camera step has already printed its answers and saved its screens.
		camera(input("start.image"));
		pdf(input("start.pdf"));
		video(input("start.media"));
		crop();
	}

	/**
	 * An unset property, or a path that is not a regular file, throws here; the absolute form is
	 * what goes into the JSON options below.
	 */
	private static File input(String name) {
		File file = new File(System.getProperty(name, ""));
		if (!file.isFile()) {
			throw new IllegalArgumentException("-D" + name + " must name an input file, not '" + file + "'");
		}
		return file.getAbsoluteFile();
	}

	/**
	 * Prints the call, then builds the context a module method receives. The options are parsed
	 * from the JSON text, so a malformed string throws JSONException here. The callback prints
	 * each answer: the error when err is set, otherwise ret. The delete flag is ignored.
	 */
	private UZModuleContext call(final String module, final String method, String options) throws Exception {
		System.out.println(module + "." + method + " " + options);
		return new UZModuleContext(webView, new JSONObject(options), new UZModuleContext.Callback() {
			@Override
			public void onAnswer(JSONObject ret, JSONObject err, boolean delete) {
				System.out.println("  " + module + "." + method + " answers " + (err != null ? "error " + err : ret));
			}
		});
	}

	private void camera(File image) throws Exception {
		// Registers a back and a front camera with the shadow and gives it this image as its
		// picture.
		ShadowCameraDevice.addBackCamera(90);
		ShadowCameraDevice.addFrontCamera(270);
		ShadowCameraDevice.setPicture(image);
		FNPhotograph module = new FNPhotograph(webView);
		// open only starts CameraActivity; started() then takes the recorded Intent so the
		// activity can be built and set up here.
		module.jsmethod_open(call("FNPhotograph", "open", "{\"path\":\"" + new File(out, "photos").getAbsolutePath() + "\"}"));
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started()).setup().get();
		// 400 ms of looper time lets the preview surface and any delayed work settle before the
		// first screenshot.
		idle(400);
		screenshot(camera, "camera");
		// After the capture the screen is saved again as camera-preview; okBtn then answers
		// takePhoto through the open call's context.
		click(camera, "takePhotoBtn");
		screenshot(camera, "camera-preview");
		click(camera, "okBtn");
		module.jsmethod_close(call("FNPhotograph", "close", "{}"));
		idle(100);
	}

	private void pdf(File pdf) throws Exception {
		PdfReader module = new PdfReader(webView);
		module.jsmethod_open(call("PdfReader", "open", "{\"path\":\"" + pdf + "\",\"index\":1}"));
		Intent document = null;
		// The Intent may be recorded only after posted or background work, so the loop polls every
		// 10 ms of looper time for up to 500 tries (5 s). document stays null when nothing was
		// started in that time.
		for (int i = 0; i < 500 && document == null; i++) {
			idle(10);
			document = shadowOf(host).getNextStartedActivity();
		}
		screenshot(Robolectric.buildActivity(DocumentActivity.class, document).setup().get(), "pdf-open");
		// The rect gives x 0, y 0, width 320 and height 400; the result is looked for on the host
		// screen, which is captured next.
		module.jsmethod_openView(call("PdfReader", "openView", "{\"path\":\"" + pdf + "\",\"rect\":{\"x\":0,\"y\":0,\"w\":320,\"h\":400}}"));
		idle(100);
		screenshot(host, "pdf-openView");
		module.jsmethod_closeView(call("PdfReader", "closeView", "{}"));
		module.jsmethod_openPdfView(call("PdfReader", "openPdfView", "{\"path\":\"" + pdf + "\",\"showLoading\":false}"));
		// 1000 ms of looper time gives the pages time to render before the capture.
		idle(1000);
		screenshot(host, "pdf-openPdfView");
		module.jsmethod_closePdfView(call("PdfReader", "closePdfView", "{}"));
	}

	private void video(File media) throws Exception {
		// Each event's first argument is printed, and null is returned as the callback's result.
		UTSCallback events = new UTSCallback(args -> {
			System.out.println("  video event " + args[0]);
			return null;
		});
		System.out.println("syncNativeVideoPlayerByJs start " + media);
		// The arguments are positional, in the order the function declares them. The id "start"
		// ties this player to createVideoContextByJs and disposeNativeVideoPlayerByJs below.
		uts.sdk.modules.gyVideoPlayerPro.IndexKt.syncNativeVideoPlayerByJs("start", media.getPath(), 20, 10, 300, 170, 0,
				false, false, false, "contain", "Start", true, false, true, true, true, true, events, false);
		idle(500);
		screenshot(host, "video");
		// The returned number is a handle in the UTS bridge. It resolves to the proxy object whose
		// play and full-screen methods follow.
		int id = uts.sdk.modules.gyVideoPlayerPro.IndexKt.createVideoContextByJs("start");
		GYVideoContextByJsProxy context = (GYVideoContextByJsProxy) UTSBridge.INSTANCE.getJavaScriptClassInstance(id);
		System.out.println("createVideoContextByJs start -> " + id);
		context.playByJs();
		idle(500);
		// Each full-screen change gets 2000 ms of looper time before the next step, so the
		// fullscreen capture shows the settled screen.
		context.requestFullScreenByJs(null);
		idle(2000);
		screenshot(host, "video-fullscreen");
		context.exitFullScreenByJs();
		idle(2000);
		// Disposing by the same id ends the player before crop runs.
		uts.sdk.modules.gyVideoPlayerPro.IndexKt.disposeNativeVideoPlayerByJs("start");
		idle(100);
	}

	private void crop() throws Exception {
		HarmonyImageCropOptionsJSONObject options = new HarmonyImageCropOptionsJSONObject();
		options.setSrc("photo.jpg");
		options.setCrop(new HarmonyImageCropRect(0, 0, 100, 100));
		options.setRotation(90);
		// runBlocking runs the suspend function on this thread, with the lambda's continuation.
		// The result is taken as a Deferred, and getCompletionExceptionOrNull returns null on
		// success or the exception on failure. It throws IllegalStateException if the work has not
		// completed.
		Deferred<?> result = (Deferred<?>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
				(scope, continuation) -> uts.sdk.modules.zxHarmonyImageCrop.IndexKt.cropRotateImageByJs(options, continuation));
		System.out.println("cropRotateImageByJs -> " + result.getCompletionExceptionOrNull());
	}

	/**
	 * Robolectric records startActivity instead of launching. One 10 ms idle lets a posted start
	 * land; then the oldest recorded Intent is removed and returned, or null when there is none.
	 */
	private Intent started() throws InterruptedException {
		idle(10);
		return shadowOf(host).getNextStartedActivity();
	}

	/**
	 * Steps the main looper in 10 ms slices, so posted and delayed tasks run in time order. The 1
	 * ms real sleep per slice gives other threads a chance to post. idle(400) makes 40 slices, and
	 * idle(15) rounds up to 20 ms.
	 */
	private static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(1);
		}
	}

	private static void click(Activity activity, String id) throws InterruptedException {
		System.out.println("click " + id);
		// Ids are resolved by name through UZResourcesIDFinder. The 300 ms idle lets the click's
		// posted work finish before the next step.
		activity.getWindow().getDecorView().findViewById(UZResourcesIDFinder.getResIdID(id)).performClick();
		idle(300);
	}

	private void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so a window that has not been laid out
		// still gives a 1 by 1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(out, name + ".png");
		FileOutputStream stream = new FileOutputStream(file);
		// The quality of 100 has no effect here, because PNG is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("screen saved: " + file);
	}
}
