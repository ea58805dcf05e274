/*
 * Measures a camera preview to the largest rectangle of the preview's shape that fits in the space
 * offered. The failure listener is set through this class because the field is static in
 * CameraPreview.
 */
package com.dorrobex.FNPhotograph;

import android.app.Activity;

/**
 * A CameraPreview that sizes itself by its LayoutMode instead of taking the size its parent
 * offers.
 */
public class ResizableCameraPreview extends CameraPreview {

	/**
	 * savePath is where captures go: with isAbsolutePath it is the file written as is, otherwise
	 * a folder or a .jpg/.png file as Storage.addImage reads it (empty means Storage.DIRECTORY).
	 */
	public ResizableCameraPreview(Activity activity, int cameraId, LayoutMode mode, boolean isAbsolutePath, String savePath) {
		super(activity, cameraId, mode, savePath, isAbsolutePath);
	}

	/**
	 * Static so that it can be set before the constructor, where the camera is opened.
	 */
	public static void setOnCameraFailedListener(OnCameraOpenFailedListener listener) {
		sOpenFailedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// A zero size, as an unspecified spec gives, skips the fit and is measured as offered.
		if (mLayoutMode == LayoutMode.FitToParent && mPreviewSize != null && width > 0 && height > 0) {
			// At 90 or 270 degrees the preview shows turned, so its width and height swap.
			boolean turned = mDisplayOrientation % 180 != 0;
			float previewWidth = turned ? mPreviewSize.height : mPreviewSize.width;
			float previewHeight = turned ? mPreviewSize.width : mPreviewSize.height;
			// The scale is uniform, so the preview fits without distortion. A 1920 by 1080 preview
			// turned 90 degrees becomes 1080 by 1920. In a 1080 by 1600 space, scale = min(1,
			// 0.833), which gives 900 by 1600.
			float scale = Math.min(width / previewWidth, height / previewHeight);
			width = Math.round(previewWidth * scale);
			height = Math.round(previewHeight * scale);
		}
		setMeasuredDimension(width, height);
	}
}
