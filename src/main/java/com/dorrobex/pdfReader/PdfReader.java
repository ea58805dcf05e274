/*
 * Exposes script-callable PDF operations that either open a document in a separate
 * DocumentActivity or insert a viewer into the current window. Paths beginning with "http" go
 * through DownLoadAsyncTask, which caches each download under an MD5-derived name in the external
 * cache directory. Other paths are resolved by FileUtils, and asset files are first copied into
 * that directory. The embedded path keeps a MuPDFCore and a ReaderView in fields, so openView
 * refuses a second call until closeView clears them. The openPdfView pair instead uses the
 * inherited PDFView and loadPdf, and clearCache removes files from the cache directory.
 */
package com.dorrobex.pdfReader;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorrobex.barteksc.pdfviewer.PDFView;
import com.dorrobex.barteksc.pdfviewer.util.ModuleUtil;
import com.picc.cn.pdfui.BtnConfig;
import com.picc.cn.pdfui.DocumentActivity;
import com.picc.cn.pdfui.MuPDFCore;
import com.picc.cn.pdfui.PageAdapter;
import com.picc.cn.pdfui.ReaderView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfReader extends Pdfium {
	protected String title;
	/**
	 * Page count of the document last opened by insertReaderView; callers read it right afterwards
	 * and report it as totalPage.
	 */
	protected int pageCount = 0;
	/**
	 * Left and top margins in pixels for the embedded ReaderView. They are set from the rect
	 * option of openView and kept unchanged when rect is absent.
	 */
	private int x, y;
	/**
	 * Width and height start as the value parseCssPixel gives for "auto" and are replaced only
	 * when openView supplies a rect.
	 */
	private int w = UZUtility.parseCssPixel("auto");
	private int h = UZUtility.parseCssPixel("auto");

	/**
	 * Key used to read back-button options from the call parameters and to pass them to
	 * DocumentActivity as an intent extra.
	 */
	public final static String BACK_BTN_TAG = "backBtn";
	/**
	 * External cache directory path, refreshed by open and openView whenever the path is
	 * non-empty; downloads and copied assets are written here.
	 */
	private String mCachePath;


	/**
	 * Frame name and fixed flag used when inserting the ReaderView; an empty fixedOn inserts it
	 * into the current window without a frame.
	 */
	private String fixedOn = "";
	private boolean fixed = true;

	/**
	 * Non-null only between insertReaderView and closeView; openView checks mMupdfView to tell
	 * whether a view is already open.
	 */
	private MuPDFCore core;
	private ReaderView mMupdfView;
	/**
	 * Back-button settings for the activity viewer. They are reset to null on each open call, so
	 * an earlier call's button does not carry over.
	 */
	private BtnConfig mBackBtnConfig;

	public PdfReader(UZWebView webView) {
		super(webView);
	}

	/**
	 * Shows the document in DocumentActivity. The index option is 1-based and defaults to 1, and
	 * viewPdf converts it to 0-based. An empty path does nothing and sends no callback.
	 */
	public void jsmethod_open(final UZModuleContext uzContext) {
		final String path = uzContext.optString("path");
		final int page = uzContext.optInt("index", 1);
		mBackBtnConfig = null;
		if (!uzContext.isNull(BACK_BTN_TAG)) {
			mBackBtnConfig = new BtnConfig(uzContext);
		}
		if (!TextUtils.isEmpty(path)) {
			mCachePath = context().getExternalCacheDir().getAbsolutePath();
			// Remote documents are fetched off the UI thread. With isOpenView false, the task
			// launches the activity and answers show when it finishes.
			if (path.startsWith("http")) {
				new DownLoadAsyncTask(mCachePath, false, uzContext, page)
						.execute(path);
			} else {

				// Local path resolution and asset copying run on a new thread. If getRealPath
				// returns null, no activity starts and no callback is sent.
				new Thread(new Runnable() {

					@Override
					public void run() {
						FileUtils.FileInfo fileInfo = FileUtils.getRealPath(context(), uzContext, path);
						if (fileInfo != null) {
							if (fileInfo.isAsset) {
                                // Assets live inside the package, so they are copied to the cache
                                // under the MD5 of their asset path and the copy is viewed. The
                                // same asset always maps to the same cache name.
                                FileUtils.copyToSdcard(context(), fileInfo.filePath, mCachePath, md5(fileInfo.filePath));
                                viewPdf(new File(mCachePath, md5(fileInfo.filePath)), page, mBackBtnConfig);
							} else {
                                viewPdf(new File(fileInfo.filePath), page, mBackBtnConfig);
							}
							// Show is sent once the activity start has been requested, not after
							// the document has rendered.
							JSONObject jObject = new JSONObject();
							try {
								jObject.put("eventType", "show");
                                uzContext.success(jObject, false);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		}
	}

    public void viewPdf(final File file, final int page, BtnConfig backConfig) {
		Intent intent = new Intent(this.context(), DocumentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setAction("android.intent.action.VIEW");
		Log.i("debug__", "scheme: " + UZUtility.getUriForFile(context(), file).getScheme());
		intent.setData(Uri.fromFile(file));
		intent.putExtra("page", page - 1);
		intent.putExtra(BACK_BTN_TAG, backConfig);
		startActivity(intent);
	}

	private static Uri forceGetFileUri(File shareFile) {
		Uri fileUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			fileUri = Uri.parse("file://" + shareFile.getAbsolutePath());
			try {
				Method rMethod = StrictMode.class.getDeclaredMethod(
						"disableDeathOnFileUriExposure");
				rMethod.invoke(null);
			} catch (Exception e) {
				Log.e("Share", Log.getStackTraceString(e));
			}
		} else {
			fileUri = Uri.parse("file://" + shareFile.getAbsolutePath());
		}
		return fileUri;
	}

	/**
	 * Embeds a MuPDFCore-backed ReaderView at the given rect and answers show with pdfCachePath
	 * and totalPage. Only one view may exist at a time: a second call reports "open already" until
	 * closeView runs.
	 */
	public void jsmethod_openView(UZModuleContext uzContext) {
		if (mMupdfView != null) {
			ModuleUtil.error(uzContext, "open already");
			return;
		}

		String path = uzContext.optString("path");
		int page = uzContext.optInt("index", 1);

		// Without rect, the previous x, y, w and h are reused, so the auto defaults apply only
		// until a rect is first given.
		JSONObject rectObj = uzContext.optJSONObject("rect");
		if (rectObj != null) {
			x = rectObj.optInt("x");
			y = rectObj.optInt("y");

			w = UZUtility.parseCssPixel(rectObj.optString("w", "auto"));
			h = UZUtility.parseCssPixel(rectObj.optString("h", "auto"));
		}
		fixedOn = uzContext.optString("fixedOn");
		// Fixed defaults to true here, whereas openPdfView passes no default.
		fixed = uzContext.optBoolean("fixed", true);
		if (!TextUtils.isEmpty(path)) {
			mCachePath = context().getExternalCacheDir().getAbsolutePath();
			if (path.startsWith("http")) {
				new DownLoadAsyncTask(mCachePath, true, uzContext, page)
						.execute(path);
			} else {
				// Unlike open, this branch resolves, copies and inserts synchronously on the
				// calling thread. A null FileInfo leaves the call unanswered.
				FileUtils.FileInfo fileInfo = FileUtils.getRealPath(context(), uzContext, path);
				if (fileInfo != null) {
					if (fileInfo.isAsset) {
						String copyPath = FileUtils.copyToSdcard(context(), fileInfo.filePath, mCachePath, md5(fileInfo.filePath));
						insertReaderView(uzContext, Uri.fromFile(new File(copyPath)), page);
						// For local files pdfCachePath reports the cache directory, while the
						// download path reports the downloaded file's own path.
						callback(uzContext, mCachePath, pageCount);
					} else {
						insertReaderView(uzContext, Uri.fromFile(new File(fileInfo.filePath)), page);
						callback(uzContext, mCachePath, pageCount);
					}
				}
			}
		}
	}

	/**
	 * Builds the core from the URI's path, sizes the ReaderView with w and h, and positions it
	 * through margins from x and y. Each page change is pushed to the script as {index: page}. It
	 * sets pageCount before returning so that callers can report it.
	 */
	public void insertReaderView(final UZModuleContext uzModuleContext,
								 Uri uri, int page) {
		final String path = uri.getPath();
		core = new MuPDFCore(path);
		pageCount = core.countPages();
		mMupdfView = new ReaderView(context());
		mMupdfView.setAdapter(new PageAdapter(PdfReader.this.context(), core));
		mMupdfView.setBackgroundColor(0XFF444444);
		RelativeLayout.LayoutParams pdfParam = new RelativeLayout.LayoutParams(w, h);
		mMupdfView.setLayoutParams(pdfParam);
		mMupdfView.setOnPageChangeListener(new ReaderView.OnPageChangeListener() {
			@Override
			public void onPageChange(int page) {
				HashMap<String, Object> par = new HashMap<String, Object>();
				par.put("index", page);
				ModuleUtil.success(uzModuleContext, par, false);
			}
		});
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(w, h);
		param.topMargin = y;
		param.leftMargin = x;
		// A non-empty fixedOn inserts the view into that named frame with the fixed flag;
		// otherwise it goes into the current window.
		if (fixedOn != null && !TextUtils.equals("", fixedOn)) {
			insertViewToCurWindow(mMupdfView, param, fixedOn, fixed);
		} else {
			insertViewToCurWindow(mMupdfView, param);
		}

		// Converts the 1-based index to 0-based; prePage then clamps it.
		prePage(page - 1);
	}

	/**
	 * Clamps the 0-based page to the range 0 to countPages-1 and then displays it. For example,
	 * index 0 shows page 0, and index 99 on a 10-page file shows page 9. A zero-page document
	 * clamps to -1.
	 */
	private void prePage(int page) {
		if (page < 0) {
			page = 0;
		}
		if (page > core.countPages() - 1) {
			page = core.countPages() - 1;
		}
		mMupdfView.setDisplayedViewIndex(page);
		mMupdfView.resetupChildren();
	}

	/**
	 * Hide and show only toggle visibility: the view and its core stay allocated. Both calls do
	 * nothing before openView.
	 */
	public void jsmethod_hideView(UZModuleContext uzContext) {
		if (mMupdfView != null)
			mMupdfView.setVisibility(View.GONE);
	}

	public void jsmethod_showView(UZModuleContext uzContext) {
		if (mMupdfView != null)
			mMupdfView.setVisibility(View.VISIBLE);
	}

	/**
	 * Clearing the field lets openView be called again; the document core is released.
	 */
	public void jsmethod_closeView(UZModuleContext uzContext) {
		if (mMupdfView != null) {
			removeViewFromCurWindow(mMupdfView);
			mMupdfView = null;
			core.onDestroy();
			core = null;
		}
	}

	/**
	 * Embeds the inherited PDFView, removing any earlier instance first so that repeated calls
	 * replace the view instead of stacking views. The rect values here are locals reset to 0 and
	 * auto on every call, and they leave the ReaderView fields untouched.
	 */
	public void jsmethod_openPdfView(UZModuleContext uzModuleContext) {
		if (pdfView != null) {
			removeViewFromCurWindow(pdfView);
		}
		pdfView = new PDFView(context(), null);
		int x = 0, y = 0;
		int w = UZUtility.parseCssPixel("auto");
		int h = UZUtility.parseCssPixel("auto");
		JSONObject rect = uzModuleContext.optJSONObject("rect");
		if (rect != null) {
			x = rect.optInt("x", 0);
			y = rect.optInt("y", 0);
			w = UZUtility.parseCssPixel(rect.optString("w", "auto"));
			h = UZUtility.parseCssPixel(rect.optString("h", "auto"));
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		String frameName = uzModuleContext.optString("fixedOn");
		// No default is passed for fixed here, unlike openView's default of true.
		boolean fixed = uzModuleContext.optBoolean("fixed");
		if (frameName != null && !TextUtils.equals("", frameName)) {
			insertViewToCurWindow(pdfView, layoutParams, frameName, fixed);
		} else {
			insertViewToCurWindow(pdfView, layoutParams);
		}
		// pdfView must already exist here, because load calls pdfView.fromFile on it.
		loadPdf(uzModuleContext);
	}

	/**
	 * Removes and drops the PDFView so that a later openPdfView creates a fresh one. No callback
	 * is sent.
	 */
	public void jsmethod_closePdfView(UZModuleContext uzModuleContext) {
		if (pdfView != null) {
			removeViewFromCurWindow(pdfView);
			pdfView = null;
		}
	}

	public void jsmethod_clearCache(UZModuleContext uzContext) {
		clearCache();
	}

	/**
	 * Downloads a remote PDF into cacheDir, naming it with the MD5 of the URL plus ".pdf", so a
	 * URL seen before is served from the cache without a connection. isOpenView chooses the
	 * embedded ReaderView path instead of the activity.
	 */
	public class DownLoadAsyncTask extends AsyncTask<String, Integer, String> {
		private String cacheDir;
		private boolean isOpenView;
		private UZModuleContext uzContext;
		private ProgressDialog mDialog;
		/**
		 * 1-based index passed on to viewPdf or insertReaderView.
		 */
		private int page = 1;

		public DownLoadAsyncTask(String cacheDir, boolean isOpenView,
				UZModuleContext uzModuleContext, int page) {
			this.cacheDir = cacheDir;
			this.isOpenView = isOpenView;
			this.uzContext = uzModuleContext;
			this.page = page;
		}

		@Override
		protected void onPreExecute() {
			// Modal loading dialog shown on the UI thread before the download; onPostExecute
			// cancels it whatever the outcome.
			mDialog = ProgressDialog.show(context(), "", "加载中 ...");
		}

		@Override
		protected void onPostExecute(String result) {
			if (mDialog != null) {
				mDialog.cancel();
			}
			// A null or empty result means the download failed. The script gets loadFail through
			// success, not through an error callback.
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(context(), "加载失败",
						Toast.LENGTH_LONG).show();
				JSONObject jObject = new JSONObject();
				try {
					jObject.put("eventType", "loadFail");
					uzContext.success(jObject, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				File pdfFile = new File(result);
				if (pdfFile.exists() && !isOpenView) {
					viewPdf(pdfFile, page, mBackBtnConfig);
					// Answers show, as open of a local file does.
					try {
						uzContext.success(new JSONObject().put("eventType", "show"), false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (pdfFile.exists() && isOpenView) {
					insertReaderView(uzContext, Uri.fromFile(pdfFile), page);
					// Here pdfCachePath is the downloaded file's own path.
					callback(uzContext, pdfFile.getAbsolutePath(), pageCount);
				} else {
					Toast.makeText(context(), "文件不存在",
							Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String filePath = null;
			if (params == null && TextUtils.isEmpty(params[0])) {
				return filePath;
			}
			String urlPath = params[0];
			// The cache key is the MD5 hex of the full URL string, so URLs that differ only in
			// their query get separate files.
			File cacheFile = new File(cacheDir, md5(params[0]) + ".pdf");
			if (cacheFile.exists()) {
				filePath = cacheFile.getAbsolutePath();
			} else {
				try {
					URL url = new URL(urlPath);
					URLConnection connection = url.openConnection();
					InputStream input = connection.getInputStream();
					// Writes the stream into cacheFile. Any MalformedURLException or IOException
					// makes the task return null, which onPostExecute reports as loadFail.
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

	/**
	 * Sends the show event with pdfCachePath and totalPage; totalPage is the pageCount value most
	 * recently set by insertReaderView.
	 */
	public void callback(final UZModuleContext uzContext, String cachePath, int totalPage) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("eventType", "show");
			ret.put("pdfCachePath", cachePath);
			ret.put("totalPage", totalPage);
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the lowercase 32-character hex MD5 of the string's UTF-8 bytes, used as a cache file
	 * name. Returns null for null or empty input, or when MD5 or UTF-8 is unavailable.
	 */
	public static String md5(String string) {
		if (TextUtils.isEmpty(string)) {
			return null;
		}
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Pads bytes below 0x10 with a zero so that each byte gives two digits; for example,
			// 0x0A becomes "0a" instead of "a".
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Calls delete on each entry listed directly in the external cache directory, including
	 * downloads and copied assets, and ignores the results.
	 */
	public void clearCache() {
		String cachePath = context().getExternalCacheDir().getAbsolutePath();
		File cacheDir = new File(cachePath);
		int size = cacheDir.listFiles().length;
		File[] fileList = cacheDir.listFiles();
		for (int i = 0; i < size; i++) {
			fileList[i].delete();
		}
	}
}
