/*
 * Drives PdfReader's script-facing methods with UZModuleContext objects whose callback appends
 * every answer to the shared answers list, then idles the main looper until the expected count
 * arrives. setUp builds a fresh activity, UZWebView and module for each test and clears the list,
 * so answer numbers count from 1 within a test. PDFs of a chosen page count are written with
 * pdfbox. Remote paths come from loopback servers: one serves a file and counts hits, the other
 * cuts the transfer short. Started activities are read back through Robolectric's shadow to check
 * their intents.
 */
package com.dorrobex.pdfReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dorrobex.barteksc.pdfviewer.PDFView;
import com.picc.cn.pdfui.DocumentActivity;
import com.picc.cn.pdfui.ReaderView;
import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Jobs 6 to 9 through PdfReader, called as the engine calls it, on PDFs made with pdfbox; then the
 * rules they rest on: cache names by MD5, prePage's clamping and path resolution.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
	/**
	 * Static so that the static helpers pdf, ctx and nextStarted can reach them; setUp replaces
	 * all three before every test.
	 */
	static Activity activity;
	static UZWebView webView;
	static PdfReader module;
	/** Every answer as {ret, err}, in the order given. */
	static final List<JSONObject[]> answers = Collections.synchronizedList(new ArrayList<JSONObject[]>());
	/**
	 * Set only by serve; tearDown stops it with no delay so the next test starts without a running
	 * server.
	 */
	HttpServer server;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new UZWebView(activity);
		activity.setContentView(webView);
		module = new PdfReader(webView);
		answers.clear();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Writes blank default pages, so the totalPage values in answers can be checked against the
	 * count given here.
	 */
	static File pdf(String name, int pages) throws Exception {
		File file = new File(activity.getFilesDir(), name);
		PDDocument document = new PDDocument();
		for (int i = 0; i < pages; i++) {
			document.addPage(new PDPage());
		}
		document.save(file);
		document.close();
		return file;
	}

	static UZModuleContext ctx(String json) throws Exception {
		// Each answer is stored as {ret, err}, and the delete flag is ignored.
		return new UZModuleContext(webView, new JSONObject(json), new UZModuleContext.Callback() {
			@Override
			public void onAnswer(JSONObject ret, JSONObject err, boolean delete) {
				answers.add(new JSONObject[] {ret, err});
			}
		});
	}

	/** Runs the main looper until there are n answers, waiting for background threads (bounded). */
	static JSONObject[] await(int n) throws Exception {
		// At most 500 rounds of idling plus a 10 ms sleep, about 5 s, before the count assertion
		// fails. Returns the n-th answer, counted from 1.
		for (int i = 0; i < 500 && answers.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(n, answers.size());
		return answers.get(n - 1);
	}

	/** A loopback server: /doc.pdf serves the file and counts the requests, anything else is 404. */
	String serve(final File file, final AtomicInteger hits) throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reports for the returned base
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/doc.pdf") ? Files.readAllBytes(file.toPath()) : null;
			if (body != null) {
				hits.incrementAndGet();
			}
			// A length of -1 tells HttpServer to send no body, which is used for the 404.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A loopback server that sends the start of a longer PDF, then resets the connection. */
	static String serveBroken() throws Exception {
		// Backlog 1 and a single accept, so this server handles exactly one connection and then
		// closes.
		final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket listening = socket; Socket s = listening.accept()) {
				// Content-Length promises 1000 bytes but only the short start is sent, so the
				// client is left waiting on a truncated body.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n%PDF-1.4\n".getBytes());
				Thread.sleep(300);
				// SO_LINGER with a timeout of 0 makes the close at the end of the try block send a
				// reset instead of a normal end of stream, so the client gets a read error rather
				// than a short file.
				s.setSoLinger(true, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/broken.pdf";
	}

	static Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Down and up events 50 ms apart at the same y coordinate. As the tests show, a right-to-left
	 * swipe (fromX greater than toX) moves forward and a left-to-right swipe moves back.
	 */
	static void swipe(View view, float fromX, float toX) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void openLocalFileStartsDocumentActivity() throws Exception {
		File file = pdf("local.pdf", 3);
		// index 2 arrives as the page extra 1, so the one-based index becomes a zero-based page;
		// index 3 below gives 2.
		module.jsmethod_open(ctx("{path:'" + file + "', index:2, backBtn:{title:'Back'}}"));
		assertEquals("show", await(1)[0].getString("eventType"));
		Intent intent = nextStarted();
		assertEquals(DocumentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("page", -9));
		assertEquals(file.getAbsolutePath(), intent.getData().getPath());

		// Opens the reader itself: the root's first child is the ReaderView, and clicking the
		// second child finishes the activity.
		DocumentActivity reader = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
		FrameLayout root = (FrameLayout) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(root.getChildAt(0) instanceof ReaderView);
		root.getChildAt(1).performClick();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void openUrlDownloadsOnceAndReportsLoadFail() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		String base = serve(pdf("remote.pdf", 2), hits);
		// The cache file is named from the MD5 of the full URL plus ".pdf", inside the external
		// cache folder.
		File cached = new File(activity.getExternalCacheDir(), PdfReader.md5(base + "/doc.pdf") + ".pdf");

		module.jsmethod_open(ctx("{path:'" + base + "/doc.pdf', index:3}"));
		assertEquals("show", await(1)[0].getString("eventType"));
		Intent intent = nextStarted();
		assertEquals(2, intent.getIntExtra("page", -9));
		assertEquals(cached.getAbsolutePath(), intent.getData().getPath());

		// A second open of the same URL reuses the cached file, which the single server hit
		// proves.
		module.jsmethod_open(ctx("{path:'" + base + "/doc.pdf'}"));
		assertEquals("show", await(2)[0].getString("eventType"));
		assertEquals(cached.getAbsolutePath(), nextStarted().getData().getPath());
		assertEquals(1, hits.get());

		// A 404 answers loadFail and starts no activity.
		module.jsmethod_open(ctx("{path:'" + base + "/missing.pdf'}"));
		assertEquals("loadFail", await(3)[0].getString("eventType"));
		assertNull(nextStarted());

		// A download cut off midway answers loadFail and leaves nothing for the cache to reuse.
		String broken = serveBroken();
		module.jsmethod_open(ctx("{path:'" + broken + "'}"));
		assertEquals("loadFail", await(4)[0].getString("eventType"));
		assertFalse(new File(activity.getExternalCacheDir(), PdfReader.md5(broken) + ".pdf").exists());
	}

	@Test
	public void openViewEmbedsReaderViewAndReportsPages() throws Exception {
		File file = pdf("view.pdf", 4);
		module.jsmethod_openView(ctx("{path:'" + file + "', index:2, rect:{x:5, y:6, w:200, h:300}}"));
		JSONObject show = await(1)[0];
		assertEquals("show", show.getString("eventType"));
		// For openView the reported pdfCachePath is the external cache folder even for a local
		// file, whereas openPdfView below reports the file's own path.
		assertEquals(activity.getExternalCacheDir().getAbsolutePath(), show.getString("pdfCachePath"));
		assertEquals(4, show.getInt("totalPage"));
		View view = webView.getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// The rect's x, y and w become leftMargin, topMargin and width.
		assertEquals(5, params.leftMargin);
		assertEquals(6, params.topMargin);
		assertEquals(200, params.width);

		// The one-based index 2 opens zero-based page 1, so a forward swipe reports index 2,
		// because answers carry zero-based indexes.
		swipe(view, 300, 20);
		assertEquals(2, await(2)[0].getInt("index"));

		// A second openView while one is open answers through err with "open already" and adds no
		// second view.
		module.jsmethod_openView(ctx("{path:'" + file + "'}"));
		assertEquals("open already", await(3)[1].getString("msg"));
		assertEquals(1, webView.getChildCount());

		module.jsmethod_hideView(ctx("{}"));
		assertEquals(View.GONE, view.getVisibility());
		module.jsmethod_showView(ctx("{}"));
		assertEquals(View.VISIBLE, view.getVisibility());
		module.jsmethod_closeView(ctx("{}"));
		assertEquals(0, webView.getChildCount());

		// fixedOn names a frame registered on the web view, so the ReaderView is placed in that
		// frame instead of the web view.
		FrameLayout frame = new FrameLayout(activity);
		webView.addFrame("side", frame);
		module.jsmethod_openView(ctx("{path:'" + file + "', fixedOn:'side'}"));
		assertEquals(4, await(4)[0].getInt("totalPage"));
		assertTrue(frame.getChildAt(0) instanceof ReaderView);
	}

	@Test
	public void openPdfViewReportsPagesOrError() throws Exception {
		File file = pdf("embedded.pdf", 5);
		// openPdfView embeds a PDFView directly in the web view.
		module.jsmethod_openPdfView(ctx("{path:'" + file + "', showLoading:false}"));
		JSONObject show = await(1)[0];
		assertEquals("show", show.getString("eventType"));
		assertEquals(file.getAbsolutePath(), show.getString("pdfCachePath"));
		assertEquals(5, show.getInt("totalPage"));
		assertTrue(webView.getChildAt(0) instanceof PDFView);

		File text = new File(activity.getFilesDir(), "text.pdf");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("no pdf here".getBytes());
		}
		// A file that is not a PDF answers through err with a message and no eventType, and the
		// web view still has exactly one child.
		module.jsmethod_openPdfView(ctx("{path:'" + text + "'}"));
		JSONObject[] error = await(2);
		assertNull(error[0].opt("eventType"));
		assertNotNull(error[1].getString("msg"));
		assertEquals(1, webView.getChildCount());

		module.jsmethod_closePdfView(ctx("{}"));
		assertEquals(0, webView.getChildCount());
	}

	@Test
	public void openPdfViewDownloadsHttpPath() throws Exception {
		String base = serve(pdf("remote.pdf", 3), new AtomicInteger());
		module.jsmethod_openPdfView(ctx("{path:'" + base + "/doc.pdf'}"));
		JSONObject show = await(1)[0];
		assertEquals(3, show.getInt("totalPage"));
		// A downloaded file is placed directly in the external cache folder.
		assertEquals(activity.getExternalCacheDir(), new File(show.getString("pdfCachePath")).getParentFile());
	}

	@Test
	public void clearCacheEmptiesCacheFolder() throws Exception {
		File dir = activity.getExternalCacheDir();
		// clearCache deletes every file in the folder, including the one without a .pdf ending.
		assertTrue(new File(dir, "a.pdf").createNewFile());
		assertTrue(new File(dir, "b").createNewFile());
		module.jsmethod_clearCache(ctx("{}"));
		assertEquals(0, dir.listFiles().length);
		assertFalse(new File(dir, "a.pdf").exists());
	}

	@Test
	public void md5Names() {
		// Names are 32-digit lowercase hex, as the digest of "abc" shows.
		assertNull(PdfReader.md5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", PdfReader.md5("abc"));
	}

	@Test
	public void prePageClampsIndex() throws Exception {
		File file = pdf("clamp.pdf", 3);
		// index 15 on a 3-page file clamps to the last page, zero-based 2, so a forward swipe
		// gives no answer and a backward swipe gives 1.
		module.jsmethod_openView(ctx("{path:'" + file + "', index:15}"));
		await(1);
		swipe(webView.getChildAt(0), 300, 20);
		assertEquals(1, answers.size());
		swipe(webView.getChildAt(0), 20, 300);
		assertEquals(1, await(2)[0].getInt("index"));

		module.jsmethod_closeView(ctx("{}"));
		// index -4 clamps to the first page, so a backward swipe gives no answer and a forward
		// swipe gives 1.
		module.jsmethod_openView(ctx("{path:'" + file + "', index:-4}"));
		await(3);
		swipe(webView.getChildAt(0), 20, 300);
		assertEquals(3, answers.size());
		swipe(webView.getChildAt(0), 300, 20);
		assertEquals(1, await(4)[0].getInt("index"));
	}

	@Test
	public void realPathForms() throws Exception {
		File file = pdf("forms.pdf", 1);
		File cached = new File(activity.getExternalCacheDir(), "c.pdf");
		assertTrue(cached.createNewFile());
		assertEquals(file.getAbsolutePath(), FileUtils.getRealPath(activity, ctx("{}"), "file://" + file).filePath);
		FileUtils.FileInfo info = FileUtils.getRealPath(activity, ctx("{}"), "cache://c.pdf");
		assertEquals(cached.getAbsolutePath(), info.filePath);
		assertFalse(info.isAsset);
		assertNull(FileUtils.getRealPath(activity, ctx("{}"), "widget://none.pdf"));
		assertNull(FileUtils.getRealPath(activity, ctx("{}"), file + ".missing"));
	}
}
