/*
 * Lets a caller request focus without knowing which preview class it holds.
 */
package com.dorrobex.FNPhotograph;

/**
 * A camera view that can be asked to focus; CameraPreview is the one this module builds.
 */
public interface CameraView {
	void autoFocus();
}
