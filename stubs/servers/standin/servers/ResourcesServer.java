package standin.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Resources stand-in server: the game's resources server is not part of this project. It serves,
 * on localhost and at any path, a zip holding one placeholder file, and honours "Range: bytes=N-"
 * so that an interrupted download resumes, unless told to ignore it. It keeps the path and Range
 * header of every request.
 */
public class ResourcesServer {
	public static final String PLACEHOLDER_NAME = "placeholder.dat";

	private final HttpServer mServer;
	private final byte[] mArchive;
	private final List<String> mRanges = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mPaths = Collections.synchronizedList(new ArrayList<String>());
	private volatile long mBreakAfter = -1;
	private volatile boolean mIgnoreRanges;

	public ResourcesServer(int port) throws IOException {
		mArchive = buildArchive();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The Range header of each request so far, "" where there was none. */
	public List<String> getRanges() {
		return mRanges;
	}

	/** The path of each request so far. */
	public List<String> getPaths() {
		return mPaths;
	}

	/** The next response breaks off after this many bytes of its body. */
	public void breakNextAfter(long bytes) {
		mBreakAfter = bytes;
	}

	/** While set, every response is the whole archive, whatever its Range header asks. */
	public void ignoreRanges(boolean ignore) {
		mIgnoreRanges = ignore;
	}

	public void stop() {
		mServer.stop(0);
	}

	private static byte[] buildArchive() throws IOException {
		byte[] placeholder = new byte[512 * 1024];
		new Random(1).nextBytes(placeholder);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(PLACEHOLDER_NAME));
		zip.write(placeholder);
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		mRanges.add(range == null ? "" : range);
		mPaths.add(exchange.getRequestURI().getPath());
		int start = 0;
		if (!mIgnoreRanges && range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			start = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
		}
		int length = mArchive.length - start;
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		if (start > 0) {
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + (mArchive.length - 1) + "/" + mArchive.length);
			exchange.sendResponseHeaders(206, length);
		} else {
			exchange.sendResponseHeaders(200, length);
		}
		OutputStream body = exchange.getResponseBody();
		long breakAfter = mBreakAfter;
		mBreakAfter = -1;
		if (breakAfter >= 0) {
			body.write(mArchive, start, (int) Math.min(breakAfter, length));
			body.flush();
			throw new IOException("Broken off on purpose");
		}
		body.write(mArchive, start, length);
		exchange.close();
	}
}
