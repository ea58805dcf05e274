/*
 * A plain holder that FocusRender reads. Fields left unset keep Java's null or zero.
 */
package com.dorrobex.FNPhotograph;

/**
 * How FocusRender draws its focus box: a stroked square in color, or the image at focusPath,
 * shrinking from focusBoxMaxSize to focusBoxMinSize (pixels).
 */
public class FocusBoxParams {
	public String color;
	public String focusPath;
	public int focusBoxMaxSize;
	public int focusBoxMinSize;
	public int strokeWidth;
}
