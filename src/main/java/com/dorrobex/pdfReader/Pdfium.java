/*
 * Renders a PDF into the protected pdfView field, which a subclass must create and attach before
 * calling loadPdf. loadPdf sends paths beginning with "http" through DownLoadAsyncTask, which
 * saves the stream to the external cache directory and then calls load. Other paths are resolved
 * by ModuleUtil.getReadPath and passed straight to load. load configures pdfView from the file and
 * answers the script with show, the file path and the page count, or with an error. Its listeners
 * share the optional loading dialog through the mDialog field.
 */
package com.dorrobex.pdfReader;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorrobex.barteksc.pdfviewer.PDFView;
import com.dorrobex.barteksc.pdfviewer.listener.OnErrorListener;
import com.dorrobex.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.dorrobex.barteksc.pdfviewer.util.FitPolicy;
import com.dorrobex.barteksc.pdfviewer.util.ModuleUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Pdfium extends UZModule {

	/**
	 * Set and attached by the subclass; load dereferences it, so it must be non-null before
	 * loadPdf runs.
	 */
	protected PDFView pdfView;
	/**
	 * Dialog shown by load and cancelled by whichever of its listeners fires; a later load call
	 * overwrites the reference.
	 */
	private ProgressDialog mDialog = null;
	
	public Pdfium(UZWebView webView) {
		super(webView);
	}

	/**
	 * The index and showLoading options are read again by load, and showLoading also governs the
	 * download dialog.
	 */
	protected void loadPdf(UZModuleContext uzModuleContext) {
		String path = uzModuleContext.optString("path");
		if (path.startsWith("http")) {
			boolean showLoading = uzModuleContext.optBoolean("showLoading", true);
			String mCachePath = context().getExternalCacheDir().getAbsolutePath();
			new DownLoadAsyncTask(mCachePath, showLoading, uzModuleContext).execute(path);
		} else {
			load(uzModuleContext, ModuleUtil.getReadPath(this, path));
		}
	}
	
	/**
	 * Opens the file at the 1-based index converted to 0-based, so index 1 opens page 0, with
	 * spacing 10 and fitting on both axes. On success it answers show with the local path and
	 * nbPages; on failure it reports an error with the throwable's message.
	 */
	protected void load(final UZModuleContext uzModuleContext, final String path) {
		final boolean showLoading = uzModuleContext.optBoolean("showLoading", true);
		if (showLoading) {
			mDialog = ProgressDialog.show(context(), "", "加载中 ...");
		}
		pdfView.fromFile(new File(path))
				.defaultPage(uzModuleContext.optInt("index", 1) - 1)
				.enableAnnotationRendering(true).spacing(10)
				.pageFitPolicy(FitPolicy.BOTH)
				.onError(new OnErrorListener() {
					@Override
					public void onError(Throwable t) {
						// Cancels the dialog and then nulls it, so the dialog is cancelled at most
						// once even if both listeners fire.
						if (mDialog != null && showLoading) {
							mDialog.cancel();
							mDialog = null;
						}
						ModuleUtil.error(uzModuleContext, t.getMessage());
					}
				}).onLoad(new OnLoadCompleteListener() {
					@Override
					public void loadComplete(int nbPages) {
						if (mDialog != null && showLoading) {
							mDialog.cancel();
							mDialog = null;
						}
						HashMap<String, Object> par = new HashMap<String, Object>();
						par.put("eventType", "show");
						par.put("pdfCachePath", path);
						par.put("totalPage", nbPages);
						ModuleUtil.success(uzModuleContext, par, false);
					}
				}).load();
	}

	/**
	 * showLoading only decides whether the progress dialog is shown.
	 */
	public class DownLoadAsyncTask extends AsyncTask<String, Integer, String> {
		private String cacheDir;
		private boolean showLoading;
		private UZModuleContext uzContext;
		private ProgressDialog mDialog;

		public DownLoadAsyncTask(String cacheDir, boolean showLoading,
				UZModuleContext uzModuleContext) {
			this.cacheDir = cacheDir;
			this.showLoading = showLoading;
			this.uzContext = uzModuleContext;
		}

		@Override
		protected void onPreExecute() {
			if (showLoading) {
				mDialog = ProgressDialog.show(context(), "", "加载中 ...");
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if(mDialog != null){
				mDialog.cancel();
			}
			// A failed download is reported as a loadFail event through success, not as an error.
			if (TextUtils.isEmpty(result)) {
				JSONObject jObject = new JSONObject();
				try {
					jObject.put("eventType", "loadFail");
					uzContext.success(jObject, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// load runs on the UI thread with the downloaded path and may show its own dialog
				// after this one closes.
				load(uzContext, result);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String filePath = null;
			if (params == null && TextUtils.isEmpty(params[0])) {
				return filePath;
			}
			String urlPath = params[0];
			// Each download is named from the current milliseconds, so remote files are not reused
			// between calls and every call adds a file to the cache.
			File cacheFile = new File(cacheDir, System.currentTimeMillis() + "_apicloud.pdf");
			if (cacheFile.exists()) {
				filePath = cacheFile.getAbsolutePath();
			} else {
				try {
					URL url = new URL(urlPath);
					URLConnection connection = url.openConnection();
					InputStream input = connection.getInputStream();
					FileUtils.copy(input, cacheFile);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return filePath;
				} catch (IOException e) {
					e.printStackTrace();
					return filePath;
				}
				filePath = cacheFile.getAbsolutePath();
			}
			return filePath;
		}
	}
}
