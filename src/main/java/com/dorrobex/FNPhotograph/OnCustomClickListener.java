/*
 * Tap callbacks that carry the touch point's x and y.
 */
package com.dorrobex.FNPhotograph;

public interface OnCustomClickListener {
	void onClick(int x, int y);

	void onDoubleClick(int x, int y);
}
