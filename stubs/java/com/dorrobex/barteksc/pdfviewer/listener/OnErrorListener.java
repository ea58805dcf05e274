package com.dorrobex.barteksc.pdfviewer.listener;

/**
 * Stand-in for the vendored PDF viewer's error listener: told when a document cannot be opened.
 */
public interface OnErrorListener {
	void onError(Throwable t);
}
