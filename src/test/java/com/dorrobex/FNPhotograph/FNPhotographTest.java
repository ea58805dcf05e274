/*
 * Drives the camera module the way the engine does. Each test calls jsmethod_open with a context
 * whose callback records ret, builds CameraActivity from the Intent Robolectric recorded, clicks
 * views by resource name, and checks the answers, the saved files and the camera shadow. The
 * module's state is static (FNPhotograph.isOpen, the rotation values, Storage.qualityValue, the
 * shadow's cameras), so setUp resets what every test needs and each test sets the rest itself.
 * Every capture returns an 80 by 40 red JPEG, so turns show as swapped sizes and mirroring as lost
 * red.
 */
package com.dorrobex.FNPhotograph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

/** Jobs 1-5 of the camera module, started through FNPhotograph as the module engine calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraDevice.class)

public class FNPhotographTest {
	private UZWebView webView;
	private FNPhotograph module;
	/**
	 * Each answer's ret, in arrival order; err is not recorded.
	 */
	private final List<JSONObject> answers = new ArrayList<>();
	private Activity host;

	@Before
	public void setUp() {
		// The shadow cameras and isOpen are static and outlive the previous test, so both start
		// fresh. With no camera added, open takes the no-camera path.
		ShadowCameraDevice.reset();
		FNPhotograph.isOpen = false;
		host = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new UZWebView(host);
		module = new FNPhotograph(webView);
		// An 80x40 red picture. Robolectric's legacy graphics keep real pixels through decoding and
		// compress, but a bitmap made with a non-identity Matrix gets its size and no pixels.
		Bitmap bmp = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		ShadowCameraDevice.setPicture(out.toByteArray());
		// Storage.DIRECTORY is emptied, so a test's saved files are the only ones there.
		for (File f : listed(new File(Storage.DIRECTORY))) {
			f.delete();
		}
	}

	private ActivityController<CameraActivity> open(String options) throws Exception {
		// Robolectric records the Intent instead of starting the activity. The activity is built
		// from that Intent and set up to resumed, and 300 ms of looper time lets delayed work run
		// before the test looks.
		module.jsmethod_open(new UZModuleContext(webView, new JSONObject(options), (ret, err, del) -> answers.add(ret)));
		Intent intent = shadowOf(host).getNextStartedActivity();
		ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return c;
	}

	private static View view(Activity a, String name) {
		// Ids are looked up by name. A view missing from the current layout gives null, which
		// tests use to see that a view is gone.
		return a.findViewById(UZResourcesIDFinder.getResIdID(name));
	}

	private static void click(Activity a, String name) {
		view(a, name).performClick();
		// idle runs what is due now without moving the clock, so work the click delays stays
		// pending until a later idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> events() {
		List<String> types = new ArrayList<>();
		for (JSONObject ret : answers) {
			// A missing eventType reads as the empty string.
			types.add(ret.optString("eventType"));
		}
		return types;
	}

	private static File[] listed(File dir) {
		File[] files = dir.listFiles();
		return files != null ? files : new File[0];
	}

	private static boolean red(Bitmap b, int x, int y) {
		int c = b.getPixel(x, y);
		// A tolerant red check, since a JPEG round trip shifts the channel values.
		return Color.red(c) > 200 && Color.blue(c) < 60;
	}

	/** Where the focus box is drawn now, as {left, top, right, bottom}, or null when nothing is drawn. */
	private static int[] drawnBox(FocusRender render) {
		// A one-element array, so the anonymous Canvas can write the result. drawRect gives the
		// stroked box and drawBitmap the image box, whichever onDraw used last.
		final int[][] box = {null};
		render.onDraw(new Canvas() {
			@Override
			public void drawRect(Rect r, Paint paint) {
				box[0] = new int[] {r.left, r.top, r.right, r.bottom};
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				box[0] = new int[] {dst.left, dst.top, dst.right, dst.bottom};
			}
		});
		return box[0];
	}

	@Test
	public void openShowsPreviewWithHeaderAndFooterAndAnswersShow() throws Exception {
		ShadowCameraDevice.addBackCamera(90);
		CameraActivity a = open("{}").get();
		// Only one answer so far: show.
		assertEquals(List.of("show"), events());
		assertTrue(view(a, "takePhotoBtn").isShown());
		assertTrue(view(a, "flashModeBtn").isShown());
		// With a single camera there is nothing to switch to.
		assertFalse(view(a, "switchCameraBtn").isEnabled());
		assertFalse(a.isFinishing());
	}

	@Test
	public void openWithoutCameraAnswersCameraErrorAndCloses() throws Exception {
		// No camera was added, so the activity answers cameraError and finishes.
		CameraActivity a = open("{}").get();
		assertEquals(List.of("cameraError"), events());
		assertTrue(a.isFinishing());
	}

	@Test
	public void captureToFolderIsRotatedShownAndOkAnswersTakePhoto() throws Exception {
		ShadowCameraDevice.addBackCamera(90);
		FNPhotograph.backCameraRotatedValue = 90;
		CameraActivity a = open("{\"path\":\"fs://photos\"}").get();
		Drawable placeholder = ((ImageView) view(a, "thumbnailImage")).getDrawable();
		click(a, "takePhotoBtn");
		File[] saved = listed(new File(host.getExternalFilesDir(null), "photos"));
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		Bitmap b = BitmapFactory.decodeFile(saved[0].getPath());
		// The quarter turn shows as the swapped size (its direction leaves no trace in legacy pixels).
		assertEquals(40, b.getWidth());
		assertEquals(80, b.getHeight());
		// The thumbnail now shows something other than its placeholder.
		assertNotSame(placeholder, ((ImageView) view(a, "thumbnailImage")).getDrawable());
		assertTrue(view(a, "takePhotoBtn").isEnabled());
		click(a, "okBtn");
		assertEquals("takePhoto", events().get(1));
		assertEquals(saved[0].getPath(), answers.get(1).getString("imagePath"));
		// Once ok has answered, okBtn is no longer found in the layout.
		assertNull(view(a, "okBtn"));
	}

	@Test
	public void frontCaptureToJpgFileIsMirroredAndRetakeAnswersNothing() throws Exception {
		ShadowCameraDevice.addBackCamera(90);
		ShadowCameraDevice.addFrontCamera(270);
		// No turn for the front camera, so only the mirror changes the pixels.
		FNPhotograph.frontCameraRotatedValue = 0;
		// A .jpg path in folders that do not yet exist is written as that exact file.
		File target = new File(host.getExternalFilesDir(null), "a/b/shot.jpg");
		CameraActivity a = open("{\"path\":\"" + target.getPath() + "\"}").get();
		click(a, "switchCameraBtn");
		click(a, "takePhotoBtn");
		Bitmap b = BitmapFactory.decodeFile(target.getPath());
		// Not turned (rotation 0), yet no longer the untouched picture: it went through the mirror.
		assertEquals(80, b.getWidth());
		assertEquals(40, b.getHeight());
		assertFalse(red(b, 20, 20));
		click(a, "repeatBtn");
		// Retake sends no answer, so show stays the only event, and the confirm button is gone
		// again.
		assertEquals(List.of("show"), events());
		assertNull(view(a, "okBtn"));
	}

	@Test
	public void albumCaptureAtQualityLandsInPublicCameraFolder() throws Exception {
		ShadowCameraDevice.addBackCamera(90);
		CameraActivity a = open("{\"album\":true,\"path\":\"fs://ignored\",\"quality\":50}").get();
		// open stores the quality before the activity starts.
		assertEquals(50, Storage.qualityValue);
		click(a, "takePhotoBtn");
		click(a, "okBtn");
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		File saved = new File(answers.get(1).getString("imagePath"));
		assertEquals(dir, saved.getParentFile());
		assertTrue(saved.isFile());
		assertFalse(new File(host.getExternalFilesDir(null), "ignored").exists());
	}

	@Test
	public void switchCameraFlashChoicesAndTapToFocusReachTheCamera() throws Exception {
		ShadowCameraDevice.addBackCamera(90);
		ShadowCameraDevice.addFrontCamera(270);
		CameraActivity a = open("{}").get();
		// The camera opened last is the back one; it is kept to check its release after the
		// switch.
		Camera back = ShadowCameraDevice.lastOpened();
		click(a, "switchCameraBtn");
		// Switching releases the back camera and opens id 1, the front camera added second.
		assertEquals(1, ShadowCameraDevice.getLastOpenedCameraId());
		assertTrue(((ShadowCameraDevice) Shadow.extract(back)).isReleased());
		Camera front = ShadowCameraDevice.lastOpened();
		// Each flash menu item and the mode it must set on the open camera; the 300 ms idle lets
		// the menu hide again.
		String[][] choices = {{"flashOpen", "on"}, {"flashClose", "off"}, {"flashAuto", "auto"}};
		for (String[] choice : choices) {
			click(a, "flashModeBtn");
			assertTrue(view(a, "flashLightSetting").isShown());
			click(a, choice[0]);
			assertEquals(choice[1], front.getParameters().getFlashMode());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			assertFalse(view(a, "flashLightSetting").isShown());
		}
		ViewGroup main = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The focus view is the second child of the activity's main layout.
		View focus = main.getChildAt(1);
		// Frames follow the clock, so that a tap can land in the middle of the box's shrink.
		ShadowChoreographer.setPaused(true);
		long t = SystemClock.uptimeMillis();
		focus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		focus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 50, 0));
		// A tap (down, then up) reaches the camera as an autoFocus request.
		assertTrue(((ShadowCameraDevice) Shadow.extract(front)).hasRequestedAutoFocus());
		// A second tap during the shrink restarts it, and the box stays until its own shrink ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		focus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// 200 ms after the first tap and 100 ms after the second, the box is still drawn. 300 ms
		// more ends the restarted shrink, and the box disappears.
		assertNotNull(drawnBox((FocusRender) focus));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNull(drawnBox((FocusRender) focus));
	}

	@Test
	public void focusImageBoxShrinksAroundTheTapAndClickReportsTheTap() throws Exception {
		File image = new File(host.getFilesDir(), "focus.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		FocusBoxParams params = new FocusBoxParams();
		params.focusBoxMaxSize = 200;
		params.focusBoxMinSize = 100;
		params.focusPath = image.getPath();
		// A FocusRender without a preview, drawing an image box that shrinks from 200 to 100
		// pixels.
		FocusRender render = new FocusRender(host, (CameraPreview) null, params);
		host.setContentView(render);
		// An unreadable image decodes to null: no box, and no crash.
		new FocusRender.FocusBox(render, (Bitmap) null, 200, 100).startFocusRender();
		render.setAutoHide(-1);
		// With auto-hide at -1, the box is still drawn after 400 ms, at its minimum of 100 and
		// centred on 500,500: 500 - 50 = 450 to 500 + 50 = 550.
		render.firstFocus(500, 500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertArrayEquals(new int[] {450, 450, 550, 550}, drawnBox(render));

		final List<String> clicks = new ArrayList<>();
		render.setOnCustomClickListener(new OnCustomClickListener() {
			@Override
			public void onClick(int x, int y) {
				clicks.add(x + "," + y);
			}

			@Override
			public void onDoubleClick(int x, int y) {
				clicks.add("double");
			}
		});
		long t = SystemClock.uptimeMillis();
		MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 30, 40, 0);
		render.dispatchTouchEvent(up);
		// As after any dispatch, the event goes back to the pool and the next one reuses it.
		up.recycle();
		MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0);
		// The 200 ms idle lets any delayed click report run. Only the dispatched tap at 30,40 is
		// reported; the later obtained event never reaches the view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(List.of("30,40"), clicks);
	}

	@Test
	public void cancelButtonAndModuleCloseAnswerCloseAndFinish() throws Exception {
		ShadowCameraDevice.addBackCamera(90);
		ActivityController<CameraActivity> first = open("{}");
		click(first.get(), "cancelBtn");
		// cancelBtn answers close and finishes the activity.
		assertEquals(List.of("show", "close"), events());
		assertTrue(first.get().isFinishing());
		// The first activity is destroyed before the module is opened a second time.
		first.destroy();
		CameraActivity second = open("{}").get();
		// The close call's own callback fails the test if it is used: the close answer must arrive
		// through the open call's context, as the fourth event.
		module.jsmethod_close(new UZModuleContext(webView, null, (ret, err, del) -> fail("close answers open's context")));
		assertEquals(List.of("show", "close", "show", "close"), events());
		assertTrue(second.isFinishing());
	}

	@Test
	public void thumbnailOpensSystemGallery() throws Exception {
		ShadowCameraDevice.addBackCamera(90);
		CameraActivity a = open("{}").get();
		click(a, "thumbnailImage");
		// The gallery is started for a result and asks for any image type through
		// ACTION_GET_CONTENT.
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
	}
}
