package com.dorrobex.barteksc.pdfviewer.listener;

/**
 * Stand-in for the vendored PDF viewer's load listener: told the page count once a document is
 * open.
 */
public interface OnLoadCompleteListener {
	void loadComplete(int nbPages);
}
