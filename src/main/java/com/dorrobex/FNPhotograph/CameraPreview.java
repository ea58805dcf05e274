/*
 * Owns one android.hardware.Camera from construction until stop. The constructor opens it and
 * picks the focus mode, the sizes and the display turn. The SurfaceHolder callbacks attach and
 * restart the preview as the surface comes and goes. takePhoto hands each JPEG to
 * Storage.addImage, then tells the listener twice: once with the path and once with a bitmap
 * decoded for display. Every public method returns without effect when the camera is null, which
 * is the state after a failed open or after stop; takePhoto then reports a null path.
 */
package com.dorrobex.FNPhotograph;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The live preview of one camera (android.hardware.Camera) on a SurfaceView. It focuses, sets the
 * flash mode and takes pictures; each capture is saved through Storage.addImage to the save path
 * and then reported to the CameraEventListener.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, CameraView {
	private static final String TAG = "CameraPreview";
	/** Largest edge of the bitmap handed to onBitmap, so that an ImageView can still draw it. */
	private static final int MAX_DISPLAY_SIZE = 2048;

	public enum LayoutMode {
		/** The preview keeps the camera's aspect ratio and is as large as fits in its parent. */
		FitToParent
	}

	public interface CameraEventListener {
		/** The capture is saved at path; path is null when it could not be taken or saved. */
		void onImageSaved(String path);

		void onAutoFocus();

		/** The saved capture, decoded for display, and its path. */
		void onBitmap(Bitmap bmp, String path);
	}

	/**
	 * Static, so one listener serves every preview and must be set before the constructor runs. A
	 * preview made while it is null fails with only a log line.
	 */
	protected static OnCameraOpenFailedListener sOpenFailedListener;

	protected Activity mActivity;
	protected Camera mCamera;
	protected int mCameraId;
	protected LayoutMode mLayoutMode;
	protected Camera.Size mPreviewSize;
	protected int mDisplayOrientation;
	private String mSavePath;
	private boolean mIsAbsolutePath;
	/**
	 * True only between surfaceChanged and surfaceDestroyed or stop. takePhoto uses it to restart
	 * the preview only while a surface still shows it.
	 */
	private boolean mPreviewing;
	private CameraEventListener mListener;

	/**
	 * Opens camera cameraId; when that fails the open-failed listener is told at once and the
	 * preview stays without a camera.
	 */
	public CameraPreview(Activity activity, int cameraId, LayoutMode mode, String savePath, boolean isAbsolutePath) {
		super(activity);
		mActivity = activity;
		mCameraId = cameraId;
		mLayoutMode = mode;
		mSavePath = savePath;
		mIsAbsolutePath = isAbsolutePath;
		getHolder().addCallback(this);
		try {
			// Camera.open throws RuntimeException when the camera cannot be opened. The
			// constructor then returns with mCamera null and with the sizes and orientation left
			// unset.
			mCamera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "Failed to open camera " + cameraId, e);
			mCamera = null;
			if (sOpenFailedListener != null) {
				sOpenFailedListener.openFailed();
			}
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		// Auto focus is set only when the camera lists it, since setParameters rejects an
		// unsupported mode.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		// The picture is taken at the largest size by area; the preview then follows its shape, so
		// the screen shows the frame that will be saved.
		Camera.Size pictureSize = largest(params.getSupportedPictureSizes());
		if (pictureSize != null) {
			params.setPictureSize(pictureSize.width, pictureSize.height);
		}
		mPreviewSize = previewSizeFor(params.getSupportedPreviewSizes(), pictureSize);
		if (mPreviewSize != null) {
			params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		}
		mCamera.setParameters(params);
		mDisplayOrientation = displayOrientation();
		mCamera.setDisplayOrientation(mDisplayOrientation);
	}

	public void setCameraEventListener(CameraEventListener listener) {
		mListener = listener;
	}

	public int getBackCameraId() {
		return findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/** The id of the first front camera, or -1 when there is none. */
	public int getFrontCameraId() {
		return findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	private static int findCameraId(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Cameras are scanned in id order, so the first camera facing that way wins.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	private boolean isFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/** The turn that shows the camera's picture upright on the current display rotation. */
	private int displayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int degrees = 0;
		switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front cameras are mirrored, so their turn is counted the other way. A front sensor
			// at 270 on an upright display gives (360 - 270) % 360 = 90. A back sensor at 90 with
			// the display at 90 gives (90 - 90 + 360) % 360 = 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	private static Camera.Size largest(List<Camera.Size> sizes) {
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				// Only a strictly larger area replaces the current best, so among equal areas the
				// first listed is kept; a null or empty list gives null.
				if (best == null || s.width * s.height > best.width * best.height) {
					best = s;
				}
			}
		}
		return best;
	}

	/** The largest preview size with the picture's aspect ratio, else the largest one. */
	private static Camera.Size previewSizeFor(List<Camera.Size> sizes, Camera.Size picture) {
		Camera.Size best = null;
		if (sizes != null && picture != null) {
			for (Camera.Size s : sizes) {
				// Ratios within 0.05 count as equal. For a 4000 by 3000 picture (1.333), 1440 by
				// 1080 (1.333) matches and 1920 by 1080 (1.778) does not.
				boolean sameRatio = Math.abs((float) s.width / s.height - (float) picture.width / picture.height) < 0.05f;
				if (sameRatio && (best == null || s.width * s.height > best.width * best.height)) {
					best = s;
				}
			}
		}
		// With no match, or no picture size, the largest preview size is used whatever its shape.
		return best != null ? best : largest(sizes);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(TAG, "Failed to set the preview display", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		// Stopping before starting restarts the preview on the changed surface.
		mCamera.stopPreview();
		mCamera.startPreview();
		mPreviewing = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// The camera stays open here; only stop releases it.
			mCamera.stopPreview();
		}
		mPreviewing = false;
	}

	@Override
	public void autoFocus() {
		if (mCamera == null) {
			return;
		}
		try {
			// The callback's success flag is dropped: the listener hears onAutoFocus whether focus
			// locked or not.
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					if (mListener != null) {
						mListener.onAutoFocus();
					}
				}
			});
		} catch (RuntimeException e) {
			// autoFocus throws when the preview is not running; that case is logged and the
			// listener is not called.
			Log.w(TAG, "autoFocus failed", e);
		}
	}

	public void setFlashMode(String mode) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		List<String> modes = params.getSupportedFlashModes();
		// An unsupported mode, or a camera with no flash (a null list), leaves the parameters
		// untouched.
		if (modes != null && modes.contains(mode)) {
			params.setFlashMode(mode);
			mCamera.setParameters(params);
		}
	}

	public void takePhoto() {
		if (mCamera == null) {
			reportCapture(null);
			return;
		}
		try {
			mCamera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// The millisecond part keeps two shots taken within one second from sharing a
					// title.
					String title = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
					String path = Storage.addImage(getContext(), title, data, mSavePath, isFrontCamera(), mIsAbsolutePath);
					// Taking a picture stops the preview; it is restarted when there is one to show.
					if (mCamera != null && mPreviewing) {
						mCamera.startPreview();
					}
					// Reported after the preview restart, on the thread that delivers the picture
					// callback.
					reportCapture(path);
				}
			});
		} catch (RuntimeException e) {
			Log.e(TAG, "takePicture failed", e);
			reportCapture(null);
		}
	}

	private void reportCapture(String path) {
		if (mListener == null) {
			return;
		}
		mListener.onImageSaved(path);
		// onImageSaved always comes before onBitmap; a null path gives a null bitmap without
		// touching the disk.
		mListener.onBitmap(path != null ? decodeForDisplay(path) : null, path);
	}

	private static Bitmap decodeForDisplay(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Halves the size until the longer edge fits: 4000 by 3000 gives sample 2 and a 2000 by
		// 1500 bitmap. A file that cannot be read leaves outWidth at -1, so the sample stays 1 and
		// the bitmap is null.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_DISPLAY_SIZE) {
			sample *= 2;
		}
		// Fresh options are needed, since the bounds pass left inJustDecodeBounds set.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** Releases the camera; the preview cannot be used again afterwards. */
	public void stop() {
		if (mCamera == null) {
			return;
		}
		mCamera.stopPreview();
		// Releasing frees the device, so a new preview, as when switching cameras, can open it.
		mCamera.release();
		// After this every method is a no-op, and takePhoto reports a null path.
		mCamera = null;
		mPreviewing = false;
	}
}
