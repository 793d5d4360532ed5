/*
 * Runs the net library's NetRequest and FileRequest against a real HTTP server on a loopback port
 * and checks what reaches their listeners. Each test registers handlers on the server, starts a
 * request, then idles the main looper until the recording listener has been called. Recorder and
 * FileRecorder store whatever their callbacks receive, and the assertions read those fields
 * afterwards. The server is created before each test and stopped after it, so handlers never carry
 * over between tests.
 */
package com.zenlanix.clibandroid.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** J31: the net library's requests against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class J31NetLibraryTest {

	private HttpServer server;
	private String base;
	private Context context;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound,
		// so no fixed port can already be taken.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns 0 or -1; ISO-8859-1 maps each byte to one char, so the string
		// length equals the byte count, which the upload test relies on.
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		// For the JDK server a length of -1 means no body, while 0 would mean a chunked body of
		// any length, so an empty answer is sent as -1.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Runs the main looper until the condition holds, as the app's main thread would. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after ten seconds; the final assertion then fails with timed out instead of
		// hanging the run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Idling runs the tasks posted to the main looper, so callbacks posted there get
			// delivered; the short sleep lets the background request progress between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Records what NetRequest hands its listener. */
	private static class Recorder implements OnNetResponse {
		JsonObject json;
		NetError error;
		String content;
		Object tag;
		int calls;

		@Override
		public void onResponseCompleted(JsonObject jObject, Object tag) {
			this.json = jObject;
			this.tag = tag;
			calls++;
		}

		@Override
		public void onResponseFailed(NetError netError, String content, Object tag) {
			this.error = netError;
			this.content = content;
			this.tag = tag;
			calls++;
		}
	}

	/**
	 * parameters are name and value pairs in turn, so an odd count would index past the end; the
	 * tag is built from the URL so each test can check it comes back unchanged.
	 */
	private Recorder load(String url, NetMethod method, String... parameters) throws InterruptedException {
		Recorder recorder = new Recorder();
		NetRequest request = new NetRequest(context);
		request.setRequestUrl(url);
		// With no method set, the request uses the library's default, which the first test shows
		// to be GET.
		if (method != null)
			request.setRequestMethod(method);
		for (int i = 0; i < parameters.length; i += 2)
			request.addParameter(parameters[i], parameters[i + 1]);
		request.setTag("tag-" + url);
		request.setOnNetResponseListener(recorder);
		request.load();
		waitFor(() -> recorder.calls > 0);
		return recorder;
	}

	@Test
	public void getAndPostReachTheListenerWithTheirJsonAndTag() throws Exception {
		handle("/echo", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String body = read(exchange.getRequestBody());
			answer(exchange, 200, "{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\""
					+ query + "\",\"body\":\"" + body + "\"}");
		});

		Recorder get = load(base + "/echo?q=dakar", null);
		assertNull(get.error);
		assertEquals("GET", get.json.get("method").getAsString());
		assertEquals("q=dakar", get.json.get("query").getAsString());
		assertEquals("tag-" + base + "/echo?q=dakar", get.tag);

		Recorder post = load(base + "/echo?form", NetMethod.POST, "login", "awa@example.com", "password", "s3cret");
		assertNull(post.error);
		assertEquals("POST", post.json.get("method").getAsString());
		// The form body is URL-encoded, so the at sign in the login value arrives as %40.
		assertEquals("login=awa%40example.com&password=s3cret", post.json.get("body").getAsString());
	}

	@Test
	public void failuresReachOnResponseFailedWithTheirCode() throws Exception {
		handle("/text", exchange -> answer(exchange, 200, "not json"));
		Recorder text = load(base + "/text", null);
		assertNull(text.json);
		// Text that is not JSON fails with a syntax error, and the raw body is handed back as
		// content.
		assertTrue(text.error.toString(), text.error.toString().contains("PARSE_SYNTAX_ERROR"));
		assertEquals("not json", text.content);

		handle("/array", exchange -> answer(exchange, 200, "[1,2]"));
		Recorder array = load(base + "/array", null);
		// A JSON array parses but is not an object, and that reports an illegal state error
		// instead.
		assertTrue(array.error.toString(), array.error.toString().contains("PARSE_ILLEGAL_STATE_ERROR"));

		int closedPort;
		// Binding port 0 and then closing the socket leaves a port that was just free and now has
		// no listener, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Recorder refused = load("http://127.0.0.1:" + closedPort + "/x", null);
		assertNull(refused.json);
		assertTrue(refused.error.toString(), refused.error.toString().contains("IO_ERROR"));
		// The error text must carry the actual exception, not the fallback text used when there is
		// none.
		assertFalse(refused.error.toString().contains("No thorwable"));
	}

	@Test
	public void aUrlStillRunningIsNotSentTwice() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		CountDownLatch release = new CountDownLatch(1);
		// The handler blocks on the latch, so the first request stays in progress while the second
		// load of the same URL is tried.
		handle("/slow", exchange -> {
			int hit = hits.incrementAndGet();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			answer(exchange, 200, "{\"hit\":" + hit + "}");
		});
		String url = base + "/slow";
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		for (Recorder recorder : new Recorder[] {first, second}) {
			NetRequest request = new NetRequest(context);
			request.setOnNetResponseListener(recorder);
			request.load(url);
		}
		waitFor(() -> hits.get() == 1);
		release.countDown();
		waitFor(() -> first.calls == 1);
		assertEquals(1, first.json.get("hit").getAsInt());
		// The second listener was never called and the server saw a single hit, so the duplicate
		// URL was not sent.
		assertEquals(0, second.calls);
		assertEquals(1, hits.get());

		// Once finished, the same URL is sent again.
		Recorder again = load(url, null);
		assertEquals(2, again.json.get("hit").getAsInt());
	}

	/** Records what FileRequest hands its listener. */
	private static class FileRecorder implements OnFileResponse {
		boolean started;
		File file;
		JsonObject response;
		FileError error;
		final List<Integer> rates = new ArrayList<Integer>();

		boolean done() {
			return response != null || error != null;
		}

		@Override
		public void onFileRequestStarted(Object tag) {
			started = true;
		}

		@Override
		public void onFileRequestStopped(Object tag) {
		}

		@Override
		public void onFileRequestCompleted(File file, JsonObject response, Object tag) {
			this.file = file;
			this.response = response;
		}

		@Override
		public void onFileRequestError(FileError error, Object tag) {
			this.error = error;
		}

		@Override
		public void onFileRequestProgress(int current, int max, int rate, Object tag) {
			rates.add(rate);
		}
	}

	@Test
	public void downloadWritesTheFileAndANonOkStatusIsAnError() throws Exception {
		handle("/files/map.txt", exchange -> answer(exchange, 200, "stops of Dakar"));
		File target = new File(context.getCacheDir(), "map.txt");
		FileRecorder recorder = new FileRecorder();
		FileRequest request = new FileRequest(context, "download");
		request.setOnResponseListener(recorder);
		// This overload takes a directory ending in a slash plus a file name; the missing-file
		// case below uses the one that takes a whole path.
		request.download(base + "/files/map.txt", context.getCacheDir().getAbsolutePath() + "/", "map.txt");
		waitFor(recorder::done);
		assertTrue(recorder.started);
		assertNull(recorder.error);
		assertEquals("stops of Dakar", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		assertEquals("ok", recorder.response.get("status").getAsString());
		assertEquals(target.getAbsolutePath(), recorder.response.get("response").getAsString());

		handle("/files/missing.txt", exchange -> answer(exchange, 404, ""));
		FileRecorder missing = new FileRecorder();
		FileRequest missingRequest = new FileRequest(context);
		missingRequest.setOnResponseListener(missing);
		missingRequest.download(base + "/files/missing.txt", new File(context.getCacheDir(), "missing.txt").getPath());
		waitFor(missing::done);
		assertNull(missing.response);
		// A 404 status is reported as a response error, and no completed response is given.
		assertTrue(missing.error.toString(), missing.error.toString().contains("RESPONSE_ERROR"));
	}

	@Test
	public void uploadSendsItsPartsAndReportsTheServerJson() throws Exception {
		List<String> received = new ArrayList<String>();
		handle("/upload", exchange -> {
			received.add(exchange.getRequestURI().getQuery());
			String body = read(exchange.getRequestBody());
			received.add(body);
			answer(exchange, 200, "{\"status\":\"ok\",\"bytes\":" + body.length() + "}");
		});
		File photo = new File(context.getCacheDir(), "photo.png");
		// The file is written as ISO-8859-1, so its bytes are exactly the seven letters searched
		// for in the body.
		Files.write(photo.toPath(), "PNGDATA".getBytes(StandardCharsets.ISO_8859_1));

		FileRecorder recorder = new FileRecorder();
		FileRequest request = new FileRequest(context, "upload");
		request.setFileParamName("photo");
		request.addParameter("user_id", 7);
		request.setOnResponseListener(recorder);
		request.upload(base + "/upload?token=abc", photo);
		waitFor(recorder::done);

		assertNull(recorder.error);
		assertEquals("ok", recorder.response.get("status").getAsString());
		assertEquals(received.get(1).length(), recorder.response.get("bytes").getAsInt());
		assertEquals(photo, recorder.file);
		String query = received.get(0);
		// The library appends app_os and app_package after the caller's own query string.
		assertTrue(query, query.startsWith("token=abc&app_os=android&app_package=com.zenlanix.talibi"));
		String body = received.get(1);
		// Each multipart part puts a blank line between its headers and its value, so the user_id
		// part reads as its name, a blank line, then 7.
		assertTrue(body, body.contains("name=\"user_id\"\r\n\r\n7\r\n"));
		assertTrue(body, body.contains("name=\"photo\"; filename=\"photo.png\""));
		assertTrue(body, body.contains("Content-Type: image/png"));
		assertTrue(body, body.contains("PNGDATA"));
		assertFalse(recorder.rates.isEmpty());
		// Progress is reported at least once, and the last rate reported is 100.
		assertEquals(100, (int) recorder.rates.get(recorder.rates.size() - 1));

		// A 500 status must also end in the error callback.
		handle("/refuse", exchange -> answer(exchange, 500, ""));
		FileRecorder refused = new FileRecorder();
		FileRequest refusedRequest = new FileRequest(context);
		refusedRequest.setOnResponseListener(refused);
		refusedRequest.upload(base + "/refuse", photo);
		waitFor(refused::done);
		assertNull(refused.response);
		assertNotNull(refused.error);
	}
}
