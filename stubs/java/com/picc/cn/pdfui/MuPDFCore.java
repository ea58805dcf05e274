package com.picc.cn.pdfui;

import android.util.Log;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;

/**
 * Stand-in for the vendored MuPDF document core (a native renderer that no served package runs
 * here): opens the file with pdfbox and counts its pages. A file that cannot be opened has no
 * pages.
 */
public class MuPDFCore {
	private int pageCount;

	public MuPDFCore(String path) {
		try {
			PDDocument document = Loader.loadPDF(new File(path));
			pageCount = document.getNumberOfPages();
			document.close();
		} catch (Exception e) {
			Log.e("MuPDFCore", "cannot open " + path, e);
		}
	}

	public int countPages() {
		return pageCount;
	}

	/**
	 * Releases the document. This stand-in closed it once its pages were counted, so nothing is
	 * left to free.
	 */
	public void onDestroy() {
	}
}
