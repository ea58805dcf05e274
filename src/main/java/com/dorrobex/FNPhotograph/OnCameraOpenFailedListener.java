/*
 * Called from CameraPreview's constructor when Camera.open throws for the requested camera.
 */
package com.dorrobex.FNPhotograph;

public interface OnCameraOpenFailedListener {
	void openFailed();
}
