package com.dorrobex.barteksc.pdfviewer.util;

/**
 * Stand-in for the vendored PDF viewer's fit policy: which side of the view a page is fitted to.
 */
public enum FitPolicy {
	/**
	 * The library's enum also has WIDTH and HEIGHT; this stub keeps only BOTH.
	 */
	BOTH
}
