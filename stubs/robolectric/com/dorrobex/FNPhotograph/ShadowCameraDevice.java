/*
 * Ids come from Camera.getNumberOfCameras(), so they run 0, 1, ... in declaration order; the JPEG
 * and last-opened camera are static, shared by all instances until reset clears them.
 */
package com.dorrobex.FNPhotograph;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the camera device behind android.hardware.Camera, as a Robolectric shadow (use it
 * with @Config(shadows = ShadowCameraDevice.class)). Only the cameras a run declares exist
 * (addBackCamera, addFrontCamera); opening any other id fails as on a device without it. A
 * picture taken is the JPEG the run gives with setPicture, delivered on the main looper; a focus
 * request succeeds on the main looper. Parameters, preview and release are Robolectric's
 * ShadowCamera.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
	private static byte[] picture;
	private static Camera lastOpened;

	@RealObject
	private Camera camera;

	/** Declares a back camera with the next id, its sensor turned by orientation degrees. */
	public static int addBackCamera(int orientation) {
		return addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, orientation);
	}

	/** Declares a front camera with the next id, its sensor turned by orientation degrees. */
	public static int addFrontCamera(int orientation) {
		return addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, orientation);
	}

	private static int addCamera(int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		int id = Camera.getNumberOfCameras();
		addCameraInfo(id, info);
		return id;
	}

	/** The picture every camera takes from now on: the bytes of this JPEG file. */
	public static void setPicture(File jpeg) throws IOException {
		picture = Files.readAllBytes(jpeg.toPath());
	}

	public static void setPicture(byte[] jpeg) {
		picture = jpeg;
	}

	/** The camera opened last (it may have been released since), e.g. to read its parameters. */
	public static Camera lastOpened() {
		return lastOpened;
	}

	@Resetter
	public static void reset() {
		picture = null;
		lastOpened = null;
		clearCameraInfo();
	}

	@Implementation
	protected static Camera open(int cameraId) {
		if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
			throw new RuntimeException("Fail to connect to camera service: no camera " + cameraId);
		}
		lastOpened = ShadowCamera.open(cameraId);
		return lastOpened;
	}

	/**
	 * Unlike android.hardware.Camera, which needs an active preview and stops it once the image is
	 * taken, this stub neither checks nor stops the preview.
	 */
	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		if (picture == null) {
			throw new RuntimeException("takePicture failed: the run gave no picture (setPicture)");
		}
		final byte[] data = picture.clone();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (raw != null) {
					raw.onPictureTaken(null, camera);
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(data, camera);
				}
			}
		});
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (hasRequestedAutoFocus()) {
					invokeAutoFocusCallback(true, camera);
				}
			}
		});
	}
}
