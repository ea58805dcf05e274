package com.dorrobex.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.dorrobex.barteksc.pdfviewer.listener.OnErrorListener;
import com.dorrobex.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.dorrobex.barteksc.pdfviewer.util.FitPolicy;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;

/**
 * Stand-in for the vendored PDF viewer view (a native renderer that no served package runs here).
 * fromFile(...).load() opens the file with pdfbox off the main thread and tells the listeners on
 * the main thread: the page count, or the error for a file that is no PDF. Pages are not drawn.
 */
public class PDFView extends View {
	public PDFView(Context context, AttributeSet set) {
		super(context, set);
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	/**
	 * The load options for one file; load() opens it. Page, annotation, spacing and fit options
	 * only shape how pages are drawn, which the stand-in does not do, so they are taken and left.
	 */
	public class Configurator {
		private final File file;
		private OnErrorListener onErrorListener;
		private OnLoadCompleteListener onLoadCompleteListener;

		private Configurator(File file) {
			this.file = file;
		}

		/**
		 * Unlike AndroidPdfViewer, where defaultPage sets the page shown first and spacing the gap
		 * between pages, this setter and the next three change nothing here.
		 */
		public Configurator defaultPage(int defaultPage) {
			return this;
		}

		public Configurator enableAnnotationRendering(boolean annotationRendering) {
			return this;
		}

		public Configurator spacing(int spacing) {
			return this;
		}

		public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
			return this;
		}

		public Configurator onError(OnErrorListener onErrorListener) {
			this.onErrorListener = onErrorListener;
			return this;
		}

		public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
			this.onLoadCompleteListener = onLoadCompleteListener;
			return this;
		}

		public void load() {
			final Handler main = new Handler(Looper.getMainLooper());
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						PDDocument document = Loader.loadPDF(file);
						final int count = document.getNumberOfPages();
						document.close();
						main.post(new Runnable() {
							@Override
							public void run() {
								if (onLoadCompleteListener != null) {
									onLoadCompleteListener.loadComplete(count);
								}
							}
						});
					} catch (final Throwable t) {
						main.post(new Runnable() {
							@Override
							public void run() {
								if (onErrorListener != null) {
									onErrorListener.onError(t);
								}
							}
						});
					}
				}
			}).start();
		}
	}
}
